/*
 * Adds the strike-through paint flag in both the code constructor and the XML constructor.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is always struck through, for crossed-out list prices.
 */
public class StrikethroughTextView extends TextView {

	public StrikethroughTextView(Context context) {
		super(context);
		// OR-ing keeps the paint's other flags, such as anti-aliasing, as they were.
		setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	public StrikethroughTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
}
