/*
 * Watches the target application from its own thread and tracks which activity the user is in.
 * onCreate reads the target's manifest to learn whether it declares activities or services. It
 * then starts the instrumentation thread, which runs onStart, only when the target package holds
 * GET_TASKS. onStart polls isApplicationRunning, which tries the ps output first, then running
 * tasks, then running services; once none match and a client exists, it ends the session and
 * finishes. Resume and pause callbacks record the current activity in an atomic reference, notify
 * weakly held listeners of changes, and pause or resume the status bar notifier and shake
 * detector.
 */
package com.garbero.android.instrumentations;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garbero.android.Garbero;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A watchdog instrumentation. When GET_TASKS is granted, it polls every APPLICATION_CHECK_INTERVAL
 * ms. When the target app is gone, it ends the Garbero session and finishes.
 */
public abstract class BaseInstrumentation extends Instrumentation {

	private static final String TAG = BaseInstrumentation.class.getSimpleName();

	/**
	 * Milliseconds slept before each check, so the first check happens 1.5 s after onStart begins.
	 */
	private static final int APPLICATION_CHECK_INTERVAL = 1500;

	private PackageManager packageManager;

	private String appPackageName;

	/**
	 * Set by parseApplicationManifest; if the package lookup fails it stays false, and
	 * isApplicationRunning then skips the task scan.
	 */
	protected boolean appHasActivities;

	/**
	 * Same rule as appHasActivities; false skips the running-service scan.
	 */
	protected boolean appHasServices;

	/**
	 * Runs the ps command and returns true on the first stdout line that contains the package name
	 * as a substring, so a line for a process named e.g. "com.app:remote" also matches "com.app".
	 * The process is destroyed in finally on every path, and any exception yields false.
	 */
	private boolean ps() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("ps");
			BufferedReader input = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			BufferedReader err = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));

			String line = "";

			while ((line = input.readLine()) != null) {
				if (line.contains(appPackageName)) {
					input.close();
					err.close();
					return true;
				}
			}
			input.close();
			err.close();
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (process != null)
				process.destroy();
		}
	}

	/**
	 * Returns true at the first source that reports the app alive. When ps fails or finds nothing
	 * and both manifest flags are false, the result is false.
	 */
	boolean isApplicationRunning() {
		ActivityManager activityManager = (ActivityManager) getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		String packageName = getTargetContext().getPackageName();

		if (ps())
			return true;


		if (appHasActivities
				&& isApplicationActivityRunning(activityManager, packageName))
			return true;

		if (appHasServices
				&& isApplicationServiceRunning(activityManager, packageName))
			return true;

		return false;
	}

	/**
	 * Asks for twice as many tasks on each pass, starting at 4. A full list means more tasks may
	 * exist, so it retries with the larger count. Example: 4 requested and 4 returned with no
	 * match, so 8 are requested; 6 returned with no match gives false.
	 */
	private boolean isApplicationActivityRunning(
			ActivityManager activityManager, String packageName) {
		int tasksToFetch = 2;

		while (true) {
			tasksToFetch *= 2;

			List<ActivityManager.RunningTaskInfo> tasks = activityManager
					.getRunningTasks(tasksToFetch);

			if (tasks == null)
				return false;

			int tasksFetched = tasks.size();

			for (ActivityManager.RunningTaskInfo rti : tasks) {
				// Uses the top activity when it is ours, falling back to the base activity. The
				// task counts only if numRunning > 0.
				ComponentName activity = (rti.topActivity != null
						&& rti.topActivity.getPackageName().equals(packageName)) ? rti.topActivity
						: rti.baseActivity;

				if (activity != null
						&& activity.getPackageName().equals(packageName)
						&& (rti.numRunning > 0)) {
					return true;
				}
			}

			// A list shorter than requested means every running task was seen.
			if (tasksToFetch != tasksFetched)
				return false;
		}
	}

	private boolean isApplicationServiceRunning(
			ActivityManager activityManager, String packageName) {
		// Same doubling scheme as the task scan, but the first request is 8 services.
		int servicesToFetch = 4;

		while (true) {
			servicesToFetch *= 2;

			List<ActivityManager.RunningServiceInfo> services = activityManager
					.getRunningServices(servicesToFetch);

			if (services == null)
				return false;

			int servicesFetched = services.size();

			for (ActivityManager.RunningServiceInfo rsi : services) {
				if (shouldOmitService(rsi))
					continue;

				if (rsi.service.getPackageName().equals(packageName)) {
					LibLog.d(TAG, "Service " + rsi.service.getClassName()
							+ " found running.");
					return true;
				}
			}

			if (servicesToFetch != servicesFetched)
				return false;
		}
	}

	/**
	 * Returns true for services that must not count as the app running: those with no component,
	 * and, on API level 5 and above, those flagged as living in a persistent or system process.
	 */
	private boolean shouldOmitService(ActivityManager.RunningServiceInfo rsi) {
		if (rsi.service == null)
			return true; // malformed

		// The flag checks run only when DeviceUtils reports support for API level 5.
		if (DeviceUtils.supportsApiVersion(5)) {
			if ((rsi.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0)
				return true; // skip services living in a persistent process

			if ((rsi.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0)
				return true; // skip services living in the system process

		}

		return false;
	}

	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);

		// Both fields must be set before parseApplicationManifest and tryToStartMonitoringThread,
		// which both read them.
		packageManager = getContext().getPackageManager();
		appPackageName = getTargetContext().getPackageName();

		parseApplicationManifest();
		tryToStartMonitoringThread();
	}

	/**
	 * Fills appHasActivities and appHasServices from the declared components; an empty array
	 * counts the same as none.
	 */
	private void parseApplicationManifest() {
		LibLog.v(TAG, "Analyzing application's manifest...");
		try {
			PackageInfo pi = packageManager.getPackageInfo(appPackageName,
					PackageManager.GET_ACTIVITIES
							| PackageManager.GET_SERVICES);

			appHasActivities = (pi.activities != null)
					&& (pi.activities.length > 0);

			appHasServices = (pi.services != null) && (pi.services.length > 0);

			if (!appHasActivities && !appHasServices) {
				LibLog.w(TAG, "Application has neither activities nor services");
			} else {
				String activitiesLogPart = (appHasActivities) ? " activities"
						: "";
				String servicesLogPart = (appHasServices) ? " services" : "";
				LibLog.d(TAG, "Application has" + activitiesLogPart
						+ servicesLogPart);
			}

		} catch (PackageManager.NameNotFoundException e) {
			LibLog.e(TAG, "Could not find package info for application");
		}
	}

	/**
	 * The permission is checked for the target package, not for this instrumentation.
	 * super.start() spawns the thread that calls onStart. Without the permission no watchdog runs
	 * at all.
	 */
	private void tryToStartMonitoringThread() {
		int getTasksPerm = packageManager.checkPermission(
				android.Manifest.permission.GET_TASKS, appPackageName);

		if (getTasksPerm == PackageManager.PERMISSION_GRANTED) {
			LibLog.d(TAG, "GET_TASKS permission found - starting watchdog thread");
			super.start();
		}
	}

	@Override
	public void onStart() {
		// The loop can be left only by the return below; a null client keeps it polling even while
		// the app is gone.
		Thread.currentThread().setName("GarberoWatchdog");

		// watchdog loop: periodically check whether the application is still running
		while (true) {
			try {
				Thread.sleep(APPLICATION_CHECK_INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt only restarts the sleep; it cannot stop the watchdog.
				continue;
			}

			if (!isApplicationRunning()) {
				if (Garbero.getClient() != null) {
					LibLog.i(TAG,"Instrumentation found that application is not running");

					// Ends the Garbero session before finishing, so the session closes before the
					// instrumentation reports its result.
					Garbero.end();
					finish();
					return;
				}
			}
		}
	}

	@Override
	public boolean onException(Object src, Throwable ex) {
		// Errors, like exceptions, go to default handling.
		return false;
	}

	public void finish() {
		// Finishes with result code 0 and an empty result bundle.
		finish(0, new Bundle());
	}

	// helpers for context information and data sending upon context change

	protected AtomicReference<Activity> currentActivity = new AtomicReference<Activity>();

	/**
	 * Calls super first, so the activity has resumed before any tracking; with no client, nothing
	 * is tracked or resumed.
	 */
	public void callActivityOnResume(Activity activity) {
		super.callActivityOnResume(activity);
		if (Garbero.getClient() == null)
			return;
			
		// Garbero's own activities, whose package contains ".garbero.", never become the current
		// activity.
		if (!isGarberoActivity(activity))
			rememberCurrentActivity(activity);

		// The notifier exists only once a session has scheduled its login.
		if (Garbero.getClient().getNotifier() != null)
			Garbero.getClient().getNotifier().resumeStatusBarNotification();
		// Runs on every resume with a client, including Garbero's own activities, so shake
		// detection resumes even when the current activity is not updated.
		resumeShakeDetecting();
	}

	private boolean isGarberoActivity(Activity activity) {
		Class<?> activityClass = activity.getClass();
		return activityClass.getPackage().getName().contains(".garbero.");
	}

	/**
	 * getAndSet swaps atomically, and listeners hear only of real changes. Resuming A, then B,
	 * then B dispatches once for A and once for B, not for the second B. Identity is compared with
	 * !=, not equals.
	 */
	private void rememberCurrentActivity(Activity activity) {
		Activity previous = currentActivity.getAndSet(activity);
		if (activity != previous) {
			String previousActivityClassName = (previous == null) ? "<none>"
					: previous.getLocalClassName();
			String currentActivityClassName = (activity == null) ? "<none>"
					: activity.getLocalClassName();
			LibLog.d(TAG, "Current activity changed from "
					+ previousActivityClassName + " to "
					+ currentActivityClassName);

			dispatchOnActivityChanged(activity, previous);
		}
	}

	private void resumeShakeDetecting() {
		// A detector that exists but is disabled is left untouched.
		ShakeDetector sd = (Garbero.getClient() == null) ? null : Garbero.getClient().getShakeDetector();
		if (sd != null && sd.isEnabled())
			sd.resume();
	}

	/**
	 * Pauses the notifier and shake detector before calling super, the mirror of resume, which
	 * acts after super.
	 */
	public void callActivityOnPause(Activity activity) {
		if (Garbero.getClient() != null) {
			if (Garbero.getClient().getNotifier() != null)
				Garbero.getClient().getNotifier().pauseStatusBarNotification();
			pauseShakeDetecting();
		}
		super.callActivityOnPause(activity);
	}

	private void pauseShakeDetecting() {
		ShakeDetector sd = (Garbero.getClient() == null) ? null : Garbero.getClient().getShakeDetector();
		if (sd != null && sd.isEnabled())
			sd.pause();
	}

	// mechanisms for providing information about Activity chage

	private List<WeakReference<OnActivityChangedListener>> activityChangedListeners = new ArrayList<WeakReference<OnActivityChangedListener>>();

	/**
	 * Receives the new and previous current activities; previous is null on the first change.
	 */
	public interface OnActivityChangedListener {

		void onActivityChanged(Activity current, Activity previous);

	}

	/**
	 * Only a weak reference is kept, so the caller must hold the listener strongly or it may be
	 * dropped silently after collection.
	 */
	public void addOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null)
			throw new IllegalArgumentException("Listener must not be null");
		activityChangedListeners.add(new WeakReference<OnActivityChangedListener>(
				acl));
	}

	public boolean removeOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null)
			throw new IllegalArgumentException("Listener must not be null");
		// Delegates to Common.removeFromReferencesList and returns its boolean.
		return Common.removeFromReferencesList(activityChangedListeners, acl);
	}

	/**
	 * Walks the weak list in order, calling each live listener and removing cleared references
	 * through the iterator as it goes.
	 */
	void dispatchOnActivityChanged(Activity current, Activity previous) {
		Iterator<WeakReference<OnActivityChangedListener>> it = activityChangedListeners
				.iterator();
		while (it.hasNext()) {
			OnActivityChangedListener acl = it.next().get();
			if (acl != null)
				acl.onActivityChanged(current, previous);
			else
				it.remove();
		}
	}

}
