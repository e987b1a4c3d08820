/*
 * Mirrors each android.util.Log level from verbose to error, with and without a Throwable, and
 * forwards a call only while the client config reports client logging enabled; otherwise the
 * message is dropped.
 */
package com.garbero.android.util;

import com.garbero.android.logic.ClientConfig;

/**
 * The library's own logger. It writes to the system log only while client logging is enabled
 * (CLIENT_LOGGING), and never into the session's log messages.
 */
public final class LibLog {

	/**
	 * Only static methods are offered, so the private constructor keeps any instance from being
	 * made.
	 */
	private LibLog() {
	}

	/**
	 * Asked on every call rather than once, so each message follows what the config reports at
	 * that moment.
	 */
	private static boolean enabled() {
		return ClientConfig.get().isClientLoggingEnabled();
	}

	public static void v(String tag, String msg) {
		if (enabled()) android.util.Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (enabled()) android.util.Log.v(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		if (enabled()) android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (enabled()) android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (enabled()) android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (enabled()) android.util.Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		if (enabled()) android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (enabled()) android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (enabled()) android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (enabled()) android.util.Log.e(tag, msg, tr);
	}
}
