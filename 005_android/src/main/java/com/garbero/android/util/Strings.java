package com.garbero.android.util;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

/**
 * String helpers.
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * @return 32 random hexadecimal digits; no '_', so it can stand in file names that are split on
	 *         it.
	 */
	public static String randomString() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String join(List<String> parts, String separator) {
		return join(parts.toArray(new String[parts.size()]), separator);
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<parts.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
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

	/**
	 * @return the number of UTF-8 bytes of s; 0 for null.
	 */
	public static int countBytes(String s) {
		if (s == null) return 0;
		try {
			return s.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			return s.length();
		}
	}

	/**
	 * Resolves the backslash escapes of a resource string: \n, \t, \', \", \\ and &#92;uXXXX. An
	 * unknown escape keeps the character after the backslash.
	 */
	public static String unescapeString(String s) {
		if (s == null || s.indexOf('\\') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i+1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			if (n == 'n') sb.append('\n');
			else if (n == 't') sb.append('\t');
			else if (n == 'u' && i+4 < s.length()) {
				sb.append((char)Integer.parseInt(s.substring(i+1, i+5), 16));
				i += 4;
			}
			else sb.append(n);
		}
		return sb.toString();
	}

	/**
	 * "users_list_item" becomes "UsersListItem".
	 */
	public static String underscoresToCamelCase(String s) {
		StringBuilder sb = new StringBuilder();
		for (String part : s.split("_")) {
			sb.append(capitalize(part));
		}
		return sb.toString();
	}

	public static String capitalize(String s) {
		if (s == null || s.length() == 0) return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
