/*
 * Manages the app's ongoing status bar notification and a separate one-off update notification.
 * addStatusBarNotification posts the ongoing one, registers receivers for its clear, tap and
 * problem broadcasts, and keeps its random id. setText, setAction, pause, resume and remove act on
 * that stored id and Notification, and mostly do nothing while none is posted. The receivers
 * accept only broadcasts that carry TOKEN and use the package name as category, and the
 * get...Action factories add both. A tap cancels the running login and opens the login screen with
 * cached credentials; dismissing the notification makes it reappear.
 */
package com.garbero.android.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Client;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.System;

import java.security.SecureRandom;
import java.util.Random;

public final class Notifier {
	private static final String TAG = Notifier.class.getSimpleName();
	private static final String CLEAR_ACTION = "com.garbero.android.NOTIFICATION_CLEARED";
	private static final String LOGIN_ACTION = "com.garbero.android.INTERRUPT_LOGIN";
	private static final String PROBLEM_ACTION = "com.garbero.android.PROBLEM_FROM_STATUSBAR";
	private static final String EXTRA_TOKEN = "com.garbero.android.NOTIFIER_TOKEN";
	/**
	 * One random value is made when the class loads. Broadcasts lacking this exact value are
	 * ignored by the receivers below.
	 */
	private static final String TOKEN = Long.toHexString(new SecureRandom().nextLong());

	private Client client;

	private Context context;

	/**
	 * -1 means no status bar notification is posted. addStatusBarNotification sets the id, and
	 * removeStatusBarNotification puts it back to -1.
	 */
	private int notificationId = -1;
	//not null only if notification was set
	private Notification notification;
	

	public boolean isUsed() {
		return notificationId > 0;
	}

	private NotificationManager notificationManager;
	AppInfo appInfo;
	ResourceManager resourceManager;

	public Notifier(Client client, Context context, AppInfo appInfo) {
		this.client = client;
		this.context = context;
		this.appInfo = appInfo;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Strings for both notifications are looked up by name in the "ui" values loaded here.
		resourceManager = new ResourceManager(context, null);
		resourceManager.loadValues("ui");
	}

	public android.app.Notification createUpdateNotification(Version target, String url) {
		// What happens when the notification item is clicked
		Intent updateAction = new Intent(Intent.ACTION_VIEW, Network.getUri(url));

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, updateAction, 0);

		String updateTitle = resourceManager.getString("notification_update_title", appInfo.getName());
		String updateText = resourceManager.getString("notification_update_text", 
				target.getNumber(), target.getName());
		
		// Construct instance of Notification
		Notification notification = createNotificationObject();
		
		notification.tickerText = resourceManager.getString("notification_update_ticker");
		// FLAG_AUTO_CANCEL removes the update notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, updateTitle, updateText, contentIntent);
		// The id is held in a local that hides the field. So the update notification leaves the
		// status bar state untouched, and this class keeps no handle to update or cancel it later.
		int notificationId = generateNotificationId();
		
		// Display the notification
		notificationManager.notify(notificationId, notification);

		return notification;
	}

	public void addStatusBarNotification() {
		// Only one status bar notification exists at a time; a second call while one is posted
		// does nothing.
		if (notificationId >= 0)
			return;

		LibLog.i(TAG, "Adding status bar notification");
		
		notification = createNotificationObject();
		// deleteIntent sends the clear broadcast when the user dismisses the notification, and
		// notificationClearedReceiver then re-posts it.
		notification.deleteIntent = getOnClearAction();

		String packageName = client.getContext().getPackageName();
		// The package name is used as the filter category, matching the category each action
		// factory adds to its intent.
		registerReceiver(notificationClearedReceiver, CLEAR_ACTION, packageName);
		registerReceiver(statusBarLoginReceiver, LOGIN_ACTION, packageName);
		registerReceiver(statusBarProblemReceiver, PROBLEM_ACTION, packageName);
		
		// Tapping the notification sends the interrupt-login broadcast. The body text starts empty
		// until setText fills it.
		notification.setLatestEventInfo(context, appInfo.getName(), "", getInterruptLoginAction());

		notificationId = generateNotificationId();
		notificationManager.notify(notificationId, notification);
	}

	private Notification createNotificationObject() {
		final int applicationIconId = System.getApplicationIconId(context, context.getPackageName());
		return new Notification(applicationIconId, appInfo.getName(), java.lang.System.currentTimeMillis());
	}

	private int generateNotificationId() {
		Random rnd = new Random();
		// nextInt(Integer.MAX_VALUE - 1) yields 0 to Integer.MAX_VALUE - 2, so the id is never the
		// -1 marker.
		return Math.abs(rnd.nextInt(Integer.MAX_VALUE - 1));
	}
	
	public void pauseStatusBarNotification() {
		if (notificationId >= 0) {
			// Cancels only the display. The id, the Notification and the receivers stay, so
			// resumeStatusBarNotification can re-post the same object under the same id.
			notificationManager.cancel(notificationId);
		}
	}
	
	public void resumeStatusBarNotification() {
		if (notificationId >= 0) {
			notificationManager.notify(notificationId, notification);
		}
	}

	public void removeStatusBarNotification() {
		if (notificationId >= 0) {
			LibLog.i(TAG, "Removing status bar notification");

			notificationManager.cancel(notificationId);
			// Resetting the id makes isUsed false, so notificationClearedReceiver stops
			// re-posting.
			notificationId = -1;

			// The login receiver may already have unregistered itself in onReceive, so this can be
			// its second unregistration.
			System.unregisterReceiverSafely(context, notificationClearedReceiver);
			System.unregisterReceiverSafely(context, statusBarLoginReceiver);
			System.unregisterReceiverSafely(context, statusBarProblemReceiver);
		}
	}
	
	public void setText(CharSequence text) {
		// Before addStatusBarNotification, or after removal, text updates are silently dropped.
		if (notificationId < 0) {
			return;
		}

		if (notification == null) {
			throw new IllegalStateException("Notification not created");
		}
		
		// Keeps the current contentIntent, so changing the text doesn't undo setAction. The title
		// uses getFullName, while the notification was created with getName.
		notification.setLatestEventInfo(context, appInfo.getFullName(), text, notification.contentIntent);
		notificationManager.notify(notificationId, notification);
	}
	
	public void setAction(PendingIntent intent) {
		if (notificationId < 0) {
			return;
		}

		if (notification == null) {
			throw new IllegalStateException("Notification not created");
		}
		
		if (intent == null) {
			throw new IllegalArgumentException("Intent must not be null");
		}
		
		// Replaces the tap action, for example with getReportProblemAction or getNullAction, and
		// re-posts so the change takes effect.
		notification.contentIntent = intent;
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Convenience method for quickly registering a BroadcastReceiver.
	 * @param br Receiver to register
	 * @param action Action supported by receiver
	 * @param category Category that the action belongs to
	 */
	private void registerReceiver(BroadcastReceiver br, String action, String category) {
		IntentFilter ifilter = new IntentFilter(action);
		ifilter.addCategory(category);
		context.registerReceiver(br, ifilter);
	}

	private static boolean isOwnIntent(Intent intent) {
		// A missing extra gives null, which never equals TOKEN, so such intents are rejected.
		return TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN));
	}
	
	private final BroadcastReceiver statusBarLoginReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (!isOwnIntent(intent)) {
				return;
			}
			// Cancels the login in progress, then unregisters this receiver so later taps no
			// longer reach it.
			client.cancelLogin();
			System.unregisterReceiverSafely(context, this);
			
			// Cached credentials are read with "" as the fallback and passed to LoginActivity
			// together with the API key and version.
			String email = client.uncacheValue("email", "");
			String password = client.uncacheValue("password", "");
		
			context.startActivity(LoginActivity.compose(
					context, 
					email, password, 
					appInfo.getApiKey(), 
					appInfo.getVersion()));
		}
	};	
	
	private final BroadcastReceiver statusBarProblemReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (!isOwnIntent(intent)) {
				return;
			}
			// The problem report carries the time of the broadcast and a null second argument.
			double timestamp = Common.getCurrentTimestamp();
			client.reportProblem(timestamp, null);
		}
	};
	
	private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
				if (!isOwnIntent(intent)) {
					return;
				}
				if(isUsed()){
					// Re-posts the dismissed notification under the same id, so the user can't
					// clear it while it is in use.
					notificationManager.notify(notificationId, notification);
				}
		}
	};

	public PendingIntent getOnClearAction() {
		Intent onClearIntent = new Intent(CLEAR_ACTION);
		onClearIntent.addCategory(client.getContext().getPackageName());
		onClearIntent.putExtra(EXTRA_TOKEN, TOKEN);

		// Every PendingIntent here uses request code 0. The distinct actions keep them apart, while
		// identical intents map to the same PendingIntent, whose extras FLAG_UPDATE_CURRENT refreshes.
		return PendingIntent.getBroadcast(context, 0, onClearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public PendingIntent getInterruptLoginAction() {
		Intent intent = new Intent(LOGIN_ACTION);
		intent.addCategory(client.getContext().getPackageName());
		intent.putExtra(EXTRA_TOKEN, TOKEN);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public PendingIntent getNullAction() {
		Intent intent = new Intent();
		// None of the three receivers here matches an intent without an action, so a tap with this
		// action reaches none of them.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	public PendingIntent getReportProblemAction() {
		Intent intent = new Intent(PROBLEM_ACTION);
		intent.addCategory(client.getContext().getPackageName());
		intent.putExtra(EXTRA_TOKEN, TOKEN);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
