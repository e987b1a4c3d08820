package com.garbero.android;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.session.Session;
import com.garbero.android.util.Strings;

/**
 * This class is a wrapper to android.util.Log that reports the calls to the
 * Garbero SDK.
 * 
 * Make sure to put this class at the top of your imports, then use it like you
 * would Android's Log.
 */
public final class Log {
	private Log() { }
	
	/** Priority constant for the println method; use Log.v. */
	public static final int VERBOSE = 2;
	/** Priority constant for the println method; use Log.d. */
	public static final int DEBUG = 3;
	/** Priority constant for the println method; use Log.i. */
	public static final int INFO = 4;
	/** Priority constant for the println method; use Log.w. */
	public static final int WARN = 5;
	/** Priority constant for the println method; use Log.e. */
	public static final int ERROR = 6;
	/** Priority constant for the println method. */
	public static final int ASSERT = 7;
	
	/**
	 * Sends a verbose log message and logs the exception.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void v(String tag, String msg, Throwable tr) {
		// The Garbero record is made before the system log call in every wrapper here. The system
		// log call runs even when Garbero is disabled or not initialized.
		log(Garbero.VERBOSE, tag, msg, tr);
		android.util.Log.v(tag, msg, tr);
	}
	
	/**
	 * Sends a verbose log message.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 */
	public static void v(String tag, String msg) {
		log(Garbero.VERBOSE, tag, msg);
		android.util.Log.v(tag, msg);
	}
	
	/**
	 * Sends a debug log message and logs the exception.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void d(String tag, String msg, Throwable tr) {
		// Debug messages are recorded at VERBOSE, matching mapLogLevelToString.
		log(Garbero.VERBOSE, tag, msg, tr);
		android.util.Log.d(tag, msg, tr);
	}
	
	/**
	 * Sends a debug log message.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 */
	public static void d(String tag, String msg) {
		log(Garbero.VERBOSE, tag, msg); // The SDK does not support the DEBUG level.
		android.util.Log.d(tag, msg);
	}

	/**
	 * Sends an informational log message and logs the exception.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void i(String tag, String msg, Throwable tr) {
		log(Garbero.INFO, tag, msg, tr);
		android.util.Log.i(tag, msg, tr);
	}
	
	/**
	 * Sends an informational log message.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 */
	public static void i(String tag, String msg) {
		log(Garbero.INFO, tag, msg);
		android.util.Log.i(tag, msg);
	}

	/**
	 * Sends a warning log message and logs the exception.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void w(String tag, String msg, Throwable tr) {
		// Unlike the other throwable variants, this records a single entry: the message plus the
		// throwable's stack. The others record the message and the throwable separately.
		log(Garbero.WARNING, tag, msg, DebugInfo.fromThrowable(tr));
		android.util.Log.w(tag, msg, tr);
	}
	
	/**
	 * Sends a warning log message.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 */
	public static void w(String tag, String msg) {
		log(Garbero.WARNING, tag, msg);
		android.util.Log.w(tag, msg);
	}
	
	/**
	 * Sends a warning containing the exception and its stack trace.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param tr An exception to log
	 */
	public static void w(String tag, Throwable tr) {
		log(Garbero.WARNING, tag, null, tr);
		android.util.Log.w(tag, tr);
	}

	/**
	 * Sends an error log message and logs the exception.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void e(String tag, String msg, Throwable tr) {
		log(Garbero.ERROR, tag, msg, tr);
		android.util.Log.e(tag, msg, tr);
	}
	
	/**
	 * Sends an error log message.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 */
	public static void e(String tag, String msg) {
		log(Garbero.ERROR, tag, msg);
		android.util.Log.e(tag, msg);
	}
	
	/**
	 * Logs the exception as an error and sends a system warning containing
	 * the exception and its stack trace.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param tr An exception to log
	 */
	public static void e(String tag, Throwable tr) {
		log(Garbero.ERROR, tag, null, tr);
		android.util.Log.w(tag, tr);
	}
	
	/**
	 * What a Terrible Failure: reports a condition that should never happen.
	 * The failure is logged at the FATAL level, and as an error in the
	 * system log.
	 *
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static void wtf(String tag, String msg, Throwable tr) {
		log(Garbero.FATAL, tag, msg, tr);
		// A NoSuchMethodError from the system log call is swallowed, so the Garbero record stands
		// and the caller continues.
		try {
			android.util.Log.e(tag, msg, tr);
		} catch (NoSuchMethodError e) {
		}
	}

	/**
	 * What a Terrible Failure: reports a condition that should never happen.
	 * The failure is logged at the FATAL level, and as an error in the
	 * system log.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param msg The message you would like logged.
	 */
	public static void wtf(String tag, String msg) {
		log(Garbero.FATAL, tag, msg);
		try {
			android.util.Log.e(tag, msg);
		} catch (NoSuchMethodError e) {
		}
	}

	/**
	 * What a Terrible Failure: reports a condition that should never happen.
	 * The failure is logged at the FATAL level, and as an error in the
	 * system log.
	 * 
	 * @param tag The category of the message to be logged.
	 * @param tr An exception to log
	 */
	public static void wtf(String tag, Throwable tr) {
		log(Garbero.FATAL, tag, null, tr);
		try {
			android.util.Log.e(tag, tr.getMessage(), tr);
		} catch (NoSuchMethodError e) {
		}
	}
	
	/**
	 * Low-level logging call.
	 * 
	 * @param priority The priority/type of this log message using the public
	 *     fields of this class.
	 * @param tag Used to identify the source of a log message.
	 * @param msg The message you would like logged.
	 * @return The number of bytes written.
	 */
	public static int println(int priority, String tag, String msg) {
        // Returns 0 and skips the system log when Garbero is disabled or the priority is outside
        // 2..7. In these cases println differs from the v/d/i/w/e wrappers.
        if (ClientConfig.get().isGarberoDisabled()) {
        	return 0;
        }
		
		String levelString = mapLogLevelToString(priority);
		if (levelString == null) {
			return 0;
		}

		// If Garbero.log throws IllegalStateException, the system log line is skipped too.
		try {
			Garbero.log(levelString, tag, msg);
			android.util.Log.println(priority, tag, msg);
			// The count is the sum of Strings.countBytes for tag and message, not a value returned
			// by the system log.
			return Strings.countBytes(tag) + Strings.countBytes(msg);
		} catch (IllegalStateException e) {
			// Garbero was not initialized yet
			return 0;
		}
	}
	
	/**
	 * Checks to see whether or not a log for the specified tag is loggable at
	 * the specified level.
	 * 
	 *   This implementation uses the minimum level of the active session's
	 *   configuration, not the one specified in the system properties.
	 * 
	 * @param tag The tag to check.
	 * @param level The level to check.
	 * @return Whether or not that this is allowed to be logged.
	 */
	public static boolean isLoggable(String tag, int level) {
        // Uses only the active session's minimum level. With no client, session or configuration,
        // it answers false.
        if (ClientConfig.get().isGarberoDisabled()) {
        	return false;
        }
        
        Client client = Garbero.getClient();
        if (client == null) {
        	return false;
        }
        
        Session activeSession = client.getActiveSession();
        if (activeSession == null) {
        	return false;
        }
        
		String levelString = mapLogLevelToString(level);
		if (levelString == null) {
			return false;
		}
		
		Configuration config = activeSession.getConfiguration();
		if (config == null) {
			return false;
		}

		return Configuration.isLevelAtLeast(levelString, config.getMinLogLevel());
	}
	
	/**
	 * Returns the stack trace of an exception as a string.
	 * 
	 * @param tr An exception to log
	 */
	public static String getStackTraceString(Throwable tr) {
		if (tr == null) {
			return null;
		}
		
		DebugInfo di = DebugInfo.fromThrowable(tr);
		return di.getStacktrace();
	}
	
	/**
	 * DEBUG maps to VERBOSE and ASSERT maps to FATAL. Any value outside 2..7 yields null, which
	 * callers treat as not loggable.
	 */
	private static String mapLogLevelToString(int level) {
		switch (level) {
		case VERBOSE:
			return Garbero.VERBOSE;
		case DEBUG:
			return Garbero.VERBOSE; // The SDK does not support the DEBUG level.
		case INFO:
			return Garbero.INFO;
		case WARN:
			return Garbero.WARNING;
		case ERROR:
			return Garbero.ERROR;
		case ASSERT:
			return Garbero.FATAL;
		}
		return null;
	}

	/**
	 * Returns false when Garbero is disabled or not yet initialized, so callers never see the
	 * exception.
	 */
	private static boolean log(String level, String tag, String message) {
        if (ClientConfig.get().isGarberoDisabled()) {
        	return false;
        }
		
		try {
			Garbero.log(level, tag, message);
			return true;
		} catch (IllegalStateException e) {
			// Garbero was not initialized yet
			return false;
		}
	}
	
	/**
	 * tr must not be null, since tr.getClass() would throw NullPointerException. The result is
	 * true even if the inner calls recorded nothing.
	 */
	private static boolean log(String level, String tag, String message, Throwable tr) {
        if (ClientConfig.get().isGarberoDisabled()) {
        	return false;
        }
		
		// A null or empty message records only the throwable entry, for example
		// "java.io.IOException: disk full".
		if ((message != null) && (message.length() > 0)) {
			log(level, tag, message);
		}
		
		String throwableMsg = tr.getClass().getName() + ": " + tr.getMessage();
		log(level, tag, throwableMsg, DebugInfo.fromThrowable(tr));
		return true;
	}
	
	private static boolean log(String level, String tag, String message, DebugInfo di) {
        if (ClientConfig.get().isGarberoDisabled()) {
        	return false;
        }
		
		try {
			Garbero.log(level, tag, message, di);
			return true;
		} catch (IllegalStateException e) {
			// Garbero was not initialized yet
			return false;
		}
	}
}
