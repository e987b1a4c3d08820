package com.garbero.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.util.Common;
import com.garbero.android.variant.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** This is entry point of the Garbero logic.
 * Use it to start new session by calling startNewSession() function.
 */
@SuppressWarnings("deprecation")
public final class Garbero {

	/**
	 * Tag for this class's own logcat output; per-message tags come from callers of log().
	 */
	private static final String TAG = Garbero.class.getSimpleName();

	private static final String GARBERO_PACKAGE_NAME = "com.garbero.android";

	public static final String ISSUE = "ISSUE";

	public static final String ASSERT = "ASSERT";

	public static final String CRASH = "CRASH";

	public static final String PROBLEM = "PROBLEM";

	public static final String LOG = "LOG";

	public static final String CONDITION = "CONDITION";

	/**
	 * Garbero logging levels
	 */
	public static final String FATAL = "FATAL";
	public static final String ERROR = "ERROR";
	public static final String WARNING = "WARNING";
	public static final String INFO = "INFO";
	public static final String VERBOSE = "VERBOSE";
	
	public interface OnLoginFinishedListener {

		void onLoginFinished(boolean result);

	}

	/**
	 * Listeners run in insertion order. A listener added twice is called twice, and remove drops
	 * only its first occurrence.
	 */
	private static List<OnLoginFinishedListener> loginFinishedListeners	= new ArrayList<Garbero.OnLoginFinishedListener>();

	public enum Mode {
		QA, Silent, Market;
	}

	private static Client client;
	/**
	 * Kept so crashes still reach whatever handler was installed before init replaced it.
	 */
	private static Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	private static String serverUrl;

	/**
	 * Set only after init succeeds and login is scheduled. finish() clears it, which lets
	 * startNewSession run again.
	 */
	private static boolean started = false;
	
	public static Client getClient() {

		return client;
	}

	private Garbero() {
	}
	
	/**
	 * Drops the client and listeners; started and serverUrl keep their values.
	 */
	public static void clear() {
		
		client = null;
		previousExceptionHandler = null;
		loginFinishedListeners.clear();
	}
	
	public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		
		if (lfl == null) {
		
			throw new IllegalArgumentException("Listener must not be null");
		}
		loginFinishedListeners.add(lfl);
	}
	
	public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		
		if (lfl == null) {
		
			throw new IllegalArgumentException("Listener must not be null");
		}
		return loginFinishedListeners.remove(lfl);
	}
	
	/**
	 * Posts to the main looper, so listeners always run on the UI thread whatever thread calls
	 * this. The method returns before any listener runs.
	 */
	public static void dispatchLoginFinish(final boolean success) {
		
		Handler h = new Handler(Looper.getMainLooper());
		
		h.post(new Runnable() {
			
			public void run() {
				
				Iterator<OnLoginFinishedListener> it = new ArrayList<OnLoginFinishedListener>(loginFinishedListeners).iterator();
				
				while (it.hasNext()) {
				
					OnLoginFinishedListener lfl = it.next();
					
					if (lfl != null) {
					
						lfl.onLoginFinished(success);
					}
					else {
						
						// Remove from list, it appears to be gone
						loginFinishedListeners.remove(lfl);
					}
				}
			}
			
		});
	}

	private static class GarberoUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {

		/**
		 * Assertions report only their message. Other throwables report "ClassName -> message",
		 * e.g. "java.lang.IllegalStateException -> boom".
		 */
		public void uncaughtException(Thread thread, Throwable ex) {
			boolean isAssert = ex instanceof AssertionError;
			String message = isAssert ? ex.getMessage() : ex.getClass().getName() + " -> " + ex.getMessage();
			android.util.Log.e(TAG, "Garbero intercepted uncaught exception: " + message);
			ex.printStackTrace();
			// Report before delegating, because the chained handler may end the process.
			if (client != null) {
				client.reportCrash(ex, message);
			}
			if (previousExceptionHandler != null) {
				previousExceptionHandler.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * Returns false without creating a client or installing the handler when the loaded config
	 * disables Garbero.
	 */
	public static boolean init(Context context) {
		// here 'context' can be activity/service/singleton/Application
		ClientConfig cfg = ClientConfig.get();
		cfg.load(context);
		if (cfg.isGarberoDisabled()) {
			return false;
		}

		// The client lives for the whole process, so it gets the application context rather than
		// an Activity that could be destroyed.
		if (!(context instanceof Application)) {
			context = context.getApplicationContext(); // Aquire the permament
														// (whole application
														// lifetime context).
		}
        
		client = new Client(context);
		// Capture the current default before replacing it, so the new handler can chain to it.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof GarberoUncaughtExceptionHandler)) {
			previousExceptionHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(new GarberoUncaughtExceptionHandler());
		}

		return true;
	}

	/** Set account-related data for future access
	 *  @param email email address of account owner
	 *  @param password account password
	 */
	public static void setCredentials(Context context, String email, String password) {
	
		if (context == null) {
			
			throw new IllegalArgumentException("Context must not be null");
		}
		// Only the email is checked; a null password is stored as-is.
		if (email == null || email.length() == 0) {
		
			throw new IllegalArgumentException("Email must not be null or empty");
		}
		
		SharedPreferences sp = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		spe.putString("email", email);
		spe.putString("password", password);
		// commit() writes synchronously and blocks the calling thread until the preferences are on
		// disk.
		spe.commit();
	}
	
	public static boolean startNewSession(Context context, Configuration conf) {

		if (conf == null) {
			
			throw new IllegalArgumentException("Configuration must not be null");
        }
		
		if (context == null) {
			
			throw new IllegalArgumentException("Context must not be null");
		}
		
		// Repeated calls change nothing, not even the server URL.
		if (started) {

            // Only the first call starts a session.
            return false;
        }

		// Applied before init, so the URL sticks even when init then reports Garbero disabled.
		if (conf.serverUrl != null) {
		
			setServerURL(conf.serverUrl);
		}
		
		// Returning here leaves started false, so a later call tries init again.
		if (!init(context)) {
			return false;
		}

		Version appVersion = com.garbero.android.util.System.getApplicationVersion(context);

		client.scheduleLogin(conf.getApiKey(), appVersion, 6L);
		
		started = true;
		
		return true;
	}

	@Deprecated
	public static boolean startNewSession(Context context, String apiKey) {

		return startNewSession(context, apiKey, null);
	}

	@Deprecated
	public static boolean startNewSession(Context context, int apiKeyResId) {

		return startNewSession(context, apiKeyResId, null);
	}

	@Deprecated
	public static boolean startNewSession(Context context, int apiKeyResId, Mode mode) {

		if (context == null) {
			
			throw new IllegalArgumentException("Context must not be null");
		}

		// The null check above must come first, since getString needs a live context.
		return startNewSession(context, context.getString(apiKeyResId), mode);
	}

	@Deprecated
	public static boolean startNewSessionNow(Context context, String apiKey) {

		return startNewSessionNow(context, apiKey, null);
	}

	/** Start a new session for already installed application
	 *
	 *  @param apiKey string with ApiKey obtained from garbero account
	 *  @param mode ignored
	 */
	@Deprecated
	public static boolean startNewSession(Context context, String apiKey, Mode mode) {
		
		Configuration conf = new Configuration.Builder(context)
			.withAPIKey(apiKey)
			.build();
		
		return startNewSession(context, conf);
	}

	@Deprecated
	public static boolean startNewSessionNow(Context context, String apiKey, Mode mode) {
		return startNewSession(context, apiKey, mode);
	}

	@Deprecated
	public static boolean startNewSessionNow(Context context, int apiKeyResId) {

		return startNewSessionNow(context, apiKeyResId, null);
	}

	/** Start a new session for already installed application
	 *
	 *  @param apiKeyResId string resource id with apiKey
	 *  @param mode ignored
	 *  @see #startNewSession(Context, Configuration)
	 *  @see Configuration.Builder
	 */
	@Deprecated
	public static boolean startNewSessionNow(Context context, int apiKeyResId, Mode mode) {
		
		if (context == null) {
			
			throw new IllegalArgumentException("Context must not be null");
		}
		return startNewSessionNow(context, context.getString(apiKeyResId), mode);
	}

	/**
	 * Records a log message of (optional) level and tag.
	 * Debug info is taken from the caller's stack trace, skipping Garbero frames.
	 * 
	 * @param level LOG level. Predefined constants: ERROR, WARNING, INFO, VERBOSE.
	 * @param tag Log tag. can be null.
	 * @param message log message text
	 */
	public static void log(String level, String tag, String message) {

		// Frames are copied into a list so leading ones can be removed from the front.
		final List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();
		final StackTraceElement arr[] = new Throwable().getStackTrace();

		for (StackTraceElement ste : arr) {
			
			stacktrace.add(ste);
		}

		// Drop leading frames from this package so debug info points at the caller. For example,
		// [Garbero.log, MyActivity.onClick, ...] starts at MyActivity.onClick. If every frame
		// belongs to this package, an empty array is passed.
		while (!stacktrace.isEmpty()) {

			if (stacktrace.get(0).getClassName().startsWith(GARBERO_PACKAGE_NAME)) {
				
				stacktrace.remove(0);
			} else {
				
				break;
			}
		}
				
		final StackTraceElement[] st = new StackTraceElement[stacktrace.size()];
		
		log(level, tag, message, DebugInfo.fromStacktrace(stacktrace.toArray(st)));
	}

	/**
	 * Records a log message of (optional) level and tag and explicitly provided debug info.
	 * @param level LOG level. Predefined constants: ERROR, WARNING, INFO, VERBOSE.
	 * @param tag Log tag. can be null.
	 * @param message log message text
	 * @param debugInfo explicit debug info. can be null.
	 */
	public static void log(String level, String tag, String message, DebugInfo debugInfo) {
		// Messages logged before init, or while Garbero is disabled, are silently dropped.
		if (client != null) {
			client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
		}
	}

	/** Upload queued info of the active session */
	public static void flush() {
		// Does nothing until a client has an active session. An interrupted upload is printed and
		// swallowed.
		if (client != null && client.getActiveSession() != null) {
			try {
				client.getActiveSession().upload();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** Shows a standard feedback dialog from anywhere in the code */
	public static void feedback(final Context context) {

		feedback(context, null, null);
	}

	/** Shows a standard feedback dialog from anywhere in the code
	 *  @param title the title set to dialog box, null sets default one "Feedback"
	 *  @param placeholder text placeholder for feedback dialog box, null sets default one "Write your feedback here"
	 *
	 */
	public static void feedback(final Context context, String title, String placeholder) {

		// The context must be able to show a window, normally an Activity.
		final Dialog dialog = new Dialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText editText = new EditText(context);
		editText.setSingleLine(false);
		editText.setGravity(Gravity.TOP);
		editText.setHint(placeholder != null ? placeholder : "Write your feedback here");
		// 150 is raw pixels, so the visible height varies with screen density.
		layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 150));


		final LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);

		layout.addView(buttons);

		Button okButton = new Button(context);
		okButton.setText("Send");
		// Equal weights of 1 make the two buttons split the row evenly.
		buttons.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The dialog stays open when sending fails, so the typed text is kept.
				if (sendFeedback(editText.getText().toString())) {
					dialog.dismiss();
				}
			}
		});

		Button cancelButton = new Button(context);
		cancelButton.setText("Cancel");
		buttons.addView(cancelButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    // Two thirds of the display width, e.g. 1080 px gives 720 px.
	    dialog.setContentView(layout, new ViewGroup.LayoutParams((int)(display.getWidth() * 2.0 / 3.0), ViewGroup.LayoutParams.WRAP_CONTENT));
	    dialog.setCancelable(true);
	    dialog.setTitle(title != null ? title : "Feedback");

	    dialog.show();
	}

	/**
	 * Send feedback with a given message
	 *
	 * @return True if feedback successfully sent, false otherwise
	 */

	public static boolean sendFeedback(String message) {

		// False both when the config forbids feedback and before init.
		if (ClientConfig.get().allowsFeedback() && client != null)
			return client.sendFeedback(message);

		return false;

	}

	public static void onStart(Activity currentActivity) {
	}

	public static void onStop(Activity currentActivity) {
	}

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
	 * Problem reporting is not supported; only logs an error.
	 */
	public static void problem() {
		Log.e(TAG, "Problem reporting is not supported in Production mode");
	}
	
	public static boolean isStarted() {
		
		// Stricter than the started flag: it also needs an initialized, online active session.
		return (started && client != null && client.getActiveSession() != null
			&& client.getActiveSession().isInitialized() && !client.getActiveSession().isOffline());
	}
	
    public static void finish() {
		
    	if (client != null) {
		
    		client.finish();
    	}
		// Cleared even when there is no client; the client object itself is kept.
		started = false;
	}

}
