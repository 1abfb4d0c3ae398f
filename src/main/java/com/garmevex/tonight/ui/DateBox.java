/*
 * Holds the month, day, weekday and title text views found in a given parent view, and fills the
 * first three from a Date.
 */
package com.garmevex.tonight.ui;

import android.view.View;
import android.widget.TextView;

import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.R;

import java.util.Date;

public class DateBox
{

	public TextView	monthLabel;
	public TextView	dayLabel;
	public TextView	weekLabel;
	public TextView	titleLabel;

	public DateBox(View superView)
	{
		find(superView);
	}

	public void find(View superview)
	{
		monthLabel = (TextView) superview.findViewById(R.id.date_month);
		dayLabel = (TextView) superview.findViewById(R.id.date_day);
		weekLabel = (TextView) superview.findViewById(R.id.date_week);
		titleLabel = (TextView) superview.findViewById(R.id.title);
	}

	/**
	 * Day and month are shown two digits wide. Date.getMonth counts from zero, so March (2) shows
	 * as 03 followed by the month suffix. The title label is not touched here.
	 */
	public void updateDate(Date date)
	{
		dayLabel.setText(format(date.getDate()));
		monthLabel.setText(format(date.getMonth() + 1) + "月");
		weekLabel.setText(DateHelper.getWeek(date));
	}

	private String format(int x)
	{
		String s = "" + x;
		if (s.length() == 1)
		{
			s = "0" + s;
		}
		return s;
	}
}
