/*
 * Reads a date's hour in the device's default time zone; e.g. 03:59 counts as dawn and 04:00 does
 * not.
 */
package com.garmevex.tonight.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * 是否凌晨(0点到4点之前)，与AppUtil.checkBeforeDawn一致
	 */
	public static boolean isDawn(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.HOUR_OF_DAY) < 4;
	}
}
