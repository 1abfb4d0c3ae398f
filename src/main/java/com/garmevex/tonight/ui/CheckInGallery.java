/*
 * Horizontal Gallery for picking the check-in day. It adds only the two constructors, used from
 * code and from layout inflation.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal picker of check-in days, one cell per day.
 */
@SuppressWarnings("deprecation")
public class CheckInGallery extends Gallery {

	public CheckInGallery(Context context) {
		super(context);
	}

	public CheckInGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
