// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import server.BackendServer.ApiException;

/** Dates on the wire (yyyy-MM-dd) and the dawn rule: server hours 0-3 still count as the previous night. */
public class Dates {

	/** The server clock's distance from the real one, in ms (0 unless a test moved the clock). */
	private static volatile long offset;

	/** Sets the server clock to the given time from now on; null puts it back to the real time. */
	public static void setNow(Date now) {
		offset = now == null ? 0 : now.getTime() - System.currentTimeMillis();
	}

	public static Date now() {
		return new Date(System.currentTimeMillis() + offset);
	}

	public static boolean isDawn() {
		Calendar c = Calendar.getInstance();
		c.setTime(now());
		return c.get(Calendar.HOUR_OF_DAY) < 4;
	}

	public static String today() {
		return format(now());
	}

	/** The night one can still check in for: yesterday during dawn, else today. */
	public static String tonight() {
		return isDawn() ? addDays(today(), -1) : today();
	}

	public static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	public static Date parse(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			return f.parse(s);
		} catch (ParseException e) {
			throw new ApiException(400, "日期格式错误：" + s);
		}
	}

	public static String addDays(String day, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(parse(day));
		c.add(Calendar.DATE, n);
		return format(c.getTime());
	}

	/** Nights between check-in and check-out. */
	public static int nights(String in, String out) {
		return (int) Math.round((parse(out).getTime() - parse(in).getTime()) / 86400000.0);
	}

	/** 0 = Sunday .. 6 = Saturday. */
	public static int weekday(String day) {
		Calendar c = Calendar.getInstance();
		c.setTime(parse(day));
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/** Checks a stay: check-in not before tonight, check-out after check-in, at most 30 nights. */
	public static void checkStay(String in, String out) {
		if (in.compareTo(tonight()) < 0)
			throw new ApiException(400, "入住日期已过，请重新选择");
		int n = nights(in, out);
		if (n < 1)
			throw new ApiException(400, "离店日期须晚于入住日期");
		if (n > 30)
			throw new ApiException(400, "最多可预订30晚");
	}
}
