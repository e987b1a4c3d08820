package com.garbero.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Version;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.logic.Constants;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Garbero application life cycle manager.
 * </p>
 * 
 * The class provides essential facility methods for starting new Garbero
 * sessions, determining Garbero status, etc.
 */
public final class Garbero {
    /** Tag used for logging purposes. */
    private static final String TAG = Garbero.class.getSimpleName();

    /** Garbero library package name. */
    private static final String GARBERO_PACKAGE_NAME = "com.garbero.android";

    /**
     * Garbero modes.
     */
    public enum Mode {
        QA,
        Silent,
        Market
    }

    public static final String ISSUE = "ISSUE";
    public static final String ASSERT = "ASSERT";
    public static final String CRASH = "CRASH";
    public static final String PROBLEM = "PROBLEM";
    public static final String LOG = "LOG";
    public static final String CONDITION = "CONDITION";
    /** Various log levels. */
    public static final String FATAL = "FATAL";
    public static final String ERROR = "ERROR";
    public static final String WARNING = "WARNING";
    public static final String INFO = "INFO";
    public static final String VERBOSE = "VERBOSE";

    /**
     * Package-private. init only asks the system to start the instrumentation and never assigns
     * this field.
     */
    static GarberoInstrumentation instrumentation = null;
    private static Client client = null;

    /**
     * Listener that gets called each time a login (concluded by a failure or an
     * actual success) occurs.
     * 
     * @see Garbero#addOnLoginFinishedListener(OnLoginFinishedListener)
     */
    public static interface OnLoginFinishedListener {
        /**
         * Callback that gets called each time a login (concluded by a failure or
         * an actual success) occurs.
         * 
         * @param success
         *            success indicator
         */
        public void onLoginFinished(boolean success);
    }

    /**
     * Holds weak references. Cleared entries are removed during dispatch on the main thread.
     */
    private static List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();

    /**
     * Listener that gets called each time a problem gets reported.
     * 
     * @see Garbero#addOnProblemReportedListener(OnProblemReportedListener)
     */
    public static interface OnProblemReportedListener {
        /**
         * Callback that gets called each time a problem gets reported.
         * 
         * @param message
         *            problem message
         */
        public void onProblemReported(String message);
    }

    private static List<WeakReference<OnProblemReportedListener>> problemReportedListeners = new ArrayList<WeakReference<OnProblemReportedListener>>();

    /**
     * Returns Garbero client.
     * 
     * @return Garbero client
     */
    public static Client getClient() {
        return client;
    }

    /**
     * Returns Garbero instrumentation.
     * 
     * @return Garbero instrumentation
     */
    public static GarberoInstrumentation getInstrumentation() {
        return instrumentation;
    }

    private Garbero() {
        // intentionally left blank
    }

    /**
     * Set in init, and cleared by clear().
     */
    private static Thread.UncaughtExceptionHandler previousExceptionHandler = null;

    /**
     * Garbero clear method. Resets the instrumentation, the client, the
     * listener lists and the previous exception handler.
     */
    public static void clear() {
        // The started flag is not touched here. end() resets it after calling this method.
        instrumentation = null;
        client = null;
        loginFinishedListeners.clear();
        problemReportedListeners.clear();
        // The handler installed before init is put back, so a later init chains to it and not to
        // this class's own handler, which would then call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof GarberoUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        }
        previousExceptionHandler = null;
    }

    /**
     * Replaces the default handler once per init. It closes the visible activity before the crash
     * is reported, then hands the throwable to whichever handler was installed before init, and
     * finishes the instrumentation last.
     */
    private static class GarberoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            // AssertionError keeps its bare message. Any other throwable is prefixed with its
            // class name, e.g. "java.lang.IllegalStateException -> bad state". A null message
            // shows up as "null".
            String message = e instanceof AssertionError ? e.getMessage() :
                e.getClass().getName() + " -> " + e.getMessage();
            android.util.Log.e(TAG, "Garbero intercepted uncaught exception: " + message);
            e.printStackTrace();
            if (Garbero.getInstrumentation() != null) {
                Activity activity = Garbero.getInstrumentation().getCurrentActivity();
                if (activity != null) {
                    activity.finish();
                    if (DeviceUtils.supportsApiVersion(5)) {
                        // The API level check guards overridePendingTransition, which does not
                        // exist before API level 5. Passing 0, 0 removes the closing animation of
                        // the crashed activity.
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }
            if (Garbero.client != null) {
                Garbero.client.reportCrash(e, message);
            }
            // Chaining keeps the handler that was active before init working, e.g. the platform
            // default that ends the process. It runs after reportCrash, so the crash is handed to
            // the client before that handler is reached.
            if (Garbero.previousExceptionHandler != null) {
                Garbero.previousExceptionHandler.uncaughtException(t, e);
            }
            if (Garbero.getInstrumentation() != null) {
                Garbero.getInstrumentation().finish();
            }
        }
    }

    /**
     * Returns true only when the package's manifest declares an instrumentation whose class name
     * equals GarberoInstrumentation's. A missing package or an absent instrumentation list yields
     * false.
     */
    static boolean checkInstrumentation(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), //
                    PackageManager.GET_INSTRUMENTATION);
            if (pi.instrumentation != null) {
                for (InstrumentationInfo ii : pi.instrumentation) {
                    if (ii.name.equals(GarberoInstrumentation.class.getName())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * General Garbero init method.
     * <p>
     * Note that there is a specialized set of methods for starting new Garbero
     * sessions.
     * </p>
     * 
     * @param ctx
     *            application context
     * @return <tt>true</tt> if client has been correctly initialized,
     * <tt>false</tt> otherwise
     * @see #startNewSession(Context, String)
     * @see #startNewSession(Context, int)
     */
    public static boolean init(Context ctx) {
        // init is idempotent. Once a client exists it returns true without reloading the config or
        // installing the handler again, so previousExceptionHandler never ends up pointing at this
        // class's own handler.
        if (client != null) {
            return true;
        }
        ClientConfig cfg = ClientConfig.get();
        cfg.load(ctx);
        // A disabled config stops init before a client or exception handler is created, so every
        // client-dependent call stays a no-op.
        if (cfg.isGarberoDisabled()) {
            return false;
        }
        // The instrumentation is started only if the config does not ignore it, none is attached
        // yet and the manifest declares it. Otherwise init goes on without one.
        if (!cfg.ignoresInstrumentation()) {
            if (instrumentation == null) {
                if (checkInstrumentation(ctx)) {
                    ComponentName cn = new ComponentName(ctx, GarberoInstrumentation.class);
                    ctx.startInstrumentation(cn, null, null);
                }
            }
        }

        // The client is held in a static field. Passing it the application context keeps a static
        // reference from pinning an Activity after that Activity is destroyed.
        if (!(ctx instanceof Application)) {
            ctx = ctx.getApplicationContext();
        }
        client = new Client(ctx);
        // The current default must be read before the replacement below, otherwise the chain in
        // GarberoUncaughtExceptionHandler would be lost.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new GarberoUncaughtExceptionHandler());
        return true;
    }

    /**
     * Sets Garbero credentials.
     * 
     * @param ctx
     *            application context
     * @param email
     *            email of the application
     * @param password
     *            password of the application
     */
    public static void setCredentials(Context ctx, String email, String password) {
        // Only the email is validated. A null or empty password is stored as given.
        if (ctx == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (email == null || email.length() == 0) {
            throw new IllegalArgumentException("Email must not be null or empty");
        }
        // Credentials go to the private preferences file "garbero" under the keys "email" and
        // "password".
        SharedPreferences sp = ctx.getSharedPreferences("garbero", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("email", email);
        spe.putString("password", password);
        // commit writes synchronously. Its boolean result is not checked.
        spe.commit();
    }

    private static Mode mode;
    private static String apiKey;
    private static boolean started = false;
    private static String serverUrl;

    /**
     *
     * @param url new URL of Garbero server
     */
    public static void setServerURL(String url) {
        serverUrl = url;
    }

    /**
     *
     * @return serverURL
     */
    public static String getServerURL() {
        return serverUrl;
    }

    /**
     * Returns the API key for the application Garbero was initialized with.
     * 
     * @return API key
     */
    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Returns Garbero mode.
     * 
     * @return Garbero mode
     */
    public static Mode getMode() {
        return mode;
    }

    /**
     * Method for starting the new Garbero session. Accepts no mode and no
     * UTest parameter parameters. When this method is called, the started flag
     * is set immediately, the login is scheduled for later.
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSession(Context context, String apiKey) {
        return startNewSession(context, apiKey, false);
    }

    /**
     * Method for starting the new Garbero session. Accepts no mode parameter.
     * When this method is called, the started flag is set immediately, the
     * login is scheduled for later.
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSession(Context context, String apiKey, boolean withUtest) {
        return startNewSession(context, apiKey, null, withUtest);
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSession(Context, String)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSession(Context context, int apiKeyResId) {
        return startNewSession(context, apiKeyResId, false);
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSession(Context, String, boolean)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSession(Context context, int apiKeyResId, boolean withUtest) {
        return startNewSession(context, apiKeyResId, null, withUtest);
    }

    /**
     * Method for starting the new Garbero session. Accepts the application
     * mode. When this method is called, the started flag is set immediately,
     * the login is scheduled for later.
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSession(Context context, String apiKey, Mode mode) {
        return startNewSession(context, apiKey, mode, false);
    }

    /**
     * Method for starting the new Garbero session. Accepts the application
     * mode. When this method is called, the started flag is set immediately,
     * the login is scheduled for later.
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSession(Context context, String apiKey, Mode mode, boolean withUtest) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // The key and mode are recorded before the started check. getApiKey and getMode therefore
        // reflect the latest call even when it returns false, and a null mode is stored as null.
        Garbero.apiKey = apiKey;
        Garbero.mode = mode;
        // A second call while a session is running does not log in again. Only end() resets the
        // flag.
        if (started) {
            return false;
        }
        if (!init(context)) {
            return false;
        }
        // A null mode leaves the mode loaded by ClientConfig unchanged. withUtest is always
        // written.
        if (mode != null) {
            ClientConfig.get().setMode(mode);
        }
        ClientConfig.get().setWithUtest(withUtest);
        Version appVersion = com.garbero.android.util.System.getApplicationVersion(context);
        // The login is deferred by the client rather than done here. The delay value is passed
        // through unchanged.
        client.scheduleLogin(apiKey, appVersion, Constants.LOGIN_DELAY);
        // The flag is set only after init succeeded and the login was scheduled. A disabled config
        // returns false with the flag still unset, so a later call may try again.
        started = true;
        return true;
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSession(Context, String, Mode)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSession(Context context, int apiKeyResId, Mode mode) {
        return startNewSession(context, apiKeyResId, mode, false);
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSession(Context, String, Mode, boolean)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSession(Context context, int apiKeyResId, Mode mode, boolean withUtest) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // The resource is resolved with the given context. An unknown id makes getString throw
        // before any session state changes.
        return startNewSession(context, context.getString(apiKeyResId), mode, withUtest);
    }

    /**
     * Method for starting the new Garbero session. Accepts no mode parameter.
     * When this method is called, the started flag is set immediately, the
     * login is done instantly
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSessionNow(Context context, String apiKey, boolean withUtest) {
        // Passing a null mode keeps the mode from the loaded config.
        return startNewSessionNow(context, apiKey, null, withUtest);
    }

    /**
     * Method for starting the new Garbero session. Accepts no mode parameter.
     * When this method is called, the started flag is set immediately, the
     * login is done instantly
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSessionNow(Context context, String apiKey) {
        return startNewSessionNow(context, apiKey, false);
    }

    /**
     * Method for starting the new Garbero session. Accepts the application
     * mode. When this method is called, the started flag is set immediately,
     * the login is done instantly
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSessionNow(Context context, String apiKey, Mode mode) {
        return startNewSessionNow(context, apiKey, mode, false);
    }

    /**
     * Method for starting the new Garbero session. Accepts the application
     * mode. When this method is called, the started flag is set immediately,
     * the login is done instantly
     * 
     * @param context
     *            application context
     * @param apiKey
     *            API key provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     */
    public static boolean startNewSessionNow(Context context, String apiKey, Mode mode, boolean withUtest) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // When a session is already running, this variant clears the client's screenshots and
        // returns false without logging in again. It relies on the client still being set while
        // started is true.
        if (started) {
            getClient().clearScreenshots();
            return false;
        }
        if (!init(context)) {
            return false;
        }
        if (mode != null) {
            ClientConfig.get().setMode(mode);
        }
        ClientConfig.get().setWithUtest(withUtest);
        Version version = com.garbero.android.util.System.getApplicationVersion(context);
        // Logs in immediately, unlike startNewSession, which only schedules the login. The key and
        // mode are not stored in the static fields on this path.
        client.login(apiKey, version);
        started = true;
        return true;
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSessionNow(Context, String)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSessionNow(Context context, int apiKeyResId) {
        return startNewSessionNow(context, apiKeyResId, false);
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSessionNow(Context, String, boolean)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSessionNow(Context context, int apiKeyResId, boolean withUtest) {
        return startNewSessionNow(context, apiKeyResId, null, withUtest);
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSessionNow(Context, String, Mode)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSessionNow(Context context, int apiKeyResId, Mode mode) {
        return startNewSessionNow(context, apiKeyResId, mode, false);
    }

    /**
     * Convenience method for starting the new Garbero session. Its
     * functionality is analogous to
     * {@link #startNewSessionNow(Context, String, Mode, boolean)}.
     * 
     * @param context
     *            application context
     * @param apiKeyResId
     *            ID of the string resource holding application's API key
     *            provided on the Garbero dashboard
     * @param mode
     *            actual mode in which the application runs
     * @param withUtest
     *            indicator of whether the UTest functionality should be enabled
     *            too
     * @return <tt>true</tt> if new Garbero session was started,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if the context is <tt>null</tt>
     */
    public static boolean startNewSessionNow(Context context, int apiKeyResId, Mode mode, boolean withUtest) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // Resolves the key resource first, then follows the same path as the String variant.
        return startNewSessionNow(context, context.getString(apiKeyResId), mode, withUtest);
    }

    /**
     * Ends the current Garbero session. The method removes the status bar
     * notification, calls {@link Client#getActiveSession()} to get the active
     * session and if the session is active (getActiveSession() != null) ends
     * it. After that the static {@link #clear()} method is called and the
     * started flag is set to <code>false</code>.
     * 
     * @throws IllegalStateException
     *             if no session was started
     * @see Client#getActiveSession()
     * @see #clear()
     */
    public static void end() {
        // Calling end without a started session throws, including a second end in a row.
        if (!started) {
            throw new IllegalStateException("Garbero session not started");
        }
        Client client = getClient();
        // The notification and the active session are handled only when present. A null client,
        // notifier or session is skipped.
        if (client != null) {
            if (client.getNotifier() != null) {
                client.getNotifier().removeStatusBarNotification();
            }
            if (client.getActiveSession() != null) {
                client.getActiveSession().end();
            }
        }
        // Ending clears the static state and then the flag, so a following startNewSession runs
        // init and creates a new client.
        Garbero.clear();
        started = false;
    }

    /**
     * Turns on or off a screenshot caching functionality.
     * 
     * @param enabled
     *            whether to enable or disable screenshot caching
     */
    public static void setScreenshotCacheEnabled(boolean enabled) {
        // Without instrumentation the setting is ignored, not remembered.
        if (instrumentation != null) {
            instrumentation.setScreenshotCacheEnabled(enabled);
        }
    }

    /**
     * Returns information on whether the screenshot caching functionality is
     * enabled.
     * 
     * @return whether screenshot caching is enabled
     */
    public static boolean isScreenshotCacheEnabled() {
        // Reports false when no instrumentation is attached, whatever was last passed to
        // setScreenshotCacheEnabled.
        if (instrumentation != null && instrumentation.isScreenshotCacheEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Enables or disables the shake detection, which lets the user report a
     * problem by shaking the device.
     * 
     * @param enabled
     *            whether to enable or disable the shake detection
     */
    public static void setReportOnShakeEnabled(boolean enabled) {
        // Before init succeeds this does nothing.
        if (client != null) {
            ShakeDetector sd = client.getShakeDetector();
            sd.setEnabled(enabled);
        }
    }

    /**
     * Returns information on whether the shake detection is enabled for
     * reporting on shaking the device.
     * 
     * @return whether reporting on shake is enabled
     */
    public static boolean isReportOnShakeEnabled() {
        // Reports false while there is no client.
        if (client != null && client.getShakeDetector().isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Adds a {@link OnLoginFinishedListener} to the list of listeners which can
     * then be notified when action of indicating a login being finished happens
     * (whether concluded by a successful login or a fail).
     * 
     * @param lfl
     *            login finished listener
     * @throws IllegalArgumentException
     *             if {@code lfl} is <tt>null</tt>
     * @see OnLoginFinishedListener
     */
    public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        if (lfl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        // Only a weak reference is stored, so registering a listener does not keep it alive. The
        // caller must hold it strongly, or it is dropped at the next dispatch after collection.
        loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
    }

    /**
     * Removes a {@link OnLoginFinishedListener} from the list of listeners.
     * 
     * @see #addOnLoginFinishedListener(OnLoginFinishedListener)
     * @param lfl
     *            login finished listener
     * @return <tt>true</tt> if listener was found and removed from the list,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if {@code lfl} is <tt>null</tt>
     */
    public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        if (lfl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        // Removal matches by referent, not by the WeakReference wrapper created in add.
        return Common.removeFromReferencesList(loginFinishedListeners, lfl);
    }

    public static void dispatchLoginFinish(final boolean success) {
        // Callbacks run later on the main thread, never inside the calling thread. Every live
        // listener gets the same success value.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // notify live listeners and drop the collected ones
                for (Iterator<WeakReference<OnLoginFinishedListener>> it = new ArrayList<WeakReference<OnLoginFinishedListener>>(
                        loginFinishedListeners).iterator(); it.hasNext() ; ) {
                    WeakReference<OnLoginFinishedListener> ref = it.next();
                    OnLoginFinishedListener lfl = ref.get();
                    if (lfl != null) {
                        lfl.onLoginFinished(success);
                    } else {
                        // The loop walks a copy, so listeners may remove themselves, and
                        // entries whose listener was garbage-collected are removed from the list.
                        loginFinishedListeners.remove(ref);
                    }
                }
            }
        });
    }

    /**
     * Adds a {@link OnProblemReportedListener} to the list of listeners which
     * can then be notified when action of indicating a problem report being
     * sent happens.
     * 
     * @param prl
     *            problem message listener
     * @throws IllegalArgumentException
     *             if {@code prl} is <tt>null</tt>
     * @see OnProblemReportedListener
     */
    public static void addOnProblemReportedListener(OnProblemReportedListener prl) {
        if (prl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        problemReportedListeners.add(new WeakReference<OnProblemReportedListener>(prl));
    }

    /**
     * Removes a {@link OnProblemReportedListener} from the list of listeners.
     * 
     * @param prl
     *            problem message listener
     * @return <tt>true</tt> if listener was found and removed from the list,
     * <tt>false</tt> otherwise
     * @throws IllegalArgumentException
     *             if {@code prl} is <tt>null</tt>
     * @see #addOnProblemReportedListener(OnProblemReportedListener)
     */
    public static boolean removeOnProblemReportedListener(OnProblemReportedListener prl) {
        if (prl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        return Common.removeFromReferencesList(problemReportedListeners, prl);
    }

    public static void dispatchProblemReport(final String message) {
        // Same delivery rules as dispatchLoginFinish: posted to the main looper, live listeners
        // notified, collected ones removed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // notify live listeners and drop the collected ones
                for (Iterator<WeakReference<OnProblemReportedListener>> it = new ArrayList<WeakReference<OnProblemReportedListener>>(
                        problemReportedListeners).iterator(); it.hasNext() ; ) {
                    WeakReference<OnProblemReportedListener> ref = it.next();
                    OnProblemReportedListener prl = ref.get();
                    if (prl != null) {
                        prl.onProblemReported(message);
                    } else {
                        problemReportedListeners.remove(ref);
                    }
                }
            }
        });
    }

    /**
     * Log with debug info taken from the caller's stack, skipping the
     * library's own frames.
     * 
     * @param level
     *            level for log processing (e.g. FATAL, ERROR, WARNING, INFO,
     *            VERBOSE)
     * @param tag
     *            tag to easily recognize log entries
     * @param message
     *            log message
     */
    public static void log(String level, String tag, String message) {
        List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();
        for (StackTraceElement ste : new Throwable().getStackTrace()) {
            stacktrace.add(ste);
        }
        // Drops leading frames whose class name starts with the library package, including this
        // method itself. For example, [Garbero.log, com.example.Main.onCreate, ...] becomes
        // [com.example.Main.onCreate, ...]. Any class whose name starts with that prefix is
        // dropped too. If every frame matches, DebugInfo gets an empty array.
        while (!stacktrace.isEmpty() && stacktrace.get(0).getClassName().startsWith(GARBERO_PACKAGE_NAME)) {
            stacktrace.remove(0);
        }
        // Sized to the trimmed list so toArray fills it in place.
        StackTraceElement[] st = new StackTraceElement[stacktrace.size()];
        log(level, tag, message, DebugInfo.fromStacktrace(stacktrace.toArray(st)));
    }

    /**
     * Log with the given debug info.
     * 
     * @param level
     *            level for log processing (e.g. FATAL, ERROR, WARNING, INFO,
     *            VERBOSE)
     * @param tag
     *            tag to easily recognize log entries
     * @param message
     *            log message
     * @param debugInfo
     *            fragment of call stack - info about file (line etc)
     */
    public static void log(String level, String tag, String message, DebugInfo debugInfo) {
        if (client != null) {
            // The entry type is always "DEBUG", and the caller's level travels separately. Without
            // a client the entry is discarded.
            client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
        }
    }

    public static void problem() {
        // A report is made only when the config allows feedback and a client exists. Otherwise the
        // call does nothing.
        if (ClientConfig.get().allowsFeedback() && client != null) {
            client.reportProblem(Common.getCurrentTimestamp(), null);
        }
    }

    public static void flush() {
        // Flushing needs an active session. Before login or after end() this does nothing.
        if (client != null && client.getActiveSession() != null) {
            client.getActiveSession().flush();
        }
    }
}
