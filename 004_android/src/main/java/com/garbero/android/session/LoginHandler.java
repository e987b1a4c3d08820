/*
 * Runs a login for a Session on a background thread and handles the outcome on the thread whose
 * Looper this Handler was created on, because the no-argument Handler constructor binds to the
 * current thread. login stores its arguments in fields and starts a thread that calls run. run
 * posts the LoginResult name back to handleMessage. From there, failures show toasts and may end
 * the session, other results adjust update notifications, and the outcome is then passed to the
 * registered listeners.
 */
package com.garbero.android.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginHandler extends Handler implements Runnable {

	private final static String TAG = LoginHandler.class.getSimpleName();

	public static interface OnLoginFinishedListener {
		public void onLoginFinished(LoginResult result);
	}

	private Session session;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	/**
	 * When true, a wrong-credentials result shows no toast and keeps the client and session alive
	 * so the user can try again; it is read only in handleLoginFailure.
	 */
	private boolean interactiveLogin = false;
	/**
	 * Listeners are held weakly so registering does not keep them alive; entries whose referent
	 * has been collected are dropped during dispatch.
	 */
	private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners;

	private final Context context;
	private ResourceManager resourceManager;

	public boolean isInteractive() {
		return interactiveLogin;
	}

	public void setInteractive(boolean interactive) {
		interactiveLogin = interactive;
	}

	public LoginHandler(Context context) {
		super();
		loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();
		this.context = context;
		resourceManager = new ResourceManager(context);
		resourceManager.loadValues("ui");
	}

	public void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
	}

	public boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		return Common.removeFromReferencesList(loginFinishedListeners, lfl);
	}

	/**
	 * Checks the session, app key and app version, but not email or password, then saves all of
	 * them to fields that run reads on the new thread; the result arrives later via handleMessage.
	 */
	public void login(Session s, String email, String password, String appKey, Version appVersion) {
		if (s == null) {
			throw new IllegalArgumentException("Session must not be null");
		}
		if (appKey == null || appKey.length() == 0) {
			throw new IllegalArgumentException("App key must not be empty");
		}
		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}
		LibLog.v(TAG, "Logging in as " + email);

		session = s;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;

		Thread th = new Thread(this);
		th.setName("GarberoLogin");
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * This method executes in background thread
	 */
	@Override
	public void run() {
		LoginResult res = session.login(email, password, Common.getCurrentTimestamp(), appKey, appVersion);
		Message msg = obtainMessage();
		Bundle b = new Bundle();
		// The enum is carried as its name so it fits in a Bundle; handleMessage turns it back with
		// valueOf.
		b.putString("result", res.toString());
		msg.setData(b);
		sendMessage(msg);
	}

	@Override
	public final void handleMessage(Message msg) {
		String resultString = msg.getData().getString("result");
		LoginResult res = LoginResult.valueOf(resultString);
		handleLoginResult(res);
	}

	/**
	 * OK, OFFLINE, CANT_LOG and CANT_RUN are not failures and take the success path; listeners are
	 * told only after either path has run.
	 */
	private void handleLoginResult(LoginResult loginResult) {
		if (loginResult.isFailure()) {
			handleLoginFailure(loginResult);
		} else {
			handleLoginSuccess(loginResult);
		}
		dispatchLoginFinished(loginResult);
	}

	private void dispatchLoginFinished(LoginResult loginResult) {
		// Iterates over a copy so that removing cleared references from the real list, or a
		// listener changing the list inside its callback, does not break the iteration.
		Iterator<WeakReference<OnLoginFinishedListener>> it = new ArrayList<WeakReference<OnLoginFinishedListener>>(loginFinishedListeners).iterator();
		while (it.hasNext()) {
			WeakReference<OnLoginFinishedListener> ref = it.next();
			OnLoginFinishedListener lfl = ref.get();
			if (lfl != null) {
				lfl.onLoginFinished(loginResult);
			} else {
				loginFinishedListeners.remove(ref);
			}
		}
	}

	private void handleLoginFailure(LoginResult loginResult) {
		switch (loginResult) {
			// Stored email and password are deleted for this result in either mode, so a later
			// login cannot reuse them.
			case WRONG_CREDENTIALS:
				if (!interactiveLogin) {
					Toast.makeText(context, resourceManager.getString("toast_wrong_credentials"), Toast.LENGTH_LONG).show();
				}
				forgetStoredCredentials();
				break;
			case WRONG_APPLICATION:
				Toast.makeText(context, resourceManager.getString("toast_wrong_application"), Toast.LENGTH_LONG).show();
				break;
			case TOO_MANY_DEVICES:
				Toast.makeText(context, resourceManager.getString("toast_too_many_devices"), Toast.LENGTH_LONG).show();
				break;
			case APPLICATION_INACTIVE:
				Toast.makeText(context, resourceManager.getString("toast_application_inactive"), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
		// Example: interactive mode with WRONG_CREDENTIALS gives true and the session survives; a
		// non-interactive WRONG_CREDENTIALS, or TOO_MANY_DEVICES in any mode, gives false, so the
		// client is finished and the session end is scheduled.
		boolean nextLoginAttemptAllowed = interactiveLogin && (loginResult == LoginResult.WRONG_CREDENTIALS);
		// In interactive mode the user may retry with new credentials,
		// so the client and session are kept alive
		if (!nextLoginAttemptAllowed) {
			session.getClient().finish();
			session.scheduleEnd();
		}
	}

	private void forgetStoredCredentials() {
		session.getClient().deleteCachedValue("email");
		session.getClient().deleteCachedValue("password");
	}

	private void handleLoginSuccess(LoginResult loginResult) {
		if (!ClientConfig.get().ignoresUpdates()) {
			handlePossibleUpdates(loginResult);
		}
	}

	private void handlePossibleUpdates(LoginResult loginResult) {
		Bootstrap bs = session.getBootstrap();
		// An update counts as known only if the bootstrap supplies a link, and as recommended when
		// there is an update but the app can still run.
		boolean cantRun = loginResult == LoginResult.CANT_RUN;
		boolean update = bs != null && bs.hasUpdate();
		boolean knownUpdate = update && bs.getUpdateLink() != null;
		boolean recommendedUpdate = update && !cantRun;

		adjustRegularNotification(loginResult);
		if (knownUpdate) {
			Version updateTarget = bs.getCurrentVersion();
			String updateUrl = bs.getUpdateLink();
			addUpdateNotification(updateTarget, updateUrl);
		}

		Version applicationVersion = Garbero.getClient().getAppInfo().getVersion();
		String toast = null;
		// Example: CANT_RUN with no bootstrap gives toast_unknown_mandatory_update; OK with an
		// update but a null link gives toast_unknown_recommended_update and no update
		// notification; OK with no update shows no toast.
		if (cantRun) {
			if (knownUpdate) {
				toast = "toast_mandatory_update";
			} else {
				toast = "toast_unknown_mandatory_update";
			}
		} else if (recommendedUpdate) {
			if (knownUpdate) {
				toast = "toast_recommended_update";
			} else {
				toast = "toast_unknown_recommended_update";
			}
		}
		if (toast != null) {
			// The toast text is filled in with the running application's version, not the update
			// target.
			String toastText = resourceManager.getString(toast, applicationVersion.toString());
			Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
		}
	}

	private void addUpdateNotification(Version updateTarget, String updateUrl) {
		Notifier notifier = Garbero.getClient().getNotifier();
		notifier.createUpdateNotification(updateTarget, updateUrl);
	}

	private void adjustRegularNotification(LoginResult loginResult) {
		Notifier notifier = Garbero.getClient().getNotifier();
		if (loginResult.isRestricted()) {
			notifier.removeStatusBarNotification();
		} else {
			notifier.setAction(notifier.getReportProblemAction());
			notifier.setText(resourceManager.getString("notification_text_report"));
		}
	}

}
