/*
 * Shows one ongoing status bar notification for a Client and reacts to taps and dismissal through
 * broadcasts that only this instance accepts. addStatusBarNotification builds the notification,
 * registers three receivers and posts it under a random id, and removeStatusBarNotification
 * cancels it and unregisters them. In between, setText and setAction repost the changed
 * notification. Each PendingIntent from getBroadcast carries a per-instance token that every
 * receiver checks, and notificationId is the shared state: while it is negative nothing is shown
 * and the update methods return early.
 */
package com.garbero.android.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbero.android.common.AppInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/*
 *  Class that takes care of ongoing notification UI.
 *
 *  The text and the tap action of the notification can be changed
 *  while it is shown.
 *
 */
public final class Notifier {

	private static final String TAG = Notifier.class.getSimpleName();

	private static final String CLEAR_ACTION = "com.garbero.android.NOTIFICATION_CLEARED";
	private static final String LOGIN_ACTION = "com.garbero.android.INTERRUPT_LOGIN";
	private static final String PROBLEM_ACTION = "com.garbero.android.PROBLEM_FROM_STATUSBAR";
	private static final String EXTRA_TOKEN = "com.garbero.android.NOTIFICATION_TOKEN";

	/**
	 * Per-instance secret of 130 random bits from SecureRandom, written in base 32 (at most 26
	 * digits). Receivers compare it with the extra on incoming intents to tell their own
	 * broadcasts from others with the same action.
	 */
	private final String token = new BigInteger(130, new SecureRandom()).toString(32);

	public boolean isUsed() {
			return notificationId > 0;
	}

	/**
	 * Holds -1 while no notification is posted; addStatusBarNotification sets a non-negative
	 * random id and removeStatusBarNotification resets it to -1.
	 */
	private int notificationId = -1;
	private Client client;
	private Context context;
	private Notification notification;
	private NotificationManager notificationManager;
	AppInfo appInfo;

	public Notifier(Client client, Context context, AppInfo appInfo) {
		this.client = client;
		this.context = context;
		this.appInfo = appInfo;
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Adds status bar panel and sets default text.
	 *
	 * If the panel already exists, function silently ends.
	 *
	 */
	public void addStatusBarNotification() {
		// A non-negative id means a notification is already posted, so a second call neither posts
		// again nor registers the receivers twice.
		if (notificationId >= 0) {
			return;
		}
		LibLog.i(TAG, "Adding status bar notification");

		int icon = com.garbero.android.util.System.getApplicationIconId(context, context.getPackageName());
		notification = new Notification(icon, appInfo.getName(), System.currentTimeMillis());

		// set what happens when notification is cleared
		notification.deleteIntent = getOnClearAction();

		// register receiver to catch clearing of the notification
		context.registerReceiver(notificationClearedReceiver, new IntentFilter(CLEAR_ACTION));

		// receiver that interrupts login thread
		context.registerReceiver(statusBarLoginReceiver, new IntentFilter(LOGIN_ACTION));
		// All receivers are registered before notify posts the notification, so a tap or clear
		// right after posting finds them in place.
		context.registerReceiver(statusBarProblemReceiver, new IntentFilter(PROBLEM_ACTION));

		// set default text
		notification.setLatestEventInfo(context, appInfo.getName(), "", getInterruptLoginAction());

		// create unique notification
		Random r = new Random();
		// Math.abs stays negative only for Integer.MIN_VALUE, so the loop draws again in that
		// single case and ends with an id from 0 to Integer.MAX_VALUE.
		while (notificationId < 0) {
			notificationId = Math.abs(r.nextInt());
		}

		notificationManager.notify(notificationId, notification);
	}

	public void removeStatusBarNotification() {
		if (notificationId >= 0) {
			LibLog.i(TAG, "Removing status bar notification");
			notificationManager.cancel(notificationId);
			notificationId = -1;

			com.garbero.android.util.System.unregisterReceiverSafely(context, notificationClearedReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(context, statusBarLoginReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(context, statusBarProblemReceiver);
		}
	}

	public void setText(CharSequence text) {

		if (notificationId < 0) {
			return;
		}

		if (notification == null) {
			throw new IllegalStateException("Notification not created");
		}

		// Passing the current contentIntent back in keeps whatever tap action setAction installed
		// last; the title here comes from getFullName, while the first post used getName.
		notification.setLatestEventInfo(context, appInfo.getFullName(), text, notification.contentIntent);
		notificationManager.notify(notificationId, notification);
	}

	public void setAction(PendingIntent action) {
		if (notificationId < 0) {
			return;
		}
		
		if (notification == null) {
			throw new IllegalStateException("Notification not created");
		}

		if (action == null) {
			throw new IllegalArgumentException("Intent must not be null");
		}

		notification.contentIntent = action;
		notificationManager.notify(notificationId, notification);
	}

	public PendingIntent getOnClearAction() {
		return getBroadcast(CLEAR_ACTION);
	}

	private PendingIntent getBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_TOKEN, token);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a later call for the same action reuse the
		// existing PendingIntent and overwrite its extras with the latest caller's token.
		// setPackage keeps the broadcast inside this application.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private boolean isOwnBroadcast(Intent intent) {
		return intent != null && token.equals(intent.getStringExtra(EXTRA_TOKEN));
	}

	/**
	 * Returns a broadcast intent that interrupts the login and opens
	 * the login activity.
	 *
	 */
	public PendingIntent getInterruptLoginAction() {
		return getBroadcast(LOGIN_ACTION);
	}

	/**
	 * Returns a broadcast intent that starts a problem report.
	 *
	 */
	public PendingIntent getReportProblemAction() {
		return getBroadcast(PROBLEM_ACTION);
	}

	public PendingIntent getUpdateAction(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Network.getUri(link));
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

    private final BroadcastReceiver statusBarLoginReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			if (!isOwnBroadcast(intent)) {
				return;
			}
			client.cancelLogin();
			// Unregisters itself after the first accepted tap, so further login taps are ignored
			// until the notification is added again.
			com.garbero.android.util.System.unregisterReceiverSafely(context, this);

			// get credentials from attributes
			String email = client.uncacheValue("email", "");
			String password = client.uncacheValue("password", "");

			// and launch the login activity
			context.startActivity(LoginActivity.compose(
					context, email, password, appInfo.getApiKey(), appInfo.getVersion()
			));
		}
    };

    private final BroadcastReceiver statusBarProblemReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			if (!isOwnBroadcast(intent)) {
				return;
			}
			// short pause before reporting the problem
			double now = Common.getCurrentTimestamp();
			// The timestamp was taken before this 350 ms sleep, so reportProblem receives the tap
			// time. The sleep blocks the thread running onReceive, and an interrupt only ends it
			// early.
			try {
				Thread.sleep(350);
			} catch (InterruptedException e) {
				// ignored
			}
			client.reportProblem(now, null);
        }
    };

    private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			if (isUsed() && isOwnBroadcast(intent)) {
				// Clearing the notification fires its deleteIntent. While the notification is
				// still in use, this reposts it under the same id, so the user cannot dismiss it.
				notificationManager.notify(notificationId, notification);
			}
		}
    };
}
