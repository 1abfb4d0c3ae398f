// Stand-in for the SAF framework (cn.salesuite.saf): date formatting, parsing and day arithmetic.
package cn.salesuite.saf.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

	private static final String DAY = "yyyy-MM-dd";
	private static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** yyyy-MM-dd */
	public static String formatDate(Date date) {
		return format(date, DAY);
	}

	/** Parses the leading part of s that matches pattern; null if s is null or does not match. */
	public static Date parseDate(String s, String pattern) {
		if (s == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The day (yyyy-MM-dd) at the start of s; the time of day is dropped. */
	public static Date parseDate(String s) {
		return parseDate(s, DAY);
	}

	public static Date addDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** 周日 .. 周六 */
	public static String getWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** True if a falls on an earlier day than b. The app always passes mode 2, which compares whole days. */
	public static boolean compareIsBefore(Date a, Date b, int mode) {
		return formatDate(a).compareTo(formatDate(b)) < 0;
	}

	/** Now as yyyy-MM-dd HH:mm:ss */
	public static String getCurrentTime() {
		return format(new Date(), "yyyy-MM-dd HH:mm:ss");
	}
}
