/*
 * Maps each android.util.Log-style call onto a Garbero level and then writes it with
 * android.util.Log. v goes through d, d becomes VERBOSE, and i, w, e and wtf become INFO, WARNING,
 * ERROR and FATAL. Variants taking a Throwable convert it with DebugInfo.fromThrowable; the others
 * let Garbero.log capture the caller's stack. The private log helpers skip Garbero while
 * GARBERO_DISABLED is set and swallow IllegalStateException, so logcat output is written either
 * way.
 */
package com.garbero.android;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Constants;

/**
 * Drop-in replacement for android.util.Log. Each call queues the message for Garbero first, then
 * writes it to logcat.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg, Throwable tr) {
        // Verbose calls reuse d, so logcat shows them at debug priority and Garbero records them
        // as VERBOSE.
        d(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * Debug messages are reported at the VERBOSE level, since Garbero defines no debug level.
     */
    public static void d(String tag, String msg, Throwable tr) {
        log(Garbero.VERBOSE, tag, msg, DebugInfo.fromThrowable(tr));
        android.util.Log.d(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(Garbero.VERBOSE, tag, msg);
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Garbero.INFO, tag, msg, DebugInfo.fromThrowable(tr));
        android.util.Log.i(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(Garbero.INFO, tag, msg);
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Garbero.WARNING, tag, msg, DebugInfo.fromThrowable(tr));
        android.util.Log.w(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Garbero.WARNING, tag, msg);
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Garbero.ERROR, tag, msg, DebugInfo.fromThrowable(tr));
        android.util.Log.e(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Garbero.ERROR, tag, msg);
        android.util.Log.e(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        log(Garbero.FATAL, tag, msg, DebugInfo.fromThrowable(tr));
        try {
            // wtf is written to logcat at error priority. A NoSuchMethodError from this call is
            // ignored; the Garbero entry above has already been queued by then.
            android.util.Log.e(tag, msg, tr);
        } catch (NoSuchMethodError e) {
        }
    }

    public static void wtf(String tag, String msg) {
        log(Garbero.FATAL, tag, msg);
        try {
            android.util.Log.e(tag, msg);
        } catch (NoSuchMethodError e) {
        }
    }

    // wrappers for IllegalStateException
    private static boolean log(String level, String tag, String message) {
        // Returning here also skips the stack capture in Garbero.log, so no Garbero work is done
        // while it is disabled.
        if (Constants.Config.GARBERO_DISABLED) {
            return false;
        }
        try {
            Garbero.log(level, tag, message);
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    // wrappers for IllegalStateException
    private static boolean log(String level, String tag, String message, DebugInfo di) {
        if (Constants.Config.GARBERO_DISABLED) {
            return false;
        }
        try {
            Garbero.log(level, tag, message, di);
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }
}
