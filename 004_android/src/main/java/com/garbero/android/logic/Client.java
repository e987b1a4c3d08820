/*
 * Holds the state of one library instance: a synchronized list of sessions with one active
 * session, plus the app info, notifier, shake detector, condition watcher and session cleaner
 * built around them. scheduleLogin records the app info and starts an identify request. The
 * identify listener stores the response, opens the latch that retrieveIdentifyResponse blocks on,
 * and then either logs in directly or shows a login dialog. Once the active session can log,
 * finalizeLogin settles the test cycle, queues stored sessions for upload, cleans completed ones
 * and hooks condition filters. The put methods, reportProblem and reportCrash turn events into
 * messages on the active session, and cached values live in the "garbero" SharedPreferences file.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.R;
import com.garbero.android.common.AppInfo;
import com.garbero.android.common.ConditionFilters;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.messages.ConditionMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.LogMessage;
import com.garbero.android.messages.Report;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.Session;
import com.garbero.android.session.Storage;
import com.garbero.android.session.TestCycle;
import com.garbero.android.ui.LoginDialog;
import com.garbero.android.ui.ProblemActivity;
import com.garbero.android.ui.TestCycleDialog;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.InterprocessPreferences;
import com.garbero.android.util.LibLog;
import com.garbero.android.variant.Variant;
import com.garbero.android.variant.Version;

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
	 * Name of the file inside each stored session directory; it holds an int followed by a UTF
	 * string, read back as a TestCycle.
	 */
	private static final String TEST_CYCLE = "testCycle";
	private static final String TAG = "GarberoClient";
	private Context context;
	private Session activeSession;
	private AppInfo appInfo;
	private List<Session> sessions;
	private IdentifyHandler identifyHandler;
	private LoginHandler loginHandler;
	/**
	 * Cleared by cancelLogin and read only after the identify response has been stored, so
	 * cancelling never blocks retrieveIdentifyResponse.
	 */
	private boolean shouldLogin = true;
	private ShakeDetector shakeDetector;
	private Notifier notifier;
	private ConditionWatcher conditionWatcher;
	private SessionCleaner sessionCleaner;
	/**
	 * Computed once in the constructor; it stays false unless the configuration enables the
	 * emulator check.
	 */
	private boolean emulatorOrDebug = false;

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

	/**
	 * Every Client starts with exactly one fresh session, which becomes the active one; the shake
	 * listener is registered only when the configuration allows feedback.
	 */
	public Client(Context context) {
		this.context = context;
		// The synchronized wrapper guards single add, remove and clear calls; iterations elsewhere
		// copy the list or run inside synchronized methods.
		sessions = Collections.synchronizedList(new ArrayList<Session>());
		// true when running on an emulator or with a debugger attached
		// (only checked if the configuration asks for it)
		emulatorOrDebug = ClientConfig.get().checkForEmulator()
				&& (DeviceUtils.isEmulator(context) || Debug
						.isDebuggerConnected());
		identifyHandler = new IdentifyHandler(context);
		identifyHandler.addOnIdentifyFinishedListener(identifyFinishedListener);
		loginHandler = new LoginHandler(context);
		conditionWatcher = new ConditionWatcher(this);
		sessionCleaner = new SessionCleaner(this);
		shakeDetector = new ShakeDetector(context);
		if (ClientConfig.get().allowsFeedback()) {
			shakeDetector.addOnDeviceShakenListener(deviceShakenListener);
		}
		Session session = new Session(this);
		sessions.add(session);
		activeSession = session;
	}

	/**
	 * The AppInfo is rebuilt on every call, but the Notifier is created only on the first call, so
	 * it keeps the AppInfo passed at that time.
	 */
	private void saveAppInfo(String apiKey, Version appVersion) {
		String appName = com.garbero.android.util.System.getApplicationName(context,
				context.getPackageName());
		appInfo = new AppInfo(appName, appVersion, apiKey);
		if (notifier == null)
			notifier = new Notifier(this, context, appInfo);
	}

	/**
	 * Only validates, stores the app info and starts identify; the login itself is decided in
	 * identifyFinishedListener when the response arrives.
	 */
	public void scheduleLogin(String apiKey, Version appVersion, long delay) {
		if (apiKey == null || apiKey.length() == 0)
			throw new IllegalArgumentException("API key must not be empty");
		if (appVersion == null)
			throw new IllegalArgumentException("App version must be supplied");
		saveAppInfo(apiKey, appVersion);
		identifyHandler.identify(apiKey);
		if (ClientConfig.get().allowsFeedback()) {
			String toastText = getContext().getString(R.string.toast_first_run);
			Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Has an effect only if the identify response has not yet been handled; a login already
	 * started is not stopped.
	 */
	public void cancelLogin() {
		shouldLogin = false;
	}

	/**
	 * Returns at once if the response is already stored; otherwise blocks on the latch until
	 * onIdentifyFinished sets it.
	 */
	public IdentifyResponse retrieveIdentifyResponse() {
		IdentifyResponse resp = identifyResponse.get();
		if (resp != null)
			return resp;

		LibLog.d(TAG, "Waiting for identify response to arrive...");
		Common.waitOnLatch(identifyRequestLatch);
		LibLog.d(TAG, "Identify response arrived");
		return identifyResponse.get();
	}

	/**
	 * The listener sets this reference before counting down the latch, so a thread released from
	 * the wait always reads the stored response.
	 */
	private AtomicReference<IdentifyResponse> identifyResponse = new AtomicReference<IdentifyResponse>();
	// A latch opens when the response to identify request has been received
	private CountDownLatch identifyRequestLatch = new CountDownLatch(1);

	private IdentifyHandler.OnIdentifyFinishedListener identifyFinishedListener = new IdentifyHandler.OnIdentifyFinishedListener() {

		@Override
		public void onIdentifyFinished(IdentifyResponse response) {
			// The response is published and waiters are released before the shouldLogin check, so
			// cancelling still lets retrieveIdentifyResponse return.
			identifyResponse.set(response);
			identifyRequestLatch.countDown();

			if (!shouldLogin)
				return;

			// A quick login is possible only when the identify response carries a user list.
			boolean quickLogin = identifyResponse.get().getUsers() != null;

			// Anonymous mode, or a default user together with a user list, logs in at once. No
			// default user opens the dialog with an empty login. A default user without a user
			// list opens it prefilled with that user.
			if (ClientConfig.get().isInAnonymousMode()
					|| Garbero.getDefaultUser() != null && quickLogin) {
				login(appInfo.getApiKey(), appInfo.getVersion());
			} else if (ClientConfig.get().isInAnonymousMode()
					|| Garbero.getDefaultUser() == null) {
				addLoginNotification();
				displayLoginActivity("");
			} else {
				addLoginNotification();
				displayLoginActivity(Garbero.getDefaultUser());
			}
		}

		// The dialog opens over the current activity with an empty password field.
		private void displayLoginActivity(String login) {
			String email = login;
			String password = "";
			LoginDialog dialog = new LoginDialog(Garbero.getCurrentActivity(),
					email, password, appInfo.getApiKey(), appInfo.getVersion());
			dialog.show();
		}

		// Shows the login text in the status bar with the notifier's null action.
		private void addLoginNotification() {
			notifier.addStatusBarNotification();
			notifier.setText(getContext().getString(
					R.string.notification_text_login));
			notifier.setAction(notifier.getNullAction());
		}
	};

	/**
	 * Adds the status bar notification only when feedback is allowed, then delegates using the
	 * current timestamp.
	 */
	private void login(String apiKey, Version version) {
		saveAppInfo(apiKey, version);
		if (ClientConfig.get().allowsFeedback()) {
			notifier.addStatusBarNotification();
			String text = getContext().getString(
					R.string.notification_text_login);
			notifier.setText(text);
		}
		login(Common.getCurrentTimestamp(), apiKey, version);
	}

	/**
	 * Repeats the checks because it is also reachable without scheduleLogin; saveAppInfo runs
	 * first so the notifier exists before setText.
	 */
	private void login(double timestamp, String apiKey, Version appVersion) {
		if (apiKey == null || apiKey.length() == 0)
			throw new IllegalArgumentException("API key must not be empty");
		if (appVersion == null)
			throw new IllegalArgumentException("App version must be supplied");
		saveAppInfo(apiKey, appVersion);
		notifier.setText(getContext().getString(R.string.notification_text_login));
		notifier.setAction(notifier.getNullAction());
		// A default user logs in with an empty password. Otherwise the credentials cached in the
		// "garbero" preferences are used, with a fixed fallback email.
		if (Garbero.getDefaultUser() != null) {
			loginHandler.login(activeSession, Garbero.getDefaultUser(), "",
					apiKey, appVersion);
		} else {
			String cachedEmail = uncacheValue("email",
					"anonymous@garbero.com");
			String cachedPassword = uncacheValue("password", "");
			loginHandler.login(activeSession, cachedEmail, cachedPassword,
					apiKey, appVersion);
		}
	}

	/**
	 * Does nothing unless the active session exists and can log. With uTest, null cycles only
	 * warn, one cycle is auto-selected, and several open a chooser.
	 */
	public void finalizeLogin() {
		if (activeSession != null && activeSession.canLog()) {
			if (ClientConfig.get().getWithUtest()) {
				if (activeSession.getCycles() == null) {
					LibLog.w(TAG,
							getContext()
									.getString(
											R.string.toast_no_test_cycle_found));
					Garbero.dispatchLoginFinish(true);
				} else if (getActiveSession().getCycles().length == 1) {
					// auto-select test cycle - fire login event
					Garbero
							.getClient()
							.getActiveSession()
							.getStorage()
							.setTestCycle(
									getActiveSession().getCycles()[0]);
					// Writes the session info back through updateSessionInfo after the test cycle
					// has been set on storage.
					Garbero
							.getClient()
							.getActiveSession()
							.getStorage()
							.updateSessionInfo(
									Garbero.getClient().getActiveSession()
											.getStorage().getSessionInfo());
					LibLog.w(TAG,
							getContext().getString(
									R.string.toast_test_cycle_auto_selected));
					Garbero.dispatchLoginFinish(true);
				} else {
					// The dialog is built and shown on the UI thread; on this path no login-finish
					// event is dispatched here.
					Garbero.getCurrentActivity().runOnUiThread(
							new Runnable() {

								@Override
								public void run() {
									TestCycleDialog dialog = new TestCycleDialog(
											Garbero.getCurrentActivity(), "",
											"", "", appInfo.getVersion());
									dialog.show();
								}
							});
				}
			} else {
				Garbero.dispatchLoginFinish(true);
			}
			// An offline active session skips uploading stored sessions, but completed ones are
			// still cleaned.
			if (!activeSession.isOffline())
				uploadStoredSessions();
			cleanCompletedSessions();
			// Each condition filter of the session configuration is hooked into the watcher; any
			// null along the chain skips hooking.
			if (conditionWatcher != null
					&& activeSession.getConfiguration() != null
					&& activeSession.getConfiguration().getConditionFilter() != null)
				for (ConditionFilters.Filter filter : activeSession.getConfiguration()
						.getConditionFilter())
					conditionWatcher.hook(filter);

		}
	}

	/**
	 * Starts upload of stored sessions which are not yet known to this client,
	 * skipping the active session.
	 */
	synchronized public void uploadStoredSessions() {
		// Keys of sessions already tracked; copying the list first avoids iterating the shared
		// list while another thread changes it.
		Map<String, Session> knownSessions = new HashMap<String, Session>();
		for (Session s : new ArrayList<Session>(sessions))
			knownSessions.put(s.getSessionKey(), s);
		List<String> storedSessions = Storage.listCurrentSessions(this);

		for (String key : storedSessions) {

			// The active session's own directory is listed too and must not get a second Session.
			if (activeSession != null && key.equals(activeSession.getSessionKey()))
				continue;

			// The session key is used directly as the directory path.
			File sessionDir = new File(key);
			File sessionTestCycleFile = new File(sessionDir,
					Client.TEST_CYCLE);
			TestCycle sessionTestCycle = null;
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								sessionTestCycleFile)));
				// A missing or unreadable file leaves the test cycle null, and the session is
				// still added below.
				sessionTestCycle = new TestCycle(dis.readInt(),
						dis.readUTF());
			} catch (FileNotFoundException e) {
				LibLog.i(TAG, "testcycle file not found");
			} catch (IOException e) {
				LibLog.i(TAG, "failed to read testcycle file");
			} finally {
				if (dis != null)
					try {
						dis.close();
					} catch (IOException e) {
					}
			}
			// Only unknown keys get a new Session, so repeated calls, for example on each network
			// connection, add no duplicates.
			if (!knownSessions.containsKey(key)) {
				sessions.add(new Session(this, key, sessionTestCycle));
				LibLog.d(TAG, "Starting upload of offline session " + key);
			}
		}
	}

	/**
	 * Same steps as uploadStoredSessions, applied to the crashed-session list; here the shared
	 * list is iterated directly under this object's lock.
	 */
	synchronized private void uploadCrashedSessions() {
		Map<String, Session> knownSessions = new HashMap<String, Session>();
		for (Session s : sessions)
			knownSessions.put(s.getSessionKey(), s);
		List<String> crashedSessions = Storage.listCrashedSessions(this);

		for (String key : crashedSessions) {

			if (activeSession != null && key.equals(activeSession.getSessionKey()))
				continue;

			File sessionDir = new File(key);
			File sessionTestCycleFile = new File(sessionDir,
					Client.TEST_CYCLE);
			TestCycle sessionTestCycle = null;
			try {
				DataInputStream dis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								sessionTestCycleFile)));
				sessionTestCycle = new TestCycle(dis.readInt(),
						dis.readUTF());
				dis.close();
			} catch (FileNotFoundException e) {
				LibLog.i(TAG, "testcycle file not found");
			} catch (IOException e) {
				LibLog.i(TAG, "failed to open testcycle file");
			}
			if (!knownSessions.containsKey(key)) {
				Session s = new Session(this, key, sessionTestCycle);
				sessions.add(s);
				LibLog.d(TAG, "Starting upload of crashed session " + key);
			}
		}
	}

	/**
	 * Allows to block until all crashed sessions upload their data.
	 */
	public void waitForCrashedSessions() {
		// Joins the upload thread of each crashed session and retries after an interrupt, so it
		// returns only once all those threads have ended.
		for (Session s : new ArrayList<Session>(sessions))
			if (s.getStorage().hasCrashed())
				// We have a crashed session, so let's finish it...
				while (true) {
					try {
						LibLog.v(TAG, "Waiting for crashed session "
								+ s.getSessionKey() + " to upload...");

						s.getUploadThread().join();

						LibLog.d(TAG, "Crashed session " + s.getSessionKey()
								+ " uploaded successfully");
						break;
					} catch (InterruptedException e) {
					}
				}

	}

	/**
	 * After this the active session is null, so putIssue, putLog and putCondition throw
	 * IllegalStateException until a new session is set.
	 */
	synchronized public void finish() {
		LibLog.v(TAG, "Finishing work for Garbero client");

		if (notifier.isUsed())
			notifier.removeStatusBarNotification();

		if (activeSession != null && activeSession.getConfiguration() != null
				&& conditionWatcher != null)
			conditionWatcher.unhookAll();

		// The active session is removed before the loop, so its upload thread is not interrupted
		// here.
		sessions.remove(activeSession);
		activeSession = null;

		// Interrupting all threads still working
		for (Session s : sessions)
			s.getUploadThread().interrupt();
		// Clearing drops every remaining session, so a later uploadStoredSessions treats all
		// stored keys as unknown again.
		sessions.clear();
		LibLog.d(TAG, "Finished work for Garbero client");
	}

	
	/**
	 * Each completed session except the active one is handed to the cleaner.
	 */
	public void cleanCompletedSessions() {
		List<String> completedSessions = Storage.listCompletedSessions(this);
		for (String key : completedSessions) {
			if (activeSession != null && key.equals(activeSession.getSessionKey()))
				continue;
			sessionCleaner.clean(key);
		}
	}
	
	/**
	 * Allows to report condition change from ConditionWatcher. Passing null for
	 * Filter parameter will report any change of conditions.
	 */
	public void reportConditionChange(Tree data, ConditionFilters.Filter filter) {
		// Changes are dropped while there is no initialized session. A null filter always reports;
		// otherwise the filter must belong to the active configuration.
		if (activeSession == null || !activeSession.isInitialized())
			return;
		if (filter == null
				|| activeSession.getConfiguration().getConditionFilter()
						.contains(filter)) {
			double timestamp = Common.getCurrentTimestamp();
			putCondition(timestamp, data);
		}
	}

	/**
	 * An offline, initialized session is switched online first, and its notification is removed if
	 * it then cannot log; stored sessions are queued in every case.
	 */
	public void onNetworkConnection() {
		LibLog.i(TAG, "garbero detected network connection.");

		if (activeSession != null && activeSession.isInitialized()
				&& activeSession.isOffline()) {
			LibLog.d(TAG, "Active session switching to online mode");
			activeSession.switchToOnlineMode();
			if (!activeSession.canLog()) {
				LibLog.v(TAG, "Active session found out to be unable to log");
				notifier.removeStatusBarNotification();
			}
		}

		uploadStoredSessions();
	}

	/**
	 * In anonymous mode nothing happens; otherwise the rest of the flow runs in screenshotCallback
	 * once the screenshot is taken.
	 */
	public void reportProblem(double timestamp, DebugInfo di) {
		if (ClientConfig.get().isInAnonymousMode()) {
			Log.w("Garbero", "reportProblem used in silent mode and was ignored");
			return;
		}
		Garbero.getScreenshotHelper().takeScreenshot(screenshotCallback);
	}
	/**
	 * Each screenshot is appended with a null overlay so both lists stay index-aligned; the report
	 * is shared through interprocess preferences before ProblemActivity starts.
	 */
	ScreenShotCallback screenshotCallback = new ScreenShotCallback() {
		@Override
		public void screenShotTaken(String screenShotPath) {
			getScreenshotPathList().add(screenShotPath);
			getOverlayPathList().add(null);
			InterprocessPreferences sp;
			final Report r = new Report();
			r.screenshots = screenshotPathList;
			r.description = description;
			r.overlays = overlayPathList;
			sp = new InterprocessPreferences( Garbero.getCurrentActivity(),
					"garbero");
			sp.write(r);

			sp.addOnDataChangedListener(new InterprocessPreferences.OnDataChangedListener() {
				@Override
				public void dataChanged(Object value) {
					Log.e("GarberoClient", "data changed");
					// Screenshots, overlays and description are refreshed from every change, so
					// edits made elsewhere are reflected here before the report is ready.
					Report newReport = (Report) value;
					if (newReport == null) return;
					screenshotPathList = (ArrayList<String>) newReport.screenshots;
					overlayPathList = (ArrayList<String>) newReport.overlays;
					description = newReport.description;
					
					if (newReport.ready) {
						Log.e("GarberoClient", "report ready");
						IssueMessage ci = new IssueMessage("PROBLEM");
						ci.setMessage(newReport.description);
						// Attachments are added only for entries with a non-empty overlay.
						// Example: screenshots [a, b] with overlays [null, o] attach only b and o.
						for (int i = 0; i < newReport.screenshots.size(); i++) {
							String overlay = newReport.overlays.get(i);
							if (!TextUtils.isEmpty(overlay)) {
								File screenshot = new File(
										newReport.screenshots.get(i));
								ci.addAttachment("screenshot", screenshot);
								ci.addAttachment("overlay", new File(overlay));
								Log.e("GarberoClient", "attachment added");
							}
						}
						// The session is looked up again at submission time; if none is active,
						// the message is dropped and no report event is dispatched.
						Session activeSession = Garbero.getClient()
								.getActiveSession();
						if (activeSession != null) {
							activeSession.putMessage(ci);
							Garbero.dispatchProblemReport(newReport.description);
							Log.e("GarberoClient", "session dispatched");
						}
						// Removing the listener and resetting state means the next report starts
						// with empty lists and description.
						sp.removeOnDataChangedListener(this);
						clearScreenshots();
						description = "";
					}
				}
			});

			// The activity is started from this client's context with animation disabled.
			Intent i = ProblemActivity.compose(context, activeSession.isAnonymous());
			i.setFlags(i.getFlags()
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(i);

		}
	};

	/**
	 * A null throwable is rejected before any state changes; the notification is removed even when
	 * there is no session.
	 */
	public void reportCrash(Throwable ex, String message) {

		if (ex == null)
			throw new IllegalArgumentException("Exception object must not be null");

		if (notifier != null)
			notifier.removeStatusBarNotification();

		if (activeSession == null)
			return;

		if (activeSession.isInitialized()) {
			Log.i(TAG, "Reporting crash to Garbero.");
			// AssertionError is reported as ASSERT, any other throwable as CRASH.
			boolean isAssert = ex instanceof AssertionError;
			String crashType = isAssert ? "ASSERT" : "CRASH";
			final IssueMessage crash = new IssueMessage(crashType);
			crash.setMessage(message);
			crash.setDebugInfo(DebugInfo.fromThrowable(ex));

			Garbero.getScreenshotHelper().takeScreenshot(
					new ScreenShotCallback() {
						@Override
						public void screenShotTaken(String screenShotPath) {
							if (screenShotPath != null) {
								File screenshot = new File(screenShotPath);
								crash.addAttachment("screenshot", screenshot);
							}
							// The crash flag and message are stored before ending; an offline
							// session is only scheduled to end, an online one ends at once.
							activeSession.getStorage().setCrashFlag(true);
							activeSession.putMessage(crash);
							activeSession.scheduleEnd();
							if (!activeSession.isOffline())
								activeSession.end();
						}
					});

		} else {
			// An uninitialized session ends without a crash message.
			activeSession.scheduleEnd();
			if (!activeSession.isOffline())
				activeSession.end();
		}
	}

	private ShakeDetector.OnDeviceShakenListener deviceShakenListener = new ShakeDetector.OnDeviceShakenListener() {

		@Override
		public void onDeviceShaken(float shakeSpeed) {
			// Shakes are ignored in anonymous mode and when the active session cannot log.
			if (ClientConfig.get().isInAnonymousMode()) {
				Log.w("Garbero", "onDeviceShaken used in silent mode and was ignored");
				return;
			}
			if (activeSession != null && activeSession.canLog()) {
				LibLog.v(TAG,
						"Device shake detected -- opening window for reporting problems");
				double timestamp = Common.getCurrentTimestamp();
				reportProblem(timestamp, null);
			}
		}
	};
	/**
	 * Shared by the report callback and the description accessors; reset to empty after each
	 * submitted report.
	 */
	private String description="";

	/**
	 * A CRASH issue also schedules the session end and removes the status bar notification.
	 */
	public void putIssue(double timestamp, String issueType, String message,
			DebugInfo debugInfo) {
		if (activeSession == null)
			throw new IllegalStateException("No active session.");
		IssueMessage msg = new IssueMessage(issueType);

		msg.setTimestamp(timestamp);
		msg.setMessage(message);
		msg.setDebugInfo(debugInfo);

		activeSession.putMessage(msg);

		if (issueType.equals("CRASH")) {
			activeSession.scheduleEnd();
			notifier.removeStatusBarNotification();
		}
	}

	/**
	 * Throws when no session is active; a null debugInfo sends the message without any debug
	 * information.
	 */
	public void putLog(double timestamp, String source, String level, String message,
			String tag, DebugInfo debugInfo) {
		if (activeSession == null)
			throw new IllegalStateException("No active session.");
		LogMessage msg = new LogMessage(source);

		msg.setTimestamp(timestamp);
		msg.setLevel(level);
		msg.setMessage(message);
		msg.setTag(tag);

		// Full debug information only for warnings and above; lower levels
		// get only file, line and function
		if (debugInfo != null) {
			DebugInfo di = debugInfo;

			// Example: level "INFO" ranks below WARNING, so only file, line and function are kept.
			if (!ConditionFilters.isLevelAtLeast(level, "WARNING"))
				di = new DebugInfo(di.getFile(), di.getLine(), di.getFunction());

			msg.setDebugInfo(di);
		}

		activeSession.putMessage(msg);
	}

	/**
	 * Throws when there is no active session or the data is null; the message gets the given
	 * timestamp.
	 */
	public void putCondition(double timestamp, Tree data) {
		if (activeSession == null)
			throw new IllegalStateException("No active session.");
		if (data == null)
			throw new IllegalArgumentException(
					"Condition data cannot be null.");
		ConditionMessage msg = new ConditionMessage(data);

		msg.setTimestamp(timestamp);
		activeSession.putMessage(msg);
	}

	/**
	 * Stores a value for later use in SharedPreferences.
	 * 
	 * @param key
	 *            Key to use when storing the data.
	 * @param value
	 *            Value to be stored.
	 */
	public void cacheValue(String key, String value) {
		// Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the value is stored
		// before this returns. The same "garbero" file is read by uncacheValue and
		// deleteCachedValue.
		SharedPreferences.Editor spe = context.getSharedPreferences("garbero", 0).edit();
		spe.putString(key, value);
		spe.commit();
	}

	public String uncacheValue(String key, String def) {
		// Reads the same private "garbero" file; returns def when the key is absent.
		SharedPreferences sp = context.getSharedPreferences("garbero", 0);
		return sp.getString(key, def);
	}

	public void deleteCachedValue(String key) {
		// Removes the key from the "garbero" file and commits synchronously.
		SharedPreferences.Editor spe = context.getSharedPreferences("garbero", 0).edit();
		spe.remove(key);
		spe.commit();
	}

	public Version getClientVersion() {
		// Built from the build variant constants, not from the host app's version.
		return new Version(Variant.versionCode, Variant.versionName);
	}
	
	public void clearScreenshots() {
		// Clears both lists in place, so anyone holding these references sees them empty.
		getScreenshotPathList().clear();
		getOverlayPathList().clear();		
	}

	public List<String> getOverlayPathList() {
		return overlayPathList;
	}

	/**
	 * Replaces the list reference; the report callback also swaps in lists taken from the shared
	 * report.
	 */
	public void setOverlayPathList(ArrayList<String> overlayPathList) {
		this.overlayPathList = overlayPathList;
	}

	public List<String> getScreenshotPathList() {
		return screenshotPathList;
	}

	public void setScreenshotPathList(ArrayList<String> screenshotPathList) {
		this.screenshotPathList = screenshotPathList;
	}

	/**
	 * Parallel lists: index i of each describes the same screenshot, so both must always grow and
	 * shrink together.
	 */
	private ArrayList<String> screenshotPathList = new ArrayList<String>();
	private ArrayList<String> overlayPathList = new ArrayList<String>();

	/**
	 * Overwritten by the report callback whenever the shared report changes.
	 */
	public void setDescription(String string) {
		this.description = string;
	}
	
	public String getDescription(){
		return this.description;
	}

}
