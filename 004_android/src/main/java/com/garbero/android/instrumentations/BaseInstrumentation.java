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
import com.garbero.android.logic.Client;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base instrumentation class for other instrumentations, implements common
 * tasks.
 */
public abstract class BaseInstrumentation extends Instrumentation {

    private static final String TAG = BaseInstrumentation.class
            .getSimpleName();

    /**
     * Milliseconds the watchdog sleeps between liveness checks.
     */
    private static final int APPLICATION_CHECK_INTERVAL = 1500;

    /**
     * getAndSet hands back the previous activity in the same step that stores the new one, so the
     * change event always pairs the right two.
     */
    protected AtomicReference<Activity> currentActivity =
            new AtomicReference<Activity>();

    private PackageManager packageManager;

    private String appPackageName;

    protected boolean appHasActivities;

    protected boolean appHasServices;

    public BaseInstrumentation() {
    }

    /**
     * Uses the flags set by parseApplicationManifest; when both are false this returns false, and
     * the watchdog finishes at its first check.
     */
    boolean isApplicationRunning() {
        LibLog.v(TAG, "Checking whether application is running...");
        ActivityManager am =
                (ActivityManager) getContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        String targetPackageName = getTargetContext().getPackageName();
        if (appHasActivities && isApplicationActivityRunning(am, targetPackageName))
            return true;
        if (appHasServices && isApplicationServiceRunning(am, targetPackageName))
            return true;
        return false;
    }

    private boolean isApplicationActivityRunning(ActivityManager am, String targetPackageName) {
        // try to get all the tasks from system
        int tasksFetched;
        // Doubled before the first call, so requests are 4, 8, 16 and so on.
        int maxTasks = 2;
        do {
            maxTasks *= 2;
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(maxTasks);
            if (runningTasks == null)
                return false;
            tasksFetched = runningTasks.size();
            // iterate over all tasks, see if topActivity's or baseActivity's
            // package name is equal to ours (which is target package name here)
            for (ActivityManager.RunningTaskInfo rti : runningTasks) {
                ComponentName an = rti.baseActivity;
                // The top activity is preferred; the base activity counts when no top
                // activity of ours is reported.
                if (rti.topActivity != null
                        && rti.topActivity.getPackageName().equals(targetPackageName))
                    an = rti.topActivity;
                if (an != null && an.getPackageName().equals(targetPackageName))
                    if (rti.numRunning > 0) {
                        LibLog.d(TAG, "Activity " + an.getClassName() + " found running.");
                        return true;
                    }
            }
            // we were not given all of the tasks, try to get more
        } while (tasksFetched == maxTasks);
        return false;
    }

    private boolean isApplicationServiceRunning(ActivityManager am, String targetPackageName) {
        // try to get all the running services from system
        int servicesFetched;
        // Doubled before the first call, so requests are 8, 16, 32 and so on; the loop stops once
        // the list comes back shorter than the limit.
        int maxServices = 4;
        do {
            maxServices *= 2;
            List<ActivityManager.RunningServiceInfo> runningServices =
                    am.getRunningServices(maxServices);
            if (runningServices == null)
                return false;
            servicesFetched = runningServices.size();
            // iterate over all services, see if service's
            // package name is equal to ours (which is target package name here)
            for (ActivityManager.RunningServiceInfo rsi : runningServices) {
                if (shouldOmitService(rsi))
                    continue;
                ComponentName sn = rsi.service;
                if (sn != null && sn.getPackageName().equals(targetPackageName)) {
                    LibLog.d(TAG, "Service " + sn.getClassName() + " found running.");
                    return true;
                }
            }
            // we were not given all of the services, try to get more
        } while (servicesFetched == maxServices);
        return false;
    }

    private boolean shouldOmitService(ActivityManager.RunningServiceInfo rsi) {
        if (rsi.service == null)
            return true;
        // The persistent and system process flags are checked only on API 5 and later; on older
        // versions every service with a component name is considered.
        if (DeviceUtils.supportsApiVersion(5)) {
            // we're not interested in persistent processes
            if ((rsi.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0)
                return true;
            // we're not interested in system processes
            if ((rsi.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0)
                return true;
        }
        return false;
    }

    /**
     * See
     * {@link android.app.Instrumentation#onCreate(Bundle)Instrumentation.onCreate()}
     * for details about this method.
     */
    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        packageManager = getContext().getPackageManager();
        appPackageName = getTargetContext().getPackageName();

        // Must run before the watchdog starts, since isApplicationRunning depends on the flags it
        // sets; if the package is not found, both flags stay false.
        parseApplicationManifest();

        tryToStartMonitoringThread();
    }

    private void parseApplicationManifest() {
        LibLog.v(TAG, "Analyzing application's manifest...");
        try {
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(
                            appPackageName, PackageManager.GET_ACTIVITIES
                                    | PackageManager.GET_SERVICES);
            appHasActivities =
                    packageInfo.activities != null && packageInfo.activities.length > 0;
            appHasServices =
                    packageInfo.services != null && packageInfo.services.length > 0;
            if (!appHasActivities && !appHasServices)
                LibLog.w(TAG, "Application has neither activities nor services");
            else {
                String activitiesLogPart = appHasActivities ? " activities" : "";
                String servicesLogPart = appHasServices ? " services" : "";
                LibLog.d(TAG, "Application has" + activitiesLogPart + servicesLogPart);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LibLog.e(TAG, "Could not find package info for application");
        }
    }

    private void tryToStartMonitoringThread() {
        // The watchdog uses getRunningTasks, which needs GET_TASKS; without the permission no
        // liveness monitoring takes place.
        int getTasksPerm =
                packageManager.checkPermission("android.permission.GET_TASKS", appPackageName);
        if (getTasksPerm == PackageManager.PERMISSION_GRANTED) {
            LibLog.d(TAG, "GET_TASKS permission found - starting watchdog thread");
            // Instrumentation.start runs onStart on a new thread, so the loop below never blocks
            // onCreate.
            start();
        }
    }

    @Override
    /**
     * Not intended to be used outside the library.
     * 
     * @see android.app.Instrumentation#onStart()
     */
    public void onStart() {
        Thread.currentThread().setName("GarberoWatchdog");
        // Exits only once the application is found not running; an interrupt just restarts the
        // sleep without checking.
        while (true) {
            try {
                Thread.sleep(APPLICATION_CHECK_INTERVAL);
            } catch (InterruptedException e) {
                continue;
            }
            if (!isApplicationRunning()) {
                LibLog.i(TAG, "Instrumentation found that application is not running");
                // The notification is removed and the active session ended before finish, because
                // finish ends the instrumentation.
                Client c = Garbero.getClient();
                if (c != null) {
                    if (c.getNotifier() != null) {
                        c.getNotifier().removeStatusBarNotification();
                    }
                    if (c.getActiveSession() != null) {
                        c.getActiveSession().end();
                    }
                }
                finish();
                return;
            }

        }
    }

    /**
     * See
     * {@link android.app.Instrumentation#onException(Object, Throwable)Instrumentation.onException()}
     * for details about this method.
     */
    public boolean onException(Object obj, Throwable e) {
        // Errors, like every other Throwable, go to the default handling.
        return false;
    }

    /**
     * This method simply calls the underlying finish() method with default
     * arguments.
     * 
     * @see android.app.Instrumentation#finish(int, Bundle)
     */
    public void finish() {
        // Reports result code 0 with an empty results bundle.
        finish(0, new Bundle());
    }

    /**
     * Remembers the resumed activity (unless it belongs to the library) and
     * resumes shake detection.
     * 
     * @see android.app.Instrumentation#callActivityOnResume(android.app.Activity)
     */
    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        // The library's own activities are not remembered, so currentActivity keeps the
        // application's last resumed activity.
        if (!isGarberoActivity(activity))
            rememberCurrentActivity(activity);
        resumeShakeDetecting();
    }

    private boolean isGarberoActivity(Activity activity) {
        Class<? extends Activity> clazz = activity.getClass();
        String name = clazz.getPackage().getName();
        // Any class whose package name contains ".garbero." is treated as belonging to the
        // library.
        return name.contains(".garbero.");
    }

    private void rememberCurrentActivity(Activity activity) {
        Activity previous = currentActivity.getAndSet(activity);
        // Listeners are notified only on a real change; resuming the same activity again
        // dispatches nothing.
        if (activity != previous) {
            String previousStr = (previous == null) ? "<none>" : previous.getLocalClassName();
            String newStr = (activity == null) ? "<none>" : activity.getLocalClassName();
            LibLog.d(TAG, "Current activity changed from " + previousStr + " to " + newStr);
            dispatchOnActivityChanged(activity, previous);
        }
    }

    private void resumeShakeDetecting() {
        Client client = Garbero.getClient();
        ShakeDetector sd = client == null ? null : client.getShakeDetector();
        if (sd != null && sd.isEnabled()) {
            sd.resume();
        }
    }

    @Override
    /**
     * Pauses shake detection before the activity gets paused.
     * 
     * @see android.app.Instrumentation#callActivityOnPause(android.app.Activity)
     */
    public void callActivityOnPause(Activity activity) {
        // Shake detection is paused before the activity pauses and resumed only after it has
        // resumed, so it never runs while no activity is in the foreground.
        pauseShakeDetecting();
        super.callActivityOnPause(activity);
    }

    private void pauseShakeDetecting() {
        Client client = Garbero.getClient();
        ShakeDetector sd = client == null ? null : client.getShakeDetector();
        if (sd != null && sd.isEnabled()) {
            sd.pause();
        }
    }

    /**
     * Held weakly so registration does not keep listeners alive; cleared references are dropped
     * during dispatch.
     */
    private List<WeakReference<OnActivityChangedListener>> activityChangedListeners =
            new ArrayList<WeakReference<OnActivityChangedListener>>();

    public void addOnActivityChangedListener(OnActivityChangedListener acl) {
        if (acl == null)
            throw new IllegalArgumentException("Listener must not be null");
        WeakReference<OnActivityChangedListener> wacl =
                new WeakReference<OnActivityChangedListener>(acl);
        activityChangedListeners.add(wacl);
    }

    /**
     * Removes a previously added activity change listener.
     * 
     * @param acl OnActivityChangedListener to be removed.
     * @return true if the object was found and removed, false otherwise.
     */
    public boolean removeOnActivityChangedListener(OnActivityChangedListener acl) {
        if (acl == null)
            throw new IllegalArgumentException("Listener must not be null");
        return Common.removeFromReferencesList(activityChangedListeners, acl);
    }

    void dispatchOnActivityChanged(Activity current, Activity previous) {
        for (Iterator<WeakReference<OnActivityChangedListener>> it = activityChangedListeners
                .iterator(); it.hasNext();) {
            WeakReference<OnActivityChangedListener> acl = it.next();
            OnActivityChangedListener l = acl.get();
            if (l != null)
                l.onActivityChanged(current, previous);
            else
                it.remove();
        }
    }

    public interface OnActivityChangedListener {

        void onActivityChanged(Activity current, Activity previous);
    }
}
