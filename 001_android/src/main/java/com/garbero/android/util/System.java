package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garbero.android.common.Version;

import java.util.List;

/**
 * A helper class which is used to perform various operations concerning system
 * and its components. All the fields are static as well as all methods.
 */
public final class System {

    /**
     * Private constructor. Should never be called.
     */
    private System() {
    }

    /**
     * Retrieves an {@link ApplicationInfo} for the specified package and
     * returns its application label as a {@link String}.
     * 
     * @param package_ a package to retrieve fields from
     * @param ctx a context that performs retrieving
     * @return application name as a string, or {@code package_} if application
     *         info could not be retrieved.
     */
    public static String getApplicationName(Context ctx, String package_) {
        if (package_ == null || package_.length() == 0) {
            return package_;
        }
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(package_, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String application = ai != null ? pm.getApplicationLabel(ai).toString() : package_;
        return application;
    }

    /**
     * Retrieves an ID of application's icon.
     * 
     * @param context a context that application will be used for
     * @return an ID of application's icon. If {@code package_} is empty,
     *         {@code null} or any error occurs while retrieving info, 0 is
     *         returned
     */
    public static int getApplicationIconId(Context context, String package_) {
        if (package_ == null || package_.length() == 0) {
            return 0;
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(package_, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        return ai.icon;
    }

    /**
     * Obtains a <em>Version</em> instance for a current application.
     * 
     * @param context a context that application will be used for
     * @return a version instance for current application
     */
    public static Version getApplicationVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Version(pi.versionCode, pi.versionName != null ? pi.versionName : ("v" + Integer
                    .toString(pi.versionCode)));
        } catch (PackageManager.NameNotFoundException e) {
            return new Version(0, "(Unknown)");
        }
    }

    /**
     * Unregisters a {@link BroadcastReceiver} passed as {@code br} with
     * the {@code context}. Unlike standard way of unregistering receivers,
     * this method does not throw an {@link IllegalArgumentException} if
     * {@code br} is not a registered receiver.
     * 
     * @param ctx a context to unregister a receiver with
     * @param br a receiver to unregister
     * @see Context#registerReceiver(BroadcastReceiver, android.content.IntentFilter)
     * @see Context#unregisterReceiver(BroadcastReceiver)
     * @throws IllegalArgumentException if either {@code context} or
     *             {@code br} is {@code null}
     */
    public static void unregisterReceiverSafely(Context ctx, BroadcastReceiver br) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (br == null) {
            throw new IllegalArgumentException("Receiver must not be null");
        }
        try {
            ctx.unregisterReceiver(br);
        } catch (@SuppressWarnings("unused") Exception e) {
            // we dont care if something is even not registered
        }
    }

    /**
     * Creates an {@link Intent} that will, if called, initiate switching
     * back to the running application specified by {@code packageName}.
     * 
     * @param ctx a context to create a switchback intent from
     * @param packageName a package name to switch back to
     * @return intent created, or {@code null} if no running task of the
     *         package is found
     * @throws IllegalArgumentException of either {@code context} is
     *             {@code null} or {@code packageName} is empty or
     *             {@code null}.
     */
    @SuppressWarnings("deprecation")
    public static Intent createSwitchbackIntent(Context ctx, String packageName) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context must not be null or empty");
        }
        if (packageName == null || packageName.length() == 0) {
            throw new IllegalArgumentException("Package name must not be null or empty");
        }

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(5);
        if (rti == null) {
            return null;
        }

        ComponentName topActivity = null;
        for (ActivityManager.RunningTaskInfo t : rti) {
            if (t.baseActivity.getPackageName().equals(packageName)) {
                topActivity = t.topActivity;
                break;
            }
        }

        if (topActivity == null) {
            return null;
        }

        // create and return the intent
        Intent i = new Intent();
        i.setComponent(topActivity);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }
}
