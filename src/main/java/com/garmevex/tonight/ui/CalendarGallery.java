/*
 * Horizontal Gallery for picking the check-out day. It adds only the two constructors, used from
 * code and from layout inflation.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal picker of check-out days, one cell per day.
 */
@SuppressWarnings("deprecation")
public class CalendarGallery extends Gallery {

	public CalendarGallery(Context context) {
		super(context);
	}

	public CalendarGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
