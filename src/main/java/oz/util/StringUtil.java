/*
 * String helpers that treat null input as empty or false instead of throwing, except
 * toStackString.
 */
package oz.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 문자열 도구.
 */
public class StringUtil {
	/**
	 * src 안의 from 을 모두 to 로 바꾼다.
	 */
	public static String replace(String src, String from, String to) {
		return src == null ? null : src.replace(from, to);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean toBoolean(String s) {
		// Only "true", in any case and with surrounding whitespace allowed, counts; null and all
		// else give false.
		return s != null && s.trim().equalsIgnoreCase("true");
	}

	public static int toInt(String s, int defaultValue) {
		try {
			// Null, blank or non-numeric text, and values outside the int range, all give
			// defaultValue; e.g. " 12 " gives 12.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * chars 의 문자 중 하나라도 s 에 있으면 true.
	 */
	public static boolean containsAny(String chars, String s) {
		if (chars == null || s == null) return false;
		for (int i = 0; i < chars.length(); i++) {
			// Returns on the first character of chars found in s; an empty chars gives false.
			if (s.indexOf(chars.charAt(i)) >= 0) return true;
		}
		return false;
	}

	public static String toStackString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
