/*
 * Runs a Session login on a new background thread and handles its result back on this Handler's
 * thread. login() stores the session and credentials in fields and starts the thread; run() sends
 * the result's enum name in a Bundle; handleMessage() restores the enum and hands it to
 * handleLoginResult, which shows toasts, changes the notification or ends the session. Every step
 * reads the same fields, so a second login() replaces what a pending attempt will use.
 */
package com.garbero.android.logic;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.ui.Notifier;
import com.garbero.android.util.Common;
import com.garbero.android.util.Log;

public class LoginHandler extends Handler implements Runnable {
	public static final String TAG = LoginHandler.class.getSimpleName();

	private final Context context;
	private ResourceManager resourceManager;

	private Session session;

	private String email;
	private String password;
	private String appKey;
	private Version appVersion;

	public LoginHandler(Context context) {
		this.context = context;
		this.resourceManager = new ResourceManager(context);
		this.resourceManager.loadValues("ui");
	}

	public void login(Session session, String email, String password,
			String appKey, Version appVersion) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null");
		}

		if (appKey == null || appKey.length() == 0) {
			throw new IllegalArgumentException("App key must not be empty");
		}

		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		Log.v(TAG, "Logging in as " + email);
		this.session = session;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;
		// The fields are assigned before start(), so the new thread sees them when run() reads
		// them.
		new Thread(this).start();
	}

	public void run() {
		Session.LoginResult res = session.login(email, password,
				Common.getCurrentTimestamp(), appKey, appVersion);
		// pass result to the handler (main) thread
		Message msg = obtainMessage();
		Bundle b = new Bundle();
		// The result goes across as its enum name; valueOf in handleMessage turns the same string
		// back into the constant.
		b.putString("result", res.toString());
		msg.setData(b);
		sendMessage(msg);
	}

	@Override
	public final void handleMessage(Message msg) {
		Session.LoginResult res = Session.LoginResult.valueOf(msg.getData()
				.getString("result"));
		handleLoginResult(session, res);
	}

	protected void handleLoginResult(Session session,
			Session.LoginResult res) {
		// if some error has occurred just inform the user
		// and return with error - we will proceed and schedule
		// end in the session

		Bootstrap bs = session.getBootstrap();
		// With no bootstrap, both update and link are false, so only the generic messages below
		// can be chosen.
		boolean update = bs != null ? bs.hasUpdate() : false;
		boolean link = bs != null ? bs.getUpdateLink() != null : false;

		// if we're not allowed to update, the login result will be OK
		// regardless of what happened with the update - this is a client-side
		// operation
		if (Constants.Config.IGNORE_UPDATES && res.isRestricted()) {
			// Restricted results count as OK here, and the OK branch also skips the update toast
			// while the flag is set.
			res = Session.LoginResult.OK;
		}

		if (res.isOK()) {
			if (update && !Constants.Config.IGNORE_UPDATES) {
				Toast.makeText(context, resourceManager.getString("toast_update"), Toast.LENGTH_SHORT).show();
			}
		} else if (res.isRestricted()) {
			Version currVersion = bs.getCurrentVersion();
			Notifier notifier = Garbero.getClient().getNotifier();

			if (update && link) {
				PendingIntent pi = notifier.getUpdateAction(bs.getUpdateLink());
				notifier.setAction(pi);
				String updateText = resourceManager.getString(
						"notification_text_update", currVersion.getNumber(), currVersion.getName());
				notifier.setText(updateText);
			} else {
				notifier.removeStatusBarNotification();
			}

			String toast = null;
			switch (res) {
			case CANT_LOG:
				toast = "toast_cant_log_update";
				break;
			case CANT_RUN:
				toast = "toast_cant_run_update";
				break;
			default:
				break;
			}
			if (toast != null) {
				if (update) {
					if (link) {
						// The message key is built by appending a digit: for CANT_LOG with an
						// update link the key is "toast_cant_log_update2", with an update but no
						// link it is "toast_cant_log_update1" filled with the version number and
						// name, and with no update it is "toast_cant_log_update0".
						toast = resourceManager.getString(toast + 2);
					} else {
						toast = resourceManager.getString(toast + 1, currVersion.getNumber(), currVersion.getName());
					}
				} else {
					toast = resourceManager.getString(toast + 0);
				}

				Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
			}
		} else {
			switch (res) {
				case WRONG_CREDENTIALS:
					Toast.makeText(context, resourceManager.getString("toast_wrong_credentials"), Toast.LENGTH_LONG).show();
					// Stored values are now empty strings, so uncacheValue returns "" instead of
					// its default for the next login.
					session.getClient().cacheValue(Constants.PREF_EMAIL, "");
					session.getClient().cacheValue(Constants.PREF_PASSWORD, "");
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
				default: break;
			}
			// Every result that is neither OK nor restricted ends the session, including ones that
			// showed no toast.
			session.scheduleEnd();
		}
	}
}
