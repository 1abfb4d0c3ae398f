// Stand-in for the SAF framework (cn.salesuite.saf): string checks used by the input forms.
package cn.salesuite.saf.utils;

public class StringHelper {

	/** An 11-digit mainland mobile number, 13x .. 19x. */
	public static boolean checkMobile(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	public static boolean checkEmail(String s) {
		return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Digits, optionally with a decimal part. */
	public static boolean isNumber(String s) {
		return s != null && s.matches("\\d+(\\.\\d+)?");
	}
}
