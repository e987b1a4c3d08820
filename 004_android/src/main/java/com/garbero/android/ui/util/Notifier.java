package com.garbero.android.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbero.android.R;
import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Client;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Class for managing notifications in the status bar.
 */
public final class Notifier {

	private static final String TAG = Notifier.class.getSimpleName();

	/**
	 * ID of the status bar notification; -1 when it is not shown.
	 */
	private int notificationId = -1;

	/**
	 * True only for an ID above zero. The cleared receiver re-posts only while this holds.
	 */
	public boolean isUsed(){
		return notificationId > 0;
	}

	/**
	 * Default notification for the status bar.
	 */
	private Notification notification;

	private NotificationManager notificationManager;

	private Client client;

	private Context context;

	/**
	 * Value attached to the broadcasts sent by this notifier's pending intents.
	 */
	private final String actionToken = Long.toHexString(new SecureRandom().nextLong());

	AppInfo appInfo;

	ResourceManager resourceManager;

	public Notifier(Client client, Context appContext, AppInfo appInfo) {
		this.client = client;
		this.context = appContext;
		this.appInfo = appInfo;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.resourceManager = new ResourceManager(context);
	}

	/**
	 * Create update available notification.
	 */
	public Notification createUpdateNotification(Version updateTarget, String updateUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Network.getUri(updateUrl));
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

		String updateTitle = context.getString(R.string.notification_update_title, appInfo.getName());
		String updateText = context.getString(R.string.notification_update_text, updateTarget.getNumber(),
				updateTarget.getName());

		// createNotificationObject returns a new object and leaves the notification field, which
		// setText, setAction, resume and the cleared receiver reuse, untouched.
		Notification updateNotification = createNotificationObject();
		updateNotification.tickerText = context.getString(R.string.notification_update_ticker);
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		updateNotification.setLatestEventInfo(context, updateTitle, updateText, pi);

		// Each update notification gets its own random ID. The ID is not stored, so it is kept
		// apart from notificationId.
		int updateNotificationId = generateNotificationId();
		notificationManager.notify(updateNotificationId, updateNotification);

		return updateNotification;
	}

	/**
	 * Create status bar notification.
	 */
	public void addStatusBarNotification() {
		// An ID of zero or more means the notification is up or paused. Returning here keeps the
		// receivers from being registered twice.
		if (notificationId >= 0)
			return;
		LibLog.i(TAG, "Adding status bar notification");
		notification = createNotificationObject();
		// Swiping the notification away sends this broadcast, and notificationClearedReceiver
		// posts it again while isUsed() holds.
		notification.deleteIntent = getOnClearAction();

		String packageName = client.getContext().getPackageName();
		// Receivers are registered before notify, so the notification's actions find a listener as
		// soon as it appears. Each filter takes the package name as category, matching the
		// category the get...Action methods add.
		registerReceiver(notificationClearedReceiver, NOTIFICATION_CLEARED_ACTION, packageName);
		registerReceiver(statusBarLoginReceiver, INTERRUPT_LOGIN_ACTION, packageName);
		registerReceiver(statusBarProblemReceiver, PROBLEM_FROM_STATUSBAR_ACTION, packageName);
		notification.setLatestEventInfo(context, appInfo.getName(), "", getInterruptLoginAction());

		notificationId = generateNotificationId();
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Create a notification object (to be displayed or used for replacing the
	 * current icon).
	 */
	private Notification createNotificationObject() {
		int icon = com.garbero.android.util.System.getApplicationIconId(context, context.getPackageName());
		return new Notification(icon, null, System.currentTimeMillis());
	}

	/**
	 * Generate a new notification ID.
	 */
	private int generateNotificationId() {
		Random r = new Random();
		// nextInt(n) yields 0 to n - 1, here 0 to Integer.MAX_VALUE - 2. The result is never
		// negative, so it never equals the -1 marker for "not shown".
		int id = r.nextInt(Integer.MAX_VALUE - 1);
		return Math.abs(id);
	}

	/**
	 * Hide the status icon.
	 */
	public void pauseStatusBarNotification() {
		// Cancels the notification but keeps the ID, the Notification object and the receivers, so
		// resume can post it again unchanged.
		if (notificationId >= 0) {
			notificationManager.cancel(notificationId);
		}
	}

	/**
	 * Show the status icon again.
	 */
	public void resumeStatusBarNotification() {
		if (notificationId >= 0) {
			notificationManager.notify(notificationId, notification);
		}
	}

	/**
	 * Remove the status bar ICON (including the notification).
	 */
	public void removeStatusBarNotification() {
		if (notificationId >= 0) {
			LibLog.i(TAG, "Removing status bar notification");
			notificationManager.cancel(notificationId);
			// The ID is cleared before the receivers are dropped, so a clear broadcast still in
			// flight fails isUsed() and does not re-post.
			notificationId = -1;

			com.garbero.android.util.System.unregisterReceiverSafely(context, notificationClearedReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(context, statusBarLoginReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(context, statusBarProblemReceiver);
		}
	}

	/**
	 * Set the text of the default notification in the status bar
	 */
	public void setText(CharSequence text) {
		// Does nothing while no notification is shown. The click action already on the
		// notification is kept.
		if (notificationId < 0)
			return;

		if (notification == null) {
			throw new IllegalStateException("Notification not created");
		}

		notification.setLatestEventInfo(context, appInfo.getFullName(), text, notification.contentIntent);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Set action associated with pressing notification text in status bar.
	 */
	public void setAction(PendingIntent intent) {

		if (notificationId < 0)
			return;

		if (notification == null) {
			throw new IllegalStateException("Notification not created");
		} else if (intent == null) {
			throw new IllegalArgumentException("Intent must not be null");
		} else {
			notification.contentIntent = intent;
			notificationManager.notify(notificationId, notification);
		}
	}

	/**
	 * Register notification-related receiver.
	 */
	private void registerReceiver(BroadcastReceiver br, String action, String packageName) {
		IntentFilter ifilter = new IntentFilter(action);
		ifilter.addCategory(packageName);
		context.registerReceiver(br, ifilter);
	}

	/**
	 * Check that the broadcast comes from one of this notifier's pending intents.
	 */
	private boolean isOwnAction(Intent intent) {
		// The token is random per instance and travels only in the extras of this class's pending
		// intents. Broadcasts without it, such as the one from getNullAction(), are ignored.
		return intent != null && actionToken.equals(intent.getStringExtra(EXTRA_ACTION_TOKEN));
	}

	/**
	 * Attach the action token to a broadcast intent and wrap it in a pending intent.
	 */
	private PendingIntent createOwnBroadcast(Intent intent) {
		intent.putExtra(EXTRA_ACTION_TOKEN, actionToken);
		// Every pending intent here uses request code 0 and differs only by action. Extras are not
		// part of PendingIntent matching, so FLAG_UPDATE_CURRENT is what writes the current token
		// into an existing one.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Receiver for interrupting the login procedure launched from clicking the
	 * status bar icon.
	 */
	private final BroadcastReceiver statusBarLoginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isOwnAction(intent)) {
				return;
			}
			client.cancelLogin();
			// Unregisters itself after the first click, so later clicks do nothing until the
			// notification is removed and added again.
			com.garbero.android.util.System.unregisterReceiverSafely(context, this);
			client.uncacheValue("email", "");
			client.uncacheValue("password", "");
		}
	};

	/**
	 * Receiver for reporting problem directly from the status bar icon.
	 */
	private final BroadcastReceiver statusBarProblemReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isOwnAction(intent)) {
				return;
			}
			double now = Common.getCurrentTimestamp();
			client.reportProblem(now, null);
		}
	};

	/**
	 * Receiver for intercepting the event of closing a known notification and
	 * reopening it.
	 */
	private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isUsed() && isOwnAction(intent)) {
				notificationManager.notify(notificationId, notification);
			}
		}
	};

	private static final String NOTIFICATION_CLEARED_ACTION = "com.garbero.android.NOTIFICATION_CLEARED";

	private static final String INTERRUPT_LOGIN_ACTION = "com.garbero.android.INTERRUPT_LOGIN";

	private static final String PROBLEM_FROM_STATUSBAR_ACTION = "com.garbero.android.PROBLEM_FROM_STATUSBAR";

	private static final String EXTRA_ACTION_TOKEN = "com.garbero.android.ACTION_TOKEN";

	/**
	 * Return default on-clear action for status icon in status bar
	 */
	public PendingIntent getOnClearAction() {
		Intent onClear = new Intent(NOTIFICATION_CLEARED_ACTION);
		onClear.addCategory(client.getContext().getPackageName());
		return createOwnBroadcast(onClear);
	}

	/**
	 * Broadcast intent for interrupting the login procedure.
	 */
	public PendingIntent getInterruptLoginAction() {
		Intent interrupt = new Intent(INTERRUPT_LOGIN_ACTION);
		interrupt.addCategory(client.getContext().getPackageName());
		return createOwnBroadcast(interrupt);
	}

	/**
	 * Returns intent that does nothing
	 */
	public PendingIntent getNullAction() {
		Intent nullIntent = new Intent();
		// Carries no action and no token, so no receiver in this class matches it.
		return PendingIntent.getBroadcast(context, 0, nullIntent, 0);
	}

	/**
	 * Returns intent for handling problem reporting from status bar
	 */
	public PendingIntent getReportProblemAction() {
		Intent problemFromStatusbarIntent = new Intent(PROBLEM_FROM_STATUSBAR_ACTION);
		problemFromStatusbarIntent.addCategory(client.getContext().getPackageName());
		return createOwnBroadcast(problemFromStatusbarIntent);
	}

}
