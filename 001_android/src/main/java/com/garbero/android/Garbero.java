/*
 * Configures a Client that reports logs, crashes and problems for the host application; every
 * field is static. start and startNow read the raw "garbero" properties and return false when the
 * library is already started or disabled. Otherwise they call init, which builds the Client and
 * ResourceManager from the application context and installs a crash handler chained to the
 * previous default. log sends through client.putLog once isLogging is true, and before that
 * appends to cache under the list's lock. dispatchLoginFinish flushes that cache and then notifies
 * login listeners on the main thread.
 */
package com.garbero.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.Constants;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.util.Common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Garbero {

    private static final String TAG = Garbero.class.getSimpleName();

    /**
     * Prefix that log(String, String, String) uses to strip this library's frames from the
     * captured stack. It is matched with contains, so any class name holding it anywhere is
     * stripped, not only names that begin with it.
     */
    private static final String GARBERO_PACKAGE_NAME = "com.garbero.android";
    /**
     * One name used twice: as the raw configuration resource looked up in
     * loadConfigurationConstants, and as the private SharedPreferences file written by
     * setCredentials.
     */
    private static final String STATIC_CONFIG_FILE = "garbero";

    // Issue conditions
    public static final String ISSUE = "ISSUE";
    /**
     * The crash handler reports an AssertionError as ASSERT and any other throwable as CRASH.
     */
    public static final String ASSERT = "ASSERT";
    public static final String CRASH = "CRASH";
    public static final String PROBLEM = "PROBLEM";

    // Log levels
    public static final String LOG = "LOG";
    /**
     * Level strings passed to log; the Log wrapper maps its methods onto VERBOSE, INFO, WARNING,
     * ERROR and FATAL.
     */
    public static final String FATAL = "FATAL";
    public static final String ERROR = "ERROR";
    public static final String WARNING = "WARNING";
    public static final String INFO = "INFO";
    public static final String VERBOSE = "VERBOSE";
    public static final String CONDITION = "CONDITION";

    /**
     * Null until start or startNow reaches init. isLogging and the crash handler test it for null,
     * while end relies on started being true instead.
     */
    private static Client client;
    /**
     * Messages logged before a session can log. Both log and dispatchLoginFinish synchronize on
     * the list itself, and only dispatchLoginFinish empties it.
     */
    private static List<LogMessage> cache = new ArrayList<LogMessage>();
    /**
     * Returns null until a start call has gone through init.
     */
    public static Client getClient() {
        return client;
    }

    private static ResourceManager resourceManager;
    /**
     * Read on the main thread by dispatchLoginFinish. ArrayList allows duplicates, so a listener
     * added twice is called twice, and one remove call drops only one occurrence.
     */
    private static List<OnLoginFinishedListener> loginFinishedListeners = new ArrayList<OnLoginFinishedListener>();
    /**
     * Read on the main thread by dispatchProblemReport, with the same duplicate rules as the login
     * listeners.
     */
    private static List<OnProblemReportedListener> problemReportedListeners = new ArrayList<OnProblemReportedListener>();

    /**
     * Default handler captured by init before it installs its own; the crash handler passes each
     * throwable on to it as its last step.
     */
    private static Thread.UncaughtExceptionHandler previousExceptionHandler;
    /**
     * Set only after a start call finishes its setup. A disabled configuration leaves it false, so
     * a later start reads the configuration again. end does not clear it, so both start methods
     * return false for the rest of the process.
     */
    private static boolean started = false;

    /**
     * Reads the raw resource named "garbero" from the host application as a Properties file into
     * Constants.Config. Keys missing from the file take the defaults shown. If the resource is
     * absent or unreadable, every flag keeps its current value, because props.load runs before any
     * assignment.
     */
    private static void loadConfigurationConstants(Context context) {
        com.garbero.android.util.Log.d(TAG, "Loading configuration");
        // getIdentifier returns 0 when the host package has no raw resource with this name, which
        // takes the else branch and leaves the flags unchanged.
        int configResId = context.getResources().getIdentifier(STATIC_CONFIG_FILE, "raw", context.getPackageName());
        if (configResId > 0) {
            // Log here is this package's wrapper, not android.util.Log. While client is still
            // null, these lines go into Garbero's cache as VERBOSE entries, unless
            // GARBERO_DISABLED is already true.
            Log.d(TAG, "Reading configuration from raw resources using res id = " + configResId);
            try {
                InputStream is = context.getResources().openRawResource(configResId);
                try {
                    Properties props = new Properties();
                    props.load(is);
                    Log.d(TAG, "Properties read: " + props);
                    // Boolean.parseBoolean treats anything but a case-insensitive "true" as false,
                    // so GARBERO_DISABLED=yes leaves the library enabled.
                    Constants.Config.GARBERO_DISABLED = Boolean.parseBoolean(props.getProperty("GARBERO_DISABLED", "false"));
                    Constants.Config.ANDROID_RESOURCES = Boolean.parseBoolean(props.getProperty("ANDROID_RESOURCES", "false"));
                    Constants.Config.ANONYMOUS_MODE = Boolean.parseBoolean(props.getProperty("ANONYMOUS_MODE", "false"));
                    // This key alone defaults to true; a value such as "yes" or "1" parses as
                    // false and turns it off.
                    Constants.Config.ALLOW_FEEDBACK = Boolean.parseBoolean(props.getProperty("ALLOW_FEEDBACK", "true"));
                    Constants.Config.IGNORE_UPDATES = Boolean.parseBoolean(props.getProperty("IGNORE_UPDATES", "false"));
                    Constants.Config.CLIENT_LOGGING = Boolean.parseBoolean(props.getProperty("CLIENT_LOGGING", "false"));
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                // A read failure is only logged. start then goes on with whatever flags were
                // already set, and initializes the library unless GARBERO_DISABLED was true.
                com.garbero.android.util.Log.d(TAG, "Exception while reading configuration." + e, e);
            }
        } else {
            com.garbero.android.util.Log.d(TAG, "Cannot read properties from raw resources: " + configResId);
        }
        com.garbero.android.util.Log.d(TAG, "Loaded configuration");
    }

    /**
     * Installed as the process-wide default by init. It reports an issue only when a session
     * exists and is initialized. It schedules the session's end whenever a session exists, and
     * removes the status bar notification whenever a client exists.
     */
    private static class GarberoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread thread, Throwable ex) {
            boolean isAssert = (ex instanceof AssertionError);
            // Assertion messages are sent as they are; other throwables get their class name in
            // front. For example, an IllegalStateException with message "bad" becomes
            // "java.lang.IllegalStateException -> bad", and a null message becomes "... -> null".
            String message = isAssert ? ex.getMessage() : ex.getClass().getName() + " -> " + ex.getMessage();

            android.util.Log.e(TAG, "garbero intercepted uncaught exception: " + message);
            ex.printStackTrace();

            if (client != null) {
                if (client.getActiveSession() != null) {
                    if (client.getActiveSession().isInitialized()) {
                        android.util.Log.i(TAG, "Reporting it to garbero.");
                        client.putIssue(
                                Common.getCurrentTimestamp(),
                                isAssert ? ASSERT : CRASH,
                                message,
                                DebugInfo.fromThrowable(ex));
                    }
                    // Runs even when the session is not yet initialized, so a session that is
                    // still starting is also told to end.
                    client.getActiveSession().scheduleEnd();
                }

                // This is to ensure that no notifications
                // may remain dangling, when app is terminated.
                client.getNotifier().removeStatusBarNotification();
            }

            // Chaining lets the handler that was the default before init still run after the
            // report.
            previousExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Called on the main thread with the title given to dispatchProblemReport.
     */
    public static interface OnProblemReportedListener {
        public void onProblemReported(String title);
    }

    /**
     * Called on the main thread. By then the log cache has been flushed, but only if the session
     * could log when dispatchLoginFinish ran.
     */
    public static interface OnLoginFinishedListener {
        public void onLoginFinished(boolean loginSuccessful);
    }

    /**
     * Reached only from start and startNow, after the started and GARBERO_DISABLED checks. A
     * second run would create another Client and record this library's own handler as the previous
     * one.
     */
    private static void init(Context context) {
        // use Application context
        if (!(context instanceof Application)) {
            // The application context outlives activities, so the Client and ResourceManager do
            // not keep an Activity passed in by the caller.
            context = context.getApplicationContext();
        }
        client = new Client(context);
        resourceManager = new ResourceManager(context);

        // The current default must be read before the new handler is set; otherwise the chain
        // would point back at this library's handler.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new GarberoUncaughtExceptionHandler());
    }

    /**
     * Works without start having been called. It only checks context and email; the password may
     * be null or empty.
     */
    public static void setCredentials(Context context, String email, String password) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (email == null || email.length() == 0) {
            throw new IllegalArgumentException("Email must not be null or empty");
        }

        // Stored in the private preferences file "garbero"; password may be null. commit writes
        // synchronously.
        SharedPreferences.Editor spe = context.getSharedPreferences(STATIC_CONFIG_FILE, Context.MODE_PRIVATE).edit();
        spe.putString("email", email);
        spe.putString("password", password);
        spe.commit();
    }

    /**
     * Returns true only when this call initialized the library; false means it was already started
     * or the configuration disables it. The login is handed to scheduleLogin with 6L as its last
     * argument instead of running here.
     */
    public static boolean start(Context context, String apiKey) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Make sure we don't init twice.
        if (started) {
            return false;
        }

        // Read application settings...
        loadConfigurationConstants(context);

        // do not start Garbero, if it's disabled.
        if (Constants.Config.GARBERO_DISABLED) {
            return false;
        }

        init(context);

        Version appVersion = com.garbero.android.util.System.getApplicationVersion(context);

        // schedule a delayed login
        client.scheduleLogin(apiKey, appVersion, 6L);
        // started turns true only after init and scheduleLogin return, so an exception from either
        // leaves it false.
        started = true;
        return true;
    }

    /**
     * Resolves the key with context.getString after rejecting a null context, then runs the same
     * path as start with a string key.
     */
    public static boolean start(Context context, int apiKeyResId) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        return start(context, context.getString(apiKeyResId));
    }

    /**
     * Same checks and setup as start, but it calls client.login directly instead of scheduling it.
     */
    public static boolean startNow(Context context, String apiKey) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Make sure we don't init twice.
        if (started) {
            return false;
        }

        // Read application settings...
        loadConfigurationConstants(context);

        // do not start Garbero, if it's disabled.
        if (Constants.Config.GARBERO_DISABLED) {
            return false;
        }

        init(context);
        Version version = com.garbero.android.util.System.getApplicationVersion(context);

        client.login(apiKey, version);
        started = true;
        return true;
    }

    public static boolean startNow(Context context, int apiKeyResId) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        return startNow(context, context.getString(apiKeyResId));
    }

    /**
     * Throws before a successful start. It ends the session and removes the notification, but it
     * leaves started true.
     */
    public static void end() {
        if (!started) {
            throw new IllegalStateException("garbero session not started");
        }

        client.getActiveSession().scheduleEnd();

        // This is to ensure that no notifications
        // may remain dangling, when app is terminated.
        client.getNotifier().removeStatusBarNotification();
    }

    /**
     * All four tests must pass, and short-circuit order keeps each later call off a null client or
     * session. Before start, for example, client is null, the result is false, and log caches the
     * message.
     */
    public static boolean isLogging() {
        return client != null
                && client.getActiveSession() != null
                && client.getActiveSession().isInitialized()
                && client.getActiveSession().canLog();
    }

    public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        if (lfl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        loginFinishedListeners.add(lfl);
    }

    /**
     * Removes one occurrence and returns whether one was found.
     */
    public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        if (lfl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        return loginFinishedListeners.remove(lfl);
    }

    /**
     * The cache flush happens on the calling thread. Listener calls are posted to the main looper,
     * so they run later even when this is already called on the main thread.
     */
    public static void dispatchLoginFinish(boolean success) {

        // When called before logging is possible, the cache is kept and only listeners are
        // notified.
        if (isLogging()) {
            // The lock is held over both the loop and clear, so log cannot add a message between
            // them that clear would then drop.
            synchronized (cache) {
                // flush log cache to garbero
                for (LogMessage lm : Garbero.cache) {
                    // Each entry is sent with the timestamp taken when it was logged, not the time
                    // of the flush.
                    client.putLog(lm.getTimestamp(),
                            "DEBUG",
                            lm.getLevel(),
                            lm.getMessage(),
                            lm.getTag(),
                            lm.getDebugInfo());

                }
                Garbero.cache.clear();
            }
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean loginSuccessful = success;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            public void run() {
                for (OnLoginFinishedListener lfl : loginFinishedListeners) {
                    lfl.onLoginFinished(loginSuccessful);
                }
            }

        });
    }

    public static void addOnProblemReportedListener(OnProblemReportedListener prl) {
        if (prl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        problemReportedListeners.add(prl);
    }

    public static boolean removeOnProblemReportedListener(OnProblemReportedListener prl) {
        if (prl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        return problemReportedListeners.remove(prl);
    }

    /**
     * Does not check that the library was started; it needs only the main looper, and it hands
     * title to the listeners unchanged.
     */
    public static void dispatchProblemReport(String title) {
        final String message = title;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            public void run() {
                for (OnProblemReportedListener prl : problemReportedListeners) {
                    prl.onProblemReported(message);
                }
            }

        });
    }

    /**
     * Drops leading frames whose class name contains the library package, so the trace begins at
     * application code. For example, [Garbero.log, Log.d, MainActivity.onCreate, ...] becomes
     * [MainActivity.onCreate, ...]. If every frame is in the package, the trace is empty.
     */
    public static void log(String level, String tag, String message) {
        List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();
        // A new Throwable records the current call stack, starting with this method's own frame.
        for (StackTraceElement ste : new Throwable().getStackTrace()) {
            stacktrace.add(ste);
        }
        while (!stacktrace.isEmpty() && stacktrace.get(0).getClassName().contains(GARBERO_PACKAGE_NAME)) {
            stacktrace.remove(0);
        }

        // Sized to the trimmed list so that toArray fills this array instead of allocating another
        // one.
        StackTraceElement[] st = new StackTraceElement[stacktrace.size()];

        log(level, tag, message, DebugInfo.fromStacktrace(stacktrace.toArray(st)));
    }

    /**
     * Sends at once when a session can log. Otherwise the message waits in cache until
     * dispatchLoginFinish runs while logging is possible. The timestamp is taken at this call in
     * both cases.
     */
    public static void log(String level, String tag, String message, DebugInfo debugInfo) {
        if (isLogging()) {
            // Every entry goes out with the type "DEBUG", separate from the level argument.
            client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
        } else {
            // too early to log - cache messages
            LogMessage lm = new LogMessage(Common.getCurrentTimestamp(), level, tag, message, debugInfo);
            synchronized (cache) {
                cache.add(lm);
            }
        }
    }

    /**
     * Does nothing unless a session can log; the report carries the current timestamp and null as
     * its second argument.
     */
    public static void problem() {
        if (isLogging()) {
            client.reportProblem(Common.getCurrentTimestamp(), null);
        }
    }
}
