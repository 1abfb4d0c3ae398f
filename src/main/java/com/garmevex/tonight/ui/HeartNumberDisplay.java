/*
 * Shows an integer as a row of heart-backed text views, one per decimal digit.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevex.tonight.R;

public class HeartNumberDisplay extends LinearLayout
{


	public HeartNumberDisplay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setValue(int v)
	{
		removeAllViews();
		LayoutParams  params;
		int r = v;

		// Each pass takes the last digit and inserts it at index 0. For 305 it adds 5, then 0
		// before it, then 3, giving 3 0 5. The do-while makes a value of 0 still show one digit.
		do
		{
			int digit = r % 10;
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 0, 2, 0);
			TextView digitView = new TextView(getContext());
			digitView.setGravity(Gravity.CENTER);
			digitView.setText(digit + "");
			digitView.setTextColor(Color.WHITE);
			digitView.setTextSize(19);
			digitView.setLayoutParams(params);
			digitView.setBackgroundResource(R.drawable.loyalty_heart); 
			addView(digitView, 0);
			r = r / 10;
		}
		while (r > 0);
	}

}
