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
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains all the communication with the Garbero SDK.
 */
public final class Garbero {
	
	/**
	 * This enum defines the Garbero modes of operation.
	 * 
	 * @see #startNewSession(Context, String, Mode)
	 */
	public static enum Mode {
		/**
		 * Quality Assurance mode.
		 */
		QA,
		/**
		 * Silent mode.
		 */
		Silent,
		/**
		 * Market mode.
		 */
		Market
	}
	
	/**
	 * Implement this interface to classes which want to know when a login
	 * request invoked by
	 * {@link Garbero#startNewSession(Context, String, Mode)} finishes.
	 * 
	 * @see Garbero#addOnLoginFinishedListener(OnLoginFinishedListener)
	 * @see Garbero#removeOnLoginFinishedListener(OnLoginFinishedListener)
	 */
	public interface OnLoginFinishedListener {
		/**
		 * Called when a login request finishes.
		 * 
		 * @param success
		 *            If true, the request finished successfully.
		 */
		public void onLoginFinished(boolean success);
	}

	/**
	 * Implement this interface to classes which want to know when a problem
	 * report is dispatched by {@link Garbero#dispatchProblemReport(String)}.
	 * 
	 * @see Garbero#addOnProblemReportedListener(OnProblemReportedListener)
	 * @see Garbero#removeOnProblemReportedListener(OnProblemReportedListener)
	 */
	public interface OnProblemReportedListener {
		/**
		 * Called when a problem report is dispatched.
		 * 
		 * @param title
		 *            The problem report message.
		 */
		public void onProblemReported(String title);
	}

	/**
	 * Set by GarberoInstrumentation.onCreate, which is why it is package-private. It stays null
	 * when the instrumentation was never started, so every reader here checks it before use.
	 */
	static GarberoInstrumentation instrumentation = null;
	
	private static final String TAG = Garbero.class.getSimpleName();

	private static final String GARBERO_PACKAGE_NAME = "com.garbero.android";

	/** The log level used for bug reports. */
	public static final String ISSUE = "ISSUE";
	/** The log level used for assertion failures. */
	public static final String ASSERT = "ASSERT";
	/** The log level used for crashes. */
	public static final String CRASH = "CRASH";
	/** @see #ISSUE */
	public static final String PROBLEM = "PROBLEM";

	/** The normal log level. */
	public static final String LOG = "LOG";
	/** @see #LOG */
	public static final String CONDITION = "CONDITION";
	/** @see #LOG */
	public static final String FATAL = "FATAL";
	/** @see #LOG */
	public static final String ERROR = "ERROR";
	/** @see #LOG */
	public static final String WARNING = "WARNING";
	/** @see #LOG */
	public static final String INFO = "INFO";
	/** @see #LOG */
	public static final String VERBOSE = "VERBOSE";

	/**
	 * Listeners are held through weak references, so registering one does not keep it alive.
	 * References that have been collected are pruned during dispatch. Adding the same listener
	 * twice stores two entries, and it is then called twice.
	 */
	private static List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();
	private static List<WeakReference<OnProblemReportedListener>> problemReportedListeners = new ArrayList<WeakReference<OnProblemReportedListener>>();

    public static Client getClient() {
		return client;
	}

    public static GarberoInstrumentation getInstrumentation() {
		return instrumentation;
	}

    private static Client client = null;
	private static Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	private static boolean started = false;
	private Garbero() {}
	
	/**
	 * Installed as the default handler by init. It finishes the current activity, records the
	 * crash, then hands the exception on to the handler that was installed before it.
	 */
	private static class GarberoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

		@SuppressWarnings("deprecation")
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			boolean isAssert = (ex instanceof AssertionError);
			// For example, IllegalStateException("x") gives "java.lang.IllegalStateException ->
			// x". An AssertionError keeps only its own message, which may be null.
			String message = isAssert ? ex.getMessage() : ex.getClass().getName() + " -> " + ex.getMessage();
			
			android.util.Log.e(TAG, "Garbero intercepted uncaught exception: " + message);
			ex.printStackTrace();
			
			if (getInstrumentation() != null) {
				Activity activity = getInstrumentation().getCurrentActivity();
				if (activity != null) {
					activity.finish();
					// overridePendingTransition exists from API level 5 on. On older devices only
					// finish() is called.
					if (DeviceUtils.supportsApiVersion(5)) {
						activity.overridePendingTransition(0, 0);
					}
				}
			}
			
			// The crash is recorded before the previous handler runs, because that handler may end
			// the process.
			if (client != null) {
				client.reportCrash(ex, message);
			}
			
			if (previousExceptionHandler != null) {
				previousExceptionHandler.uncaughtException(thread, ex);
			}
			
			if (getInstrumentation() != null) {
				getInstrumentation().finish();
			}
		}
	}
	
	/**
	 * Returns true only when the manifest declares GarberoInstrumentation under its fully
	 * qualified class name. A package with no instrumentation entries, or an unknown package,
	 * gives false.
	 */
	static boolean checkInstrumentation(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_INSTRUMENTATION);
			if (pi.instrumentation != null) {
			    for (InstrumentationInfo ii: pi.instrumentation) {
			        if (ii.name.equals(GarberoInstrumentation.class.getName())) {
			            return true;
			        }
			    }
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

        return false;
	}
	
	/**
	 * Initializes the instrumentation, exception handler and configuration.
	 * 
	 * This method will not pass the user's credentials into Garbero.
	 * 
	 * The instrumentation is started only if it is declared in the manifest
	 * and not ignored by the configuration.
	 * 
	 * @param context
	 *            Any {@link android.content.Context} instance.
	 * @return True if Garbero is initialized (now or before), false if it
	 *         is disabled.
	 */
	public static boolean init(Context context) {
		// Once a client exists, init returns at once without reloading the configuration. This
		// also keeps previousExceptionHandler from being set to this SDK's own handler on a second
		// call.
		if (client != null) {
			return true;
		}
		
        ClientConfig cfg = ClientConfig.get();
		cfg.load(context);
		if (cfg.isGarberoDisabled()) {
			return false;
		}
		
		// The instrumentation is started at most once. It is started only when the configuration
		// does not ignore it and the manifest declares it.
		if ((!cfg.ignoresInstrumentation()) && (instrumentation == null) && checkInstrumentation(context)) {
			ComponentName cn = new ComponentName(context, GarberoInstrumentation.class);
	        context.startInstrumentation(cn, null, null);
		}

		// The long-lived client is given the application context, not an Activity or another
		// short-lived context.
		if (!(context instanceof Application)) {
			context = context.getApplicationContext();
		}

		Garbero.client = new Client(context);
		// The previous handler is saved before replacing it, so crashes are still forwarded to it.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new GarberoUncaughtExceptionHandler());
		
		return true;
	}
	
	/**
	 * Sets the user's credentials.
	 * 
	 * @param context
	 *            Any {@link android.content.Context} instance.
	 * @param email
	 *            The user's email. Cannot be null or empty.
	 * @param password
	 *            The user's password. Can be null.
	 */
	public static void setCredentials(Context context, String email, String password) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		
		if ((email == null) || (email.length() == 0)) {
			throw new IllegalArgumentException("Email must not be null or empty");
		}

		// Mode 0 is the private mode. Passing a null password removes the stored key. commit()
		// writes synchronously.
		SharedPreferences.Editor spe = context.getSharedPreferences("garbero", 0).edit();
		spe.putString("email", email);
		spe.putString("password", password);
		spe.commit();
	}

	/**
	 * Initializes Garbero including the exception handler and schedules
	 * the login.
	 * 
	 * See {@link #init(Context)} for details about the initialization.
	 * 
	 * @param context
	 *            Any {@link android.content.Context} instance.
	 * @param apiKey
	 *            The API key of the app.
	 * @return True if Garbero initialized correctly,
	 *         false if a session was already started or Garbero is disabled.
	 */
	public static boolean startNewSession(Context context, String apiKey) {
		return startNewSession(context, apiKey, null);
	}

	/**
	 * Initializes Garbero including the exception handler and schedules
	 * the login.
	 * 
	 * See {@link #init(Context)} for details about the initialization.
	 * 
	 * @param context
	 *            Any {@link android.content.Context} instance.
	 * @param apiKeyResId
	 *            The R.string.* id of the API key of the app.
	 * @return True if Garbero initialized correctly,
	 *         false if a session was already started or Garbero is disabled.
	 */
	public static boolean startNewSession(Context context, int apiKeyResId) {
		return startNewSession(context, apiKeyResId, null);
	}

	/**
	 * Initializes Garbero including the exception handler and schedules
	 * the login.
	 * 
	 * See {@link #init(Context)} for details about the initialization.
	 * 
	 * @param context
	 *            Any {@link android.content.Context} instance.
	 * @param apiKey
	 *            The API key of the app.
	 * @param mode
	 *            The mode of operation. Can be null to keep the configured
	 *            mode.
	 * @return True if Garbero initialized correctly,
	 *         false if a session was already started or Garbero is disabled.
	 */
	public static boolean startNewSession(Context context, String apiKey, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		// started becomes true only after a successful init. A call refused because Garbero is
		// disabled can therefore be repeated later.
		if (started) {
			return false;
		}

		if (!init(context)) {
			return false;
		}

		// The mode is set after init has loaded the configuration. A null mode keeps the loaded
		// one.
		if (mode != null) {
			ClientConfig.get().setMode(mode);
		}

		Version appVersion = com.garbero.android.util.System.getApplicationVersion(context);
		client.scheduleLogin(apiKey, appVersion, 6L);
		started = true;
		
		return true;
	}

	/**
	 * Initializes Garbero including the exception handler and schedules
	 * the login.
	 * 
	 * See {@link #init(Context)} for details about the initialization.
	 * 
	 * @param context
	 *            Any {@link android.content.Context} instance.
	 * @param apiKeyResId
	 *            The R.string.* id of the API key of the app.
	 * @param mode
	 *            The mode of operation. Can be null to keep the configured
	 *            mode.
	 * @return True if Garbero initialized correctly,
	 *         false if a session was already started or Garbero is disabled.
	 */
	public static boolean startNewSession(Context context, int apiKeyResId, Mode mode) {
		// Checked here because context.getString below would otherwise fail first. An unknown
		// resource id throws Resources.NotFoundException.
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		return startNewSession(context, context.getString(apiKeyResId), mode);
	}
	
	/**
	 * Same as {@link Garbero#startNewSession(Context, String)} but logs in
	 * immediately instead of scheduling the login.
	 */
	public static boolean startNewSessionNow(Context context, String apiKey) {
		return startNewSessionNow(context, apiKey, null);
	}
	
	/**
	 * Same as {@link Garbero#startNewSession(Context, String, Mode)} but logs
	 * in immediately instead of scheduling the login.
	 */
	public static boolean startNewSessionNow(Context context, String apiKey, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		if (started) {
			return false;
		}

		if (!init(context)) {
			return false;
		}

		// Same order as startNewSession: init loads the configuration, the mode is set next, and
		// started is set only once the login has begun.
		if (mode != null) {
			ClientConfig.get().setMode(mode);
		}

		Version version = com.garbero.android.util.System.getApplicationVersion(context);
		client.login(apiKey, version);
		started = true;
		
		return true;
	}
	
	/**
	 * Same as {@link Garbero#startNewSession(Context, int)} but logs in
	 * immediately instead of scheduling the login.
	 */
	public static boolean startNewSessionNow(Context context, int apiKeyResId) {
		return startNewSessionNow(context, apiKeyResId, null);
	}
	
	/**
	 * Same as {@link Garbero#startNewSession(Context, int, Mode)} but logs
	 * in immediately instead of scheduling the login.
	 */
	public static boolean startNewSessionNow(Context context, int apiKeyResId, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		return startNewSessionNow(context, context.getString(apiKeyResId), mode);
	}

	/**
	 * Throws if no session was started. The status bar notification is removed even when there is
	 * no active session.
	 */
	private static void end() {
		if (!started) {
			throw new IllegalStateException("Garbero session not started");
		}
		
		if (client != null) {
			if (client.getActiveSession() != null) {
				client.getActiveSession().scheduleEnd();
			}
			client.getNotifier().removeStatusBarNotification();
		}
	}
	
	/**
	 * Enables or disables the screenshot cache of the instrumentation.
	 * 
	 * @param enabled
	 *            Enables screenshot cache if true.
	 */
	public static void setScreenshotCacheEnabled(boolean enabled) {
		// Does nothing when the instrumentation is not running. The matching getter then reports
		// false.
		if (instrumentation != null) {
			instrumentation.setScreenshotCacheEnabled(enabled);
		}
	}
	
	/**
	 * @return If screenshot caching is active.
	 */
	public static boolean isScreenshotCacheEnabled() {
		if (instrumentation != null) {
			return instrumentation.isScreenshotCacheEnabled();
		}
		
		return false;
	}
	
	/**
	 * Enables or disables the shake detector, that will trigger problem
	 * reports when the user shakes the device.
	 * 
	 * Has no effect before Garbero is initialized.
	 * 
	 * @param enabled
	 *            Enables shake detection if true.
	 */
	public static void setReportOnShakeEnabled(boolean enabled) {
		// Does nothing before init has created the client.
		if (client != null) {
			ShakeDetector sd = client.getShakeDetector();
			sd.setEnabled(enabled);
		}
	}
	
	/**
	 * @return If shake detection is active.
	 */
	public static boolean isReportOnShakeEnabled() {
		if (client != null) {
			ShakeDetector sd = client.getShakeDetector();
			return sd.isEnabled();
		}
		
		return false;
	}

	public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		if (lfl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		loginFinishedListeners.add(new WeakReference<Garbero.OnLoginFinishedListener>(lfl));
	}

	public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		if (lfl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		return Common.removeFromReferencesList(loginFinishedListeners, lfl);
	}
	
	/**
	 * May be called from any thread. Listeners are always invoked on the main thread, one posted
	 * runnable per dispatch, with the success value captured.
	 */
	public static void dispatchLoginFinish(final boolean success) {
	    Handler handler = new Handler(Looper.getMainLooper()); 
	    handler.post(new Runnable() {
	    	@Override
			public void run() {
				for (Iterator<WeakReference<OnLoginFinishedListener>> i = new ArrayList<WeakReference<OnLoginFinishedListener>>(loginFinishedListeners).iterator(); i.hasNext();) {
					WeakReference<OnLoginFinishedListener> ref = i.next();
					OnLoginFinishedListener lfl = ref.get();
					if (lfl != null) {
						lfl.onLoginFinished(success);
					} else {
						// Collected listeners are removed from the list itself. The loop walks a
						// copy, so listeners may also unregister during dispatch.
						loginFinishedListeners.remove(ref);
					}
				}
			}
	    });
	}
	
	public static void addOnProblemReportedListener(OnProblemReportedListener prl) {
		if (prl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		problemReportedListeners.add(new WeakReference<Garbero.OnProblemReportedListener>(prl));
	}
	
	public static boolean removeOnProblemReportedListener(OnProblemReportedListener prl) {
		if (prl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		return Common.removeFromReferencesList(problemReportedListeners, prl);
	}
	
	/**
	 * Same delivery rules as dispatchLoginFinish: main thread, with weak references pruned as they
	 * are found.
	 */
	public static void dispatchProblemReport(final String message) {
	    Handler handler = new Handler(Looper.getMainLooper()); 
	    handler.post(new Runnable() {
	    	@Override
			public void run() {
				for (Iterator<WeakReference<OnProblemReportedListener>> i = new ArrayList<WeakReference<OnProblemReportedListener>>(problemReportedListeners).iterator(); i.hasNext();) {
					WeakReference<OnProblemReportedListener> ref = i.next();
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
	 * Logs a message inside Garbero with the specified level, and optional
	 * tag.
	 * 
	 * The call stack of the caller is attached automatically, with the
	 * Garbero frames removed from its top.
	 * 
	 * @param level
	 *            Log level, use the public string constants.
	 * @param tag
	 *            Optional tag to categorize the message. This is not used
	 *            directly, only saved inside the report.
	 * @param message
	 *            The message to log, optional.
	 */
	public static void log(String level, String tag, String message) {
	    List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();
	    for (StackTraceElement ste: new Throwable().getStackTrace()) {
	        stacktrace.add(ste);
	    }
	    // Leading frames whose class starts with the SDK package are removed. These include this
	    // method and the Log wrapper, so the first remaining frame is the caller. If every frame
	    // matches, an empty stack is passed on.
	    while (!stacktrace.isEmpty()) {
	        if (stacktrace.get(0).getClassName().startsWith(GARBERO_PACKAGE_NAME)) {
	            stacktrace.remove(0);
	        } else {
	            break;
	        }
	    }
	    
	    StackTraceElement[] st = new StackTraceElement[stacktrace.size()];
        log(level, tag, message, DebugInfo.fromStacktrace(stacktrace.toArray(st)));
	}
	
	/**
	 * Like {@link Garbero#log(String, String, String)} but uses a specified
	 * {@link com.garbero.android.common.DebugInfo} instance with information
	 * about the call stack. Advanced use only.
	 * 
	 * @see #log(String, String, String)
	 * 
	 * @param level
	 *            Log level, use the public string constants.
	 * @param tag
	 *            Optional tag to categorize the message. This is not used
	 *            directly, only saved inside the report.
	 * @param message
	 *            The message to log, optional.
	 * @param debugInfo
	 *            The call stack information of the message.
	 */
    public static void log(String level, String tag, String message, DebugInfo debugInfo) {
        // Messages logged before init are dropped without error.
        if (client != null) {
            client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
        }
    }
	
	/**
	 * Requests a problem report, if feedback is allowed.
	 */
    public static void problem() {
		// Nothing is requested when feedback is not allowed, even if the client exists.
		if (ClientConfig.get().allowsFeedback()) {
			if (client != null) {
				client.reportProblem(Common.getCurrentTimestamp(), null);
			}
		}
	}
	  
	/**
	 * Forces the flushing of the active session.
	 */
	public static void flush() {
		if (client != null) {
			if (client.getActiveSession() != null) {
				client.getActiveSession().flush();
			}
		}
	}
}
