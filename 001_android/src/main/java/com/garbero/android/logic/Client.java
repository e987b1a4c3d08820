package com.garbero.android.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.ui.Notifier;
import com.garbero.android.ui.ProblemActivity;
import com.garbero.android.util.Common;
import com.garbero.android.util.Device;
import com.garbero.android.util.Log;
import com.garbero.android.util.Screenshots;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The working unit of Garbero. Each included Garbero library creates its own
 * client. Each client manages at least one concurrent session, when multiple
 * sessions exist, the session which is capturing current data is called the
 * active session - this is most likely the last session started, but if the app
 * restores from an offline cache, or some other application's initialization
 * occurs in parallel, there may be more than one session started by an Garbero
 * client.
 * 
 * <p>
 * This class receives incoming data from Garbero entry points and routes it to
 * the currently active session.
 * 
 */
public class Client {
	private static final String TAG = "GarberoClient";
	private Context context;
	private ResourceManager resourceManager;

	private AppInfo appInfo;
	private final List<Session> sessions = new ArrayList<Session>();
	private Session activeSession;
	private Notifier notifier;
	private LoginHandler loginHandler;
	private Watcher conditionWatcher;
	private Cleaner sessionCleaner;
	private boolean shouldLogin = true;
	private boolean emulator = false;

	public Context getContext() {
		return context;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public Notifier getNotifier() {
		return notifier;
	}

	public LoginHandler getLoginHandler() {
		return loginHandler;
	}

	public Watcher getWatcher() {
		return conditionWatcher;
	}

	public Cleaner getCleaner() {
		return sessionCleaner;
	}

	public boolean isOnEmulator() {
		return emulator;
	}


	/**
	 * Returns the collection of sessions associated with this client.
	 *
	 * @return A collection of active sessions for this client. Including
	 * initializing sessions, or sessions that have finished but have
	 * not yet been saved.
	 */
	public Collection<Session> getSessions() {
		return sessions;
	}


	/**
	 * Gets the client's active Session.
	 *
	 * @return The client's active Session. May be null if there is not an active
	 * Session or if the initialization of the first Session for this
	 * Client has not yet completed.
	 */
	public Session getActiveSession() {
		return activeSession;
	}


	/**
	 * Creates a new client. The client is born in "initializing" state - only
	 * the present session has been created, which is ready to perform login.
	 * After application information is made available, {@link #scheduleLogin},
	 * or possibly {@link #cancelLogin()}, {@link #login} should be called to
	 * proceed.
	 *
	 * @param context The Android context for this client (expected values are
	 *                application or activity). May not be null.
	 */
	public Client(Context context) {
		// Watcher and Cleaner receive this client before construction ends, and the Cleaner thread
		// starts at once. The initial session is created last, so activeSession is non-null when
		// the constructor returns.
		this.context = context;
		this.resourceManager = new ResourceManager(context);
		this.resourceManager.loadValues("ui");
		emulator = Device.isEmulator(context);
		loginHandler = new LoginHandler(context);
		conditionWatcher = new Watcher(this);
		sessionCleaner = new Cleaner(this);

		// create the initial session
		Session session = new Session(this);
		sessions.add(session);
		activeSession = session;
	}

	/**
	 * appInfo is replaced on every call. The notifier is built only once and keeps the first
	 * appInfo it was given.
	 */
	private void saveAppInfo(String apiKey, Version appVersion) {
		String appName = com.garbero.android.util.System.getApplicationName(context, context.getPackageName());
		appInfo = new AppInfo(appName, appVersion, apiKey);
		if (notifier == null) {
			notifier = new Notifier(this, context, appInfo);
		}
	}


	/**
	 * Schedules a login to Garbero with credentials obtained from the Android
	 * application properties, after a time interval specified for blocking
	 * login to be prevented. Until the login attempt finishes, the client is
	 * considered to be in "initializing" state.
	 *
	 * @param apiKey     The Garbero API key associated with the Android
	 *                   application
	 * @param appVersion Application version (obtained from the application
	 *                   manifest)
	 * @param delay      Number of seconds before the login should be performed.
	 */
	public void scheduleLogin(final String apiKey, final Version appVersion, final long delay) {
		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalArgumentException("API key must not be empty");
		}

		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		saveAppInfo(apiKey, appVersion);

		// Falls back to the anonymous address when no email has been cached yet.
		String email = uncacheValue(Constants.PREF_EMAIL, Constants.ANONYMOUS_EMAIL);
		final String userName = Common.getNameFromEmail(email);
		if (Constants.Config.ALLOW_FEEDBACK) {
			notifier.addStatusBarNotification();
			String text = resourceManager.getString("notification_text_prelogin", userName, delay);
			notifier.setText(text);
		}

		// Captured now, so the login records when it was requested rather than when the countdown
		// ended.
		final double timestamp = Common.getCurrentTimestamp();

		// new Handler() binds to the calling thread's Looper, so this method must be called from a
		// thread that has one.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			// Each tick decrements before testing. With delay 6 the text shows 5, 4, 3, 2, 1, and
			// login runs on the sixth tick, about 6 seconds in. With a delay of 1 or less, login
			// runs after the first second.
			private long secsRemaining = delay;

			public void run() {
				// Checked on every tick, so cancelLogin() stops the countdown at the next second.
				if (!shouldLogin) {
					notifier.setText(resourceManager.getString("notification_text_login"));
					return;
				}

				if (--secsRemaining > 0) {
					String notificationText = resourceManager.getString("notification_text_prelogin", userName, secsRemaining);
					notifier.setText(notificationText);
					handler.postDelayed(this, 1000);
				} else {
					login(timestamp, apiKey, appVersion);
				}
			}
		}, 1000);

		if (Constants.Config.ALLOW_FEEDBACK) {
			String toastText = resourceManager.getString("toast_impending_login", userName, delay);
			Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * Cancels a login previously scheduled using the scheduleLogin() method. If
	 * no login has been performed and not scheduled, this call still prevents
	 * logging-in. This method can only be called from the "initializing" state,
	 * that is - after sheduleLogin was called and before it completes.
	 *
	 * @throws IllegalStateException If the client is in "monitoring" state.
	 */
	public void cancelLogin() {
		// A missing active session counts as still initializing, so cancelling is allowed then.
		if (activeSession != null && activeSession.isInitialized()) {
			throw new IllegalStateException("Login already performed");
		}

		shouldLogin = false;
	}


	/**
	 * Logs in to Garbero immediately with credentials obtained from the
	 * Android application properties.
	 *
	 * @param apiKey     The Garbero API key associated with the Android
	 *                   application
	 * @param appVersion Application version (obtained from the application
	 *                   manifest)
	 */
	public void login(String apiKey, Version appVersion) {
		saveAppInfo(apiKey, appVersion);
		if (Constants.Config.ALLOW_FEEDBACK) {
			notifier.addStatusBarNotification();
			String text = resourceManager.getString("notification_text_login");
			notifier.setText(text);
		}
		login(Common.getCurrentTimestamp(), apiKey, appVersion);
	}


	/**
	 * Logs in to Garbero with credentials obtained from the Android
	 * application properties.
	 *
	 * @param timestamp  Time of login request.
	 * @param apiKey     The Garbero API key associated with the Android
	 *                   application
	 * @param appVersion Application version (obtained from the application
	 *                   manifest)
	 */
	void login(double timestamp, String apiKey, Version appVersion) {
		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalArgumentException("API key must not be empty");
		}

		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		// Repeated so appInfo and the notifier exist when this overload is reached from the
		// delayed countdown.
		saveAppInfo(apiKey, appVersion);

		// Anonymous mode ignores cached credentials and sends an empty password.
		if (Constants.Config.ANONYMOUS_MODE) {
			notifier.setText(resourceManager.getString("notification_text_login"));
			loginHandler.login(activeSession, Constants.ANONYMOUS_EMAIL, "",
					apiKey, appVersion);
		} else {
			String cachedEmail = uncacheValue(Constants.PREF_EMAIL, Constants.ANONYMOUS_EMAIL);
			String cachedPassword = uncacheValue(Constants.PREF_PASSWORD, Constants.DEFAULT_PASSWORD);
			notifier.setText(resourceManager.getString("notification_text_login"));
			loginHandler.login(activeSession, cachedEmail, cachedPassword, apiKey, appVersion);
		}
	}


	/**
	 * Called by a Session to perform additional initialization for an active
	 * session after login completes. The active session is promoted to
	 * "monitoring" state and is now accepting new information events. If the
	 * session is offline, no messages are sent to the server.
	 */
	void finalizeLogin() {
		// When the session cannot log, nothing happens here: no filters are hooked and nothing is
		// uploaded or cleaned.
		if (activeSession != null && activeSession.canLog()) {
			notifier.setAction(notifier.getReportProblemAction());
			notifier.setText(resourceManager.getString("notification_text_report"));

			if (conditionWatcher != null) {
				if (activeSession.getConfiguration() != null && activeSession.getConfiguration().getConditionFilter() != null) {
					for (Configuration.Filter filter : activeSession.getConfiguration().getConditionFilter()) {
						conditionWatcher.hook(filter);
					}
				}
			}

			// Offline sessions skip uploading, but completed sessions are cleaned either way.
			if (!activeSession.isOffline()) {
				uploadStoredSessions();
			}

			cleanCompletedSessions();
		}
	}


	/**
	 * Checks for stored (offline) sessions and enqueues for upload all of them,
	 * except for the active session which may need to be stored again.
	 */
	public synchronized void uploadStoredSessions() {
		// Indexed by key so that stored sessions already in memory are switched online rather than
		// added a second time.
		Map<String, Session> ss = new HashMap<String, Session>();
		for (Session s : sessions) {
			ss.put(s.getSessionKey(), s);	
		}
		
		for (String key : Storage.listCurrentSessions(this)) {
			if (activeSession == null || !key.equals(activeSession.getSessionKey())) {
				if (!ss.containsKey(key)) {			
					sessions.add(new Session(this, key));
					Log.d(TAG, "Starting upload of offline session " + key);
				} else {
					final Session s = ss.get(key);
					// The switch runs on its own thread. This method and its lock are released
					// before the switch finishes.
					new Thread() {
						@Override
						public void run() {
							s.switchToOnlineMode();
						}
					}.start();
					Log.d(TAG, "Offline session " + key + " switched to online mode");
				}
			}
		}
	}


	/**
	 * Called asynchronously by the active session to finish operation of the
	 * whole garbero client. The active session is removed.
	 */
	synchronized void finish() {
		// Undoes the filter hooks made in finalizeLogin. Afterwards activeSession is null, and the
		// put methods throw IllegalStateException.
		Log.v(TAG, "Finishing work for garbero client");
		if (notifier.isUsed()) {
			notifier.removeStatusBarNotification();
		}

		if (activeSession != null && activeSession.getConfiguration() != null
				&& conditionWatcher != null
				&& activeSession.getConfiguration().getConditionFilter() != null) {
			for (Configuration.Filter filter : activeSession.getConfiguration()
					.getConditionFilter()) {
				conditionWatcher.unhook(filter);
			}
		}

		sessions.remove(activeSession);
		activeSession = null;
	}

	/**
	 * Checks for completed (offline) sessions and enqueues them for deletion,
	 * except for the active session which may still hold off-line data.
	 */
	void cleanCompletedSessions() {
		// The Cleaner itself still keeps any directory that holds "messages" files.
		for (String key : Storage.listCompletedSessions(this)) {
			if (activeSession == null || !key.equals(activeSession.getSessionKey())) {
				sessionCleaner.clean(key);
			}
		}
	}


	public void reportConditionChange(Tree data, Configuration.Filter filter) {
		if (activeSession != null && activeSession.isInitialized()) {
			// A null filter means the change is always recorded.
			if (filter == null || activeSession.getConfiguration().getConditionFilter().contains(filter)) {
				// Seconds with a millisecond fraction; for example, 1500 ms gives 1.5.
				double timestamp = ((double) (new Date().getTime())) / 1000;
				putCondition(timestamp, data);
			}
		}
	}

	public void onNetworkConnection() {
		Log.i(TAG, "garbero detected network connection.");
		if (activeSession != null && activeSession.isInitialized() && activeSession.isOffline()) {
			Log.d(TAG, "Active session switching to online mode");
			activeSession.switchToOnlineMode();
		}
		// Runs even without an initialized active session.
		uploadStoredSessions();
	}

	public void reportProblem(double timestamp, DebugInfo debugInfo) {
		// The screenshot is taken before the activity starts, so it shows the app's screen and not
		// the problem form.
		String screenshotPath = Screenshots.takeScreenshot(context);
		Intent i = ProblemActivity.compose(context, activeSession.isAnonymous(), screenshotPath);
		context.startActivity(i);
	}

	public void putIssue(double timestamp, String type, String message, DebugInfo debugInfo) {
		if (activeSession == null) {
			throw new IllegalStateException("No active session.");
		}

		Tree data = new Tree();
		data.setValue("type", type);
		data.setValue("message", message);


		if (debugInfo != null) {
			data.attachTree("debug_info", debugInfo.toTree());
		}

		// The issue is queued before a crash ends the session, so the crash report is part of it.
		activeSession.putMessage("ISSUE", timestamp, data, null);

		if (type.equals("CRASH")) {
			activeSession.scheduleEnd();
			notifier.removeStatusBarNotification();
		}
	}

	public void putLog(double timestamp, String type, String level, String message, String tag, DebugInfo debugInfo) {
		if (activeSession == null) {
			throw new IllegalStateException("No active session.");
		}

		Tree data = new Tree();
		data.setValue("type", type);
		data.setValue("level", level);
		data.setValue("message", message);
		data.setValue("tag", tag);


		if (debugInfo != null) {
			DebugInfo di = debugInfo;
			// Below WARNING only file, line and function are kept from the debug info.
			if (!Configuration.isLevelAtLeast(level, "WARNING"))
				di = new DebugInfo(di.getFile(), di.getLine(), di.getFunction());

			data.attachTree("debug_info", di.toTree());
		}

		activeSession.putMessage("LOG", timestamp, data, null);
	}

	public void putCondition(double timestamp, Tree data) {
		if (activeSession == null) {
			throw new IllegalStateException("No active session.");
		}

		if (data == null) {
			throw new IllegalArgumentException("Condition data cannot be null.");
		}

		activeSession.putMessage("CONDITION", timestamp, data, null);
	}

	/**
	 * Store a (key:value) pair in cache accessible by every session
	 *
	 * @param key   the key for the value
	 * @param value the value to store
	 */
	public void cacheValue(String key, String value) {
		SharedPreferences.Editor spe = context.getSharedPreferences(Constants.CACHE_FILE, Context.MODE_PRIVATE).edit();
		spe.putString(key, value);
		// commit() writes synchronously and blocks until the preferences are on disk.
		spe.commit();
	}


	/**
	 * Retrives a stored value from cache
	 *
	 * @param key	the key for the stored-value
	 * @param def	the value to use when the key is not found
	 * @return the stored value retrived
	 */
	public String uncacheValue(String key, String def) {
		SharedPreferences sp = context.getSharedPreferences(Constants.CACHE_FILE, Context.MODE_PRIVATE);
		// def is returned only when the key is absent. A value cached as "" comes back as "".
		return sp.getString(key, def);
	}

	public Version getClientVersion() {
		String verNum = null;
		String verName = null;

		// load manifest properties to get version
		try {
			Properties manifestProps = new Properties();
			// Loaded from the classpath root. A missing file leaves both values null and yields
			// version 0 with the generic name.
			InputStream is = getClass().getResourceAsStream("/manifest.properties");
			if (is != null) {
				try {
					manifestProps.load(is);
				} finally {
					is.close();
				}
				verNum = manifestProps.getProperty("implementation.version");
				verName = manifestProps.getProperty("implementation.title");
			}
		} catch (IOException e) {/* ignore errors */}

		// standard format is "garbero client library v1.0", if specific name is missing keep generic one
		verName = "garbero client library for Android" + (verName != null ? " v" + verName : "");

		// implementation.version must be an integer, such as "3", or parseInt throws
		// NumberFormatException.
		return new Version(verNum != null ? Integer.parseInt(verNum) : 0, verName);
	}
}
