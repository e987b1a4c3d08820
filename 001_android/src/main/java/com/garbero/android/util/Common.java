package com.garbero.android.util;

import java.util.Date;

/**
 * Miscellaneous and generic functions.
 */
public final class Common {

	/**
	 * Private constructor. Should never be called.
	 */
	private Common() {
	}

	/**
	 * Returns a name of a user contained in the specified {@code email address}
	 * by taking everything in front of {@code @} character.
	 * 
	 * @param email
	 *            An email address
	 * @return substring of email from beginning to '@' sign
	 * @throws IllegalArgumentException
	 *             if {@code email} is {@code null}, empty or invalid.
	 */
	public static String getNameFromEmail(String email) {
		if (email == null || email.length() == 0) {
			throw new IllegalArgumentException("Email must not be null or empty");
		}
		int atPos = email.indexOf('@');
		if (atPos < 0) {
			throw new IllegalArgumentException("Invalid email address");
		}
		return email.substring(0, atPos);
	}

	public static int indexOf(Object[] arr, Object item) {
		int res = 0;
		for (Object obj : arr) {
			if (obj.equals(item)) {
				return res;
			}
			res++;
		}

		return -1;
	}

	/**
	 * Returns current timestamp (number of elapsed seconds since January 1,
	 * 1970 UTC with millisecond precision).
	 * 
	 * @return esplapsed seconds since January 1, 1970 UTC
	 */
	public static double getCurrentTimestamp() {
		return ((double) (new Date().getTime())) / 1000.0;
	}
}
