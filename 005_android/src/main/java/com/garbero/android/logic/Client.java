/*
 * Central client object that keeps a synchronized list of sessions, with one marked active, and
 * feeds issues, logs, conditions and crashes into that active session. The constructor builds the
 * first active session, the identify, login, condition-watching and cleanup helpers and the shake
 * listener. The notifier exists only after scheduleLogin or login has passed through saveAppInfo.
 * An identify request starts before login, and its response is handed to waiting threads through
 * an atomic reference and a one-shot latch. After login, finalizeLogin hooks condition filters,
 * adds sessions stored on disk and cleans completed ones, while finish interrupts the other
 * sessions' uploads and empties the list.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.messages.ConditionMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.LogMessage;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.Session;
import com.garbero.android.session.Storage;
import com.garbero.android.session.TestCycle;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.ProblemActivity;
import com.garbero.android.ui.TestCycleActivity;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Screenshots;
import com.garbero.android.util.Strings;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Client {

	/**
	 * Name of the file inside each stored session directory that holds the test cycle as an int
	 * followed by a modified-UTF-8 string.
	 */
	private static final String TEST_CYCLE = "testCycle";
	private static final String TAG = "GarberoClient";

	private Context context;
	private ResourceManager resourceManager;
	private AppInfo appInfo;
	/**
	 * Wrapped in Collections.synchronizedList, so single calls are thread-safe, but iteration must
	 * use a copy or hold the list's lock.
	 */
	private List<Session> sessions;
	private Session activeSession;
	/**
	 * Paired with overlayPathList by index: every screenshot added in reportProblem gets a null
	 * overlay at the same position, and clearScreenshots empties both together.
	 */
	private List<String> screenshotPathList = new ArrayList<String>();
	private List<String> overlayPathList = new ArrayList<String>();
	private ShakeDetector shakeDetector;
	private Notifier notifier;
	private IdentifyHandler identifyHandler;
	private LoginHandler loginHandler;
	private ConditionWatcher conditionWatcher;
	private SessionCleaner sessionCleaner;
	/**
	 * Read by the countdown in scheduleLogin on each tick; cancelLogin clears it, and no code in
	 * this class sets it back to true.
	 */
	private boolean shouldLogin = true;
	/**
	 * True only when the configuration asks for the check and the device is an emulator or a
	 * debugger is attached at construction time.
	 */
	private boolean emulatorOrDebug = false;

	private static final int PROBLEM_TIMEOUT = 10000;
	private static final int CRASH_TIMEOUT = 5000;

	public Context getContext() {
		return context;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public ShakeDetector getShakeDetector() {
		return shakeDetector;
	}

	public Notifier getNotifier() {
		return notifier;
	}

	public LoginHandler getLoginHandler() {
		return loginHandler;
	}

	public ConditionWatcher getConditionWatcher() {
		return conditionWatcher;
	}

	public SessionCleaner getSessionCleaner() {
		return sessionCleaner;
	}

	public boolean isOnEmulatorOrDebugged() {
		return emulatorOrDebug;
	}

	public Collection<Session> getSessions() {
		return sessions;
	}

	public Session getActiveSession() {
		return activeSession;
	}

	public Client(Context context) {
		this.context = context;
		// Loads the "ui" value set once; every notification and toast text below is looked up from
		// it.
		resourceManager = new ResourceManager(context, null);
		resourceManager.loadValues("ui");
		sessions = Collections.synchronizedList(new ArrayList<Session>());
		emulatorOrDebug = ClientConfig.get().checkForEmulator()
				&& (DeviceUtils.isEmulator(context) || Debug.isDebuggerConnected());
		identifyHandler = new IdentifyHandler(context);
		// Field initializers run before the constructor body regardless of where they appear, so
		// identifyFinishedListener and the latch it uses already exist here.
		identifyHandler.addOnIdentifyFinishedListener(identifyFinishedListener);
		loginHandler = new LoginHandler(context);
		conditionWatcher = new ConditionWatcher(this);
		sessionCleaner = new SessionCleaner(this);
		shakeDetector = new ShakeDetector(context);
		if (ClientConfig.get().allowsFeedback()) {
			// Registered only when feedback is allowed; resumeShakeDetector applies the same
			// check, so the shake listener is never added in no-feedback mode.
			shakeDetector.addOnDeviceShakenListener(deviceShakenListener);
		}

		// An active session exists from construction on, so the put methods work before any login
		// has happened.
		Session session = new Session(this);
		sessions.add(session);
		activeSession = session;
	}

	private void saveAppInfo(String apiKey, Version appVersion) {
		String appName = com.garbero.android.util.System.getApplicationName(context, context.getPackageName());
		appInfo = new AppInfo(appName, appVersion, apiKey);
		// The notifier is created once, with the first AppInfo; later calls replace appInfo but
		// keep the existing notifier.
		if (notifier == null) {
			notifier = new Notifier(this, context, appInfo);
		}
	}

	private boolean isFirstLogin() {
		// sentinel default: no e-mail has been cached yet
		String s = "0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail";
		// Returns true when no "email" entry has been cached, because only then does the lookup
		// hand back the default unchanged.
		return uncacheValue("email", s).equals(s);
	}

	/**
	 * Schedule login to Garbero service. The login will be scheduled in near future, during which the login can be
	 * canceled.
	 * 
	 * @param apiKey
	 *            API key of the application.
	 * @param appVersion
	 *            version of the application
	 * @param delay
	 *            time in seconds after which login will be executed
	 */
	public void scheduleLogin(String apiKey, Version appVersion, long delay) {
		// The same checks run again in the package-private login, so a bad key or version fails
		// here at once instead of at the end of the countdown.
		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalArgumentException("API key must not be empty");
		}
		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}
		saveAppInfo(apiKey, appVersion);

		// available before login completion
		identifyHandler.identify(apiKey);

		if (isFirstLogin()) {
			if (ClientConfig.get().allowsFeedback()) {
				String toastText = resourceManager.getString("toast_first_run");
				Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
			}
			// On the first run no countdown is scheduled; the identify listener decides between
			// the login screen and an anonymous login.
			return;
		}

		String email = uncacheValue("email", "anonymous@garbero.com");
		String userName = Strings.getNameFromEmail(email);
		if (ClientConfig.get().allowsFeedback()) {
			notifier.addStatusBarNotification();
			String text = resourceManager.getString("notification_text_prelogin", userName, delay);
			notifier.setText(text);
		}
		// Captured now and passed on to login, so the login timestamp is the scheduling moment,
		// not the end of the countdown.
		final double timestamp = Common.getCurrentTimestamp();
		// Created with no Looper argument, so it posts to the calling thread's Looper; the method
		// must be called on a thread that has one, such as the main thread.
		final Handler handler = new Handler();
		final long stepSeconds = 1;
		handler.postDelayed(new Runnable() {

			private long secsRemaining = delay;

			@Override
			public void run() {
				// When cancelled, the notification switches to the plain login text with no action
				// and the runnable is not posted again, so the countdown stops.
				if (!shouldLogin) {
					notifier.setText(resourceManager.getString("notification_text_login"));
					notifier.setAction(notifier.getNullAction());
				} else {
					// Tick trace for delay 3: after 1s it drops to 2 and shows 2, after 2s to 1
					// and shows 1, after 3s to 0 and logs in; with delay 0 or 1 the first tick
					// already logs in.
					secsRemaining--;
					if (secsRemaining > 0) {
						String notificationText = resourceManager.getString("notification_text_prelogin", userName,
								secsRemaining);
						notifier.setText(notificationText);
						handler.postDelayed(this, 1000 * stepSeconds);
					} else {
						login(timestamp, apiKey, appVersion);
					}
				}
			}
		}, stepSeconds * 1000);
	}

	/**
	 * Cancel login procedure cycle, after scheduleLogin
	 */
	public void cancelLogin() {
		// Only affects a countdown that is still running; it has no effect once login has been
		// called.
		shouldLogin = false;
	}

	/**
	 * Retrieves identify response. If it's not there in cache, waits for it to arrive
	 * 
	 * @return the identify response
	 */
	public IdentifyResponse retrieveIdentifyResponse() {
		// Fast path once the identify listener has stored a response; the latch is counted down
		// only once, so later calls never block.
		IdentifyResponse resp = identifyResponse.get();
		if (resp != null) {
			return resp;
		}

		LibLog.d(TAG, "Waiting for identify response to arrive...");
		// Blocks the calling thread until onIdentifyFinished counts the latch down, so it should
		// not be called on a thread that must stay responsive.
		Common.waitOnLatch(identifyRequestLatch);
		LibLog.d(TAG, "Identify response arrived");

		return identifyResponse.get();
	}

	private AtomicReference<IdentifyResponse> identifyResponse = new AtomicReference<IdentifyResponse>();

	private CountDownLatch identifyRequestLatch = new CountDownLatch(1);

	private IdentifyHandler.OnIdentifyFinishedListener identifyFinishedListener = new IdentifyHandler.OnIdentifyFinishedListener() {

		@Override
		public void onIdentifyFinished(IdentifyResponse response) {
			// The response is stored before the latch is released, so a thread woken by the latch
			// always finds it set.
			identifyResponse.set(response);
			identifyRequestLatch.countDown();
			// With a cached e-mail the countdown of scheduleLogin logs in; the login screen or the
			// anonymous login below is for the first run only.
			if (!isFirstLogin()) {
				return;
			}
			// Without anonymous mode the user is shown the login screen with empty credentials; in
			// anonymous mode login starts at once through the public login.
			if (!ClientConfig.get().isInAnonymousMode()) {
				addLoginNotification();
				displayLoginActivity();
			} else {
				login(appInfo.getApiKey(), appInfo.getVersion());
			}
		}

		private void displayLoginActivity() {
			String email = "";
			String password = "";
			Intent i = LoginActivity.compose(context, email, password, appInfo.getApiKey(), appInfo.getVersion());
			context.startActivity(i);
		}

		private void addLoginNotification() {
			notifier.addStatusBarNotification();
			notifier.setText(resourceManager.getString("notification_text_login"));
			notifier.setAction(notifier.getNullAction());
		}
	};

	/**
	 * Performs the actual login process.
	 * 
	 * @param apiKey
	 *            apikey of the application
	 * @param version
	 *            version of the application
	 */
	public void login(String apiKey, Version version) {
		// Besides storing the app info, this creates the notifier if needed, which the later
		// notifier calls depend on.
		saveAppInfo(apiKey, version);
		if (ClientConfig.get().allowsFeedback()) {
			notifier.addStatusBarNotification();
			String text = resourceManager.getString("notification_text_login");
			notifier.setText(text);
		}
		// The timestamp is taken at call time here, unlike scheduleLogin, which takes it before
		// its countdown.
		final double timestamp = Common.getCurrentTimestamp();
		login(timestamp, apiKey, version);
	}

	void login(double timestamp, String apiKey, Version appVersion) {
		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalArgumentException("API key must not be empty");
		}
		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}
		saveAppInfo(apiKey, appVersion);
		// Assumes the notifier exists; saveAppInfo just above creates it when it is still null.
		notifier.setText(resourceManager.getString("notification_text_login"));
		notifier.setAction(notifier.getNullAction());
		if (ClientConfig.get().isInAnonymousMode()) {
			loginHandler.login(activeSession, "anonymous@garbero.com", "", apiKey, appVersion);
		} else {
			// Credentials come from the private preferences cache; a missing password defaults to
			// an empty string.
			String cachedEmail = uncacheValue("email", "anonymous@garbero.com");
			String cachedPassword = uncacheValue("password", "");
			loginHandler.login(activeSession, cachedEmail, cachedPassword, apiKey, appVersion);
		}
	}

	/**
	 * Finalize login process.
	 */
	public void finalizeLogin() {
		// Nothing happens unless an active session exists and reports it can log, so a session
		// that cannot log gets no hooks, uploads or cleanup.
		if ((activeSession != null) && (activeSession.canLog())) {
			if (ClientConfig.get().getWithUtest()) {
				context.startActivity(TestCycleActivity.compose(context, "", "", "", appInfo.getVersion()));
			}
			// Each condition filter of the session's configuration is hooked into the watcher; a
			// missing configuration or filter list skips this step.
			if (conditionWatcher != null && activeSession.getConfiguration() != null
					&& activeSession.getConfiguration().getConditionFilter() != null) {
				for (Configuration.Filter filter : activeSession.getConfiguration().getConditionFilter()) {
					conditionWatcher.hook(filter);
				}
			}
			// Stored sessions are added only while online; onNetworkConnection repeats this once
			// the network returns.
			if (!activeSession.isOffline()) {
				uploadStoredSessions();
			}
			cleanCompletedSessions();
		}
	}

	public synchronized void uploadStoredSessions() {
		Map<String, Session> existingSessions = new HashMap<String, Session>();
		// Iterates a snapshot, because walking the synchronized list directly would need its lock.
		ArrayList<Session> sessionsCopy = new ArrayList<Session>(sessions);
		for (Session session : sessionsCopy) {
			existingSessions.put(session.getSessionKey(), session);
		}
		// Each stored key doubles as the session's directory path, and keys of sessions already in
		// the list are skipped through the map built above.
		for (String key : Storage.listCurrentSessions(this)) {
			if ((activeSession == null) || (!key.equals(activeSession.getSessionKey()))) {
				File sessionDir = new File(key);
				File sessionTestCycleFile = new File(sessionDir, TEST_CYCLE);
				// Stays null when the test-cycle file is missing or unreadable; the session is
				// still added, just without a test cycle.
				TestCycle testCycle = null;
				try {
					DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(
							sessionTestCycleFile)));
					try {
						testCycle = new TestCycle(stream.readInt(), stream.readUTF());
					} finally {
						// Closed in finally, so the stream is released even when readInt or
						// readUTF throws.
						stream.close();
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "file not found", e);
				} catch (IOException e) {
					Log.e(TAG, "failed to read file", e);
				}
				if (!existingSessions.containsKey(key)) {
					sessions.add(new Session(this, key, testCycle));
					LibLog.d(TAG, "Starting upload of offline session " + key);
				}
			}
		}
	}

	private synchronized void uploadCrashedSessions() {
		Map<String, Session> existingSessions = new HashMap<String, Session>();
		for (Session session : sessions) {
			existingSessions.put(session.getSessionKey(), session);
		}
		for (String key : Storage.listCrashedSessions(this)) {
			if ((activeSession == null) || (!key.equals(activeSession.getSessionKey()))) {
				File sessionDir = new File(key);
				File sessionTestCycleFile = new File(sessionDir, TEST_CYCLE);
				TestCycle testCycle = null;
				try {
					DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(
							sessionTestCycleFile)));
					try {
						testCycle = new TestCycle(stream.readInt(), stream.readUTF());
					} finally {
						stream.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!existingSessions.containsKey(key)) {
					Session s = new Session(this, key, testCycle);
					sessions.add(s);
					LibLog.d(TAG, "Starting upload of crashed session " + key);
				}
			}
		}
	}

	/**
	 * Waits until all crashed sessions have finished uploading.
	 */
	public void waitForCrashedSessions() {
		// Iterates a copy of the list so sessions added or removed meanwhile do not disturb the
		// loop; only sessions whose storage is flagged as crashed are waited for.
		for (Session s : new ArrayList<Session>(sessions)) {
			if (!s.getStorage().hasCrashed()) {
				continue;
			}
			while (true) {
				try {
					LibLog.v(TAG, "Waiting for crashed session " + s.getSessionKey() + " to upload...");
					// An interrupt does not end the wait: the join is retried until the upload
					// thread has finished.
					s.getUploadThread().join();
					LibLog.d(TAG, "Crashed session " + s.getSessionKey() + " uploaded successfully");
					break;
				} catch (InterruptedException e) {
					// retry the join
				}
			}
		}
	}

	/**
	 * Ends the active session and stops uploads of all other sessions.
	 */
	public synchronized void finish() {
		LibLog.v(TAG, "Finishing work for Garbero client");
		// Assumes the notifier exists, so finish must come after scheduleLogin or login.
		if (notifier.isUsed()) {
			notifier.removeStatusBarNotification();
		}
		if (activeSession != null && activeSession.getConfiguration() != null && conditionWatcher != null) {
			conditionWatcher.unhookAll();
		}
		// The active session is taken out of the list first, so the interrupt loop below reaches
		// only the other sessions' upload threads.
		sessions.remove(activeSession);
		activeSession = null;
		for (Session s : new ArrayList<Session>(sessions)) {
			s.getUploadThread().interrupt();
		}
		sessions.clear();
		LibLog.d(TAG, "Finished work for Garbero client");
	}

	void cleanCompletedSessions() {
		for (String key : Storage.listCompletedSessions(this)) {
			// Every completed session except the active one is passed to the cleaner.
			if ((activeSession == null) || (!key.equals(activeSession.getSessionKey()))) {
				sessionCleaner.clean(key);
			}
		}
	}

	public void reportConditionChange(Tree data, Configuration.Filter filter) {
		if ((activeSession != null) && (activeSession.isInitialized())
				&& (filter == null || activeSession.getConfiguration().getConditionFilter().contains(filter))) {
			final double timestamp = Common.getCurrentTimestamp();
			putCondition(timestamp, data);
		}
	}

	public void onNetworkConnection() {
		LibLog.i(TAG, "garbero detected network connection.");

		if ((activeSession != null) && (activeSession.isInitialized()) && (activeSession.isOffline())) {
			LibLog.d(TAG, "Active session switching to online mode");
			activeSession.switchToOnlineMode();

			// A session that turns out unable to log after going online has its status bar
			// notification removed.
			if (!activeSession.canLog()) {
				LibLog.v(TAG, "Active session found out to be unable to log");
				notifier.removeStatusBarNotification();
			}
		}

		// Runs even with no active session or when it was already online, so stored sessions get
		// added on every connection event.
		uploadStoredSessions();
	}

	/**
	 * Takes a screenshot and opens the screen for reporting a problem.
	 */
	public void reportProblem(final double timestamp, final DebugInfo debugInfo) {
		
		if (ClientConfig.get().isInAnonymousMode()) {
			Log.w("Garbero", "reportProblem used in silent mode and was ignored");
			return;
		}
		
		// pauseShakeDetector returns false when the listener was not registered, which here means
		// a problem report is already in progress, so a second screenshot is not taken.
		if (!pauseShakeDetector()) {
			return; // shake listener already removed, a problem report is in progress
		}

		Screenshots.takeScreenshot(context, new ScreenShotCallback() {

			@Override
			public void screenShotTaken(String screenShotPath) {

				// The path and a null overlay are added together, keeping both lists the same
				// length for the problem screen.
				getScreenshotPathList().add(screenShotPath);
				getOverlayPathList().add(null);

				Intent i = ProblemActivity.compose(context, activeSession.isAnonymous());
				i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(i);
			}
		});

	}

	/**
	 * Puts process crash to log.
	 * 
	 * @param ex
	 *            Crash exception.
	 */
	public void reportCrash(final Throwable ex, final String message) {
		// Checked before the notifier call, so a null exception changes no state.
		if (ex == null) {
			throw new IllegalArgumentException("Exception object must not be null");
		}
		if (notifier != null) {
			notifier.removeStatusBarNotification();
		}
		if (activeSession != null) {
			if (activeSession.isInitialized()) {
				Log.i(TAG, "Reporting crash to Garbero.");
				// An AssertionError is filed as type "ASSERT" and any other throwable as "CRASH",
				// both with debug info built from the throwable.
				final boolean isAssert = ex instanceof AssertionError;
				final String crashType = isAssert ? "ASSERT" : "CRASH";
				final IssueMessage crash = new IssueMessage(crashType);
				crash.setMessage(message);
				crash.setDebugInfo(DebugInfo.fromThrowable(ex));

				Screenshots.takeScreenshot(context, new ScreenShotCallback() {

					@Override
					public void screenShotTaken(String screenShotPath) {
						// The screenshot may fail and give a null path; the crash is then saved
						// without an attachment.
						if (screenShotPath != null) {
							crash.addAttachment("screenshot", new File(screenShotPath));
						}
						// The crash flag is set on the storage before the message is stored, and
						// the session is ended at once only when online; offline it is only
						// scheduled to end.
						activeSession.getStorage().setCrashFlag(true);
						activeSession.putMessage(crash);
						activeSession.scheduleEnd();
						if (!activeSession.isOffline()) {
							activeSession.end();
						}
					}
				});

			} else {
				// An uninitialized session gets no crash message and is only ended, at once when
				// online.
				activeSession.scheduleEnd();
				if (!activeSession.isOffline())
					activeSession.end();
			}
		}
	}

	private ShakeDetector.OnDeviceShakenListener deviceShakenListener = new ShakeDetector.OnDeviceShakenListener() {

		@Override
		public void onDeviceShaken(float speed) {
			// The shake speed is not used; any shake opens the problem report when the active
			// session can log.
			if (ClientConfig.get().isInAnonymousMode()) {
				Log.w("Garbero", "onDeviceShaken used in silent mode and was ignored");
				return;
			}
			
			if ((activeSession != null) && (activeSession.canLog())) {
				LibLog.v(TAG, "Device shake detected -- opening window for reporting problems");
				final double timestamp = Common.getCurrentTimestamp();
				reportProblem(timestamp, null);
			}
		}
	};

	/**
	 * Plain text holder with an empty default, read and written only through setDescription and
	 * getDescription.
	 */
	private String description = "";

	/**
	 * Puts issue or feedback message to log.
	 * 
	 * @param timestamp
	 *            Timestamp of moment when issue occurred
	 * @param issueType
	 *            Type of issue
	 * @param message
	 *            Message entered by user. Might be empty.
	 * @param debugInfo
	 *            Debug information. Might be null.
	 */
	public void putIssue(final double timestamp, final String issueType, final String message, final DebugInfo debugInfo) {
		if (activeSession == null) {
			throw new IllegalStateException("No active session.");
		}
		IssueMessage issueMessage = new IssueMessage(issueType);
		issueMessage.setTimestamp(timestamp);
		issueMessage.setMessage(message);
		issueMessage.setDebugInfo(debugInfo);
		activeSession.putMessage(issueMessage);

		// Only the exact type "CRASH" schedules the session's end and removes the notification;
		// other types are just stored.
		if (issueType.equals("CRASH")) {
			activeSession.scheduleEnd();
			notifier.removeStatusBarNotification();
		}
	}

	/**
	 * Puts log message to storage.
	 * 
	 * @param timestamp
	 *            Timestamp of moment when issue occurred
	 * @param logType
	 *            Log type -- log source or debugging
	 * @param logLevel
	 *            Log level
	 * @param logMessage
	 *            Text of the log message
	 * @param logTag
	 *            Tag of the log message
	 * @param debugInfo
	 *            Debug information. Might be null.
	 */
	public void putLog(final double timestamp, final String logType, final String logLevel, final String logMessage,
			final String logTag, final DebugInfo debugInfo) {
		if (activeSession == null) {
			throw new IllegalStateException("No active session.");
		}
		LogMessage logMsg = new LogMessage(logType);
		logMsg.setTimestamp(timestamp);
		logMsg.setLevel(logLevel);
		logMsg.setMessage(logMessage);
		logMsg.setTag(logTag);
		if (debugInfo != null) {
			DebugInfo di = debugInfo;
			// At "WARNING" or above the debug info is kept in full, while lower levels get the
			// reduced copy.
			if (!Configuration.isLevelAtLeast(logLevel, "WARNING")) {
				// keep only file, line and function
				di = new DebugInfo(di.getFile(), di.getLine(), di.getFunction());
			}
			logMsg.setDebugInfo(di);
		}
		activeSession.putMessage(logMsg);
	}

	/**
	 * Puts condition to log.
	 * 
	 * @param timestamp
	 *            Timestamp of moment when issue occurred
	 * @param data
	 *            Condition data
	 */
	public void putCondition(final double timestamp, final Tree data) {
		if (activeSession == null) {
			throw new IllegalStateException("No active session.");
		}
		// A null tree is rejected here before any message is created, so nothing partial reaches
		// the session.
		if (data == null) {
			throw new IllegalArgumentException("Condition data cannot be null.");
		}
		ConditionMessage conditionMessage = new ConditionMessage(data);
		conditionMessage.setTimestamp(timestamp);
		activeSession.putMessage(conditionMessage);
	}

	/**
	 * Stores value in cache.
	 * 
	 * @param name
	 *            Key of the value.
	 * @param value
	 *            The value itself.
	 */
	public void cacheValue(final String name, final String value) {
		// Uses the same private "garbero" preferences file as uncacheValue and deleteCachedValue;
		// commit writes synchronously and its result is ignored.
		final SharedPreferences preferences = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Load cached value.
	 * 
	 * @param key
	 *            Key of the value.
	 * @param defaultValue
	 *            Default return value.
	 * @return The cached value, defaultValue if not found.
	 */
	public String uncacheValue(String key, final String defaultValue) {
		final SharedPreferences preferences = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		// The default comes back for any key never cached, which isFirstLogin uses to detect the
		// first run.
		return preferences.getString(key, defaultValue);
	}

	/**
	 * Delete cached value.
	 * 
	 * @param key
	 *            Key of value to be deleted.
	 */
	public void deleteCachedValue(final String key) {
		SharedPreferences preferences = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Retrieve current API version
	 * 
	 * @return Version of API
	 */
	public Version getClientVersion() {
		// Fixed values returned on every call; they do not depend on the application's own
		// version.
		int verCode = 1701;
		String verName = "Garbero client library for Android " + " v1.7.1";
		return new Version(verCode, verName);
	}

	public void clearScreenshots() {
		// Both lists are cleared together so their index pairing stays intact.
		getScreenshotPathList().clear();
		getOverlayPathList().clear();
	}

	public List<String> getOverlayPathList() {
		return overlayPathList;
	}

	/**
	 * Replacing either list alone breaks the pairing with the other, so both setters should be
	 * used together.
	 */
	public void setOverlayPathList(List<String> overlayPathList) {
		this.overlayPathList = overlayPathList;
	}

	public List<String> getScreenshotPathList() {
		return screenshotPathList;
	}

	public void setScreenshotPathList(List<String> screenshotPathList) {
		this.screenshotPathList = screenshotPathList;
	}

	public void resumeShakeDetector() {
		// Locks on the ShakeDetector class so adding and removing the listener cannot interleave
		// between threads.
		synchronized (ShakeDetector.class) {
			if (ClientConfig.get().allowsFeedback()) {
				shakeDetector.addOnDeviceShakenListener(deviceShakenListener);
			}
		}
	}

	public boolean pauseShakeDetector() {
		synchronized (ShakeDetector.class) {
			// Returns whether the listener was registered; reportProblem treats false as a report
			// already in progress.
			return shakeDetector.removeOnDeviceShakenListener(deviceShakenListener);
		}
	}

	public void setDescription(String string) {
		description = string;
	}

	public String getDescription() {
		return description;
	}
}
