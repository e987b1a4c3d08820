/*
 * Runs a login on a background thread and reports the outcome with toasts on the handler's thread.
 * login checks its arguments and stores them in fields, which run then reads on the new thread, so
 * login must come first. run sends the result back as its string form under "result" in a Bundle,
 * and handleMessage turns it back into the enum before handleLoginResult picks the toast and, for
 * some failures, ends the session.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbero.android.common.Version;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.util.Common;
import com.garbero.android.util.Log;

/**
 * This class represents login handler and UI feedback (messages on login result). 
 * 
 *
 */
public class LoginHandler extends Handler implements Runnable {

	public static final String TAG = LoginHandler.class.getSimpleName();
	
	private final Context context;
	private ResourceManager resourceManager;

	private Session session;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	
	/**
	 * Loads the "ui" values from which handleLoginResult later reads every toast string by key.
	 */
	public LoginHandler(Context context) {
		this.context 		= context;
		resourceManager		= new ResourceManager(context);
		resourceManager.loadValues("ui");
	}

	/**
	 * Perform an async login attempt.
	 * @param session	session to log into
	 * @param email		user's e-mail address
	 * @param password	user's password
	 * @param appKey	secret key of the app
	 * @param appVersion app version
	 */
	public void login(Session session, String email, String password, String appKey, Version appVersion) {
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
		
		// The fields are set before the thread starts because run takes no arguments and reads
		// them instead.
		this.session 		= session;
		this.email	 		= email;
		this.password		= password;
		this.appKey			= appKey;
		this.appVersion		= appVersion;
		
		new Thread(this).start();
	}
	
	public void run() {
		// session.login blocks on the background thread; the result reaches the handler's own
		// thread only through the sent message.
		Session.LoginResult res = session.login(email, password, Common.getCurrentTimestamp(), appKey, appVersion);
		Message msg = obtainMessage();

		Bundle b = new Bundle();
		b.putString("result", res.toString());
		msg.setData(b);

		sendMessage(msg);
	}
	
	final public void handleMessage(Message msg) {
		// valueOf reverses the toString used in run, so this relies on LoginResult's toString
		// giving the constant name.
		Session.LoginResult res = Session.LoginResult.valueOf(msg.getData().getString("result"));
		handleLoginResult(this.session, res);
	}
	
	/**
	 * With IGNORE_UPDATES set, a restricted result counts as OK and the update toast is
	 * suppressed. Restricted failures show a toast but keep the session, while other failures end
	 * it. Subclasses may override this to change the feedback.
	 */
	protected void handleLoginResult(Session session, Session.LoginResult res) {
		Bootstrap bs = session.getBootstrap();
		boolean update = (bs != null && bs.hasUpdate());
		
		// Force OK on restricted status!!!
		if (Constants.Config.IGNORE_UPDATES && res.isRestricted()) {
			res = Session.LoginResult.OK;
		}
		
		if (res.isOK()) {
			if (update && !Constants.Config.IGNORE_UPDATES) {
				Toast.makeText(context, resourceManager.getString("toast_update"), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (res.isRestricted()) {
				switch (res) {
				case CANT_LOG:
					Toast.makeText(context, resourceManager.getString("toast_cant_log"), Toast.LENGTH_LONG).show();
					break;
				case CANT_RUN:
					Toast.makeText(context, resourceManager.getString("toast_cant_run"), Toast.LENGTH_LONG).show();
					break;
				}
				
			} else {
				switch (res) {
				case WRONG_CREDENTIALS:
					Toast.makeText(context, resourceManager.getString("toast_wrong_credentials"), Toast.LENGTH_LONG).show();
					
					// Make sure to delete current credentials
					session.getClient().cacheValue("email",	"");
					session.getClient().cacheValue("password", 	"");
					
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
				}
				
				// Reached for every failure that is not restricted, including results with no
				// matching case, which end the session without a toast.
				session.scheduleEnd();
			}
		}

	}
	
}
