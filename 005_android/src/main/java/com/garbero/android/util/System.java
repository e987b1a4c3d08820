/*
 * Collects small helpers around Android system services and views: looking up an application's
 * label, icon and version through the package manager, and unregistering a receiver while ignoring
 * errors. Also builds an intent that brings a recent task back to front, searches a view tree by
 * class and sizes a ListView to fit its items. The methods keep no state and are independent of
 * each other.
 */
package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbero.android.common.Version;

import java.util.ArrayList;
import java.util.List;

public final class System {
    private System() {
    }

    @SuppressWarnings("deprecation")
    public static String getApplicationName(Context context, String packageName) {
        // A null or empty package name is returned unchanged, without asking the package manager.
        if (packageName == null || packageName.length() == 0)
            return packageName;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Falls back to the package name itself when the package is not installed.
        return String.valueOf(ai != null ? pm.getApplicationLabel(ai) : packageName);
    }

    public static int getApplicationIconId(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0)
            return 0;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        // Zero, both for an empty name and for a package that is not found, means there is no
        // icon.
        return ai.icon;
    }

    public static Version getApplicationVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Version(pi.versionCode,
                    pi.versionName != null ? pi.versionName : "v" + Integer.toString(pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // Also used when the app cannot find its own package.
            return new Version(0, "(Unknown)");
        }
    }

    public static void unregisterReceiverSafely(Context context, BroadcastReceiver br) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null");
        if (br == null)
            throw new IllegalArgumentException("Receiver must not be null");
        try {
            // Any failure is swallowed, such as the IllegalArgumentException for a receiver that
            // was never registered.
            context.unregisterReceiver(br);
        } catch (Exception ignore) {
        }
    }

    public static Intent createSwitchbackIntent(Context context, String packageName) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null or empty");
        if (packageName == null || packageName.length() == 0)
            throw new IllegalArgumentException("Package name must not be null or empty");

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the five most recent tasks, so an older task of the package is not found.
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(5);
        if (rti == null)
            return null;

        ComponentName topActivity = null;

        for (ActivityManager.RunningTaskInfo t : rti) {
            // Matches on the package of the task's base activity, then targets whatever activity
            // is on top of that task.
            if (t.baseActivity.getPackageName().equals(packageName)) {
                topActivity = t.topActivity;
                break;
            }
        }

        if (topActivity == null)
            return null;

        Intent i = new Intent();
        i.setComponent(topActivity);
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of creating
        // a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    public static List<View> findViewsByClass(View view, Class<?> viewClass) {
        if (view == null)
            throw new IllegalArgumentException("View must not be null");
        if (viewClass == null)
            throw new IllegalArgumentException("View class must not be null");
        List<View> res = new ArrayList<View>();
        // A matching view is returned without searching its children. Nested matches inside it are
        // left out.
        if (viewClass.isInstance(view)) {
            res.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++)
                res.addAll(findViewsByClass(vg.getChildAt(i), viewClass));
        }
        return res;
    }

    public static void adjustListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        // The list's width is passed with UNSPECIFIED mode, so items are measured at their natural
        // width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item view is created fresh, with no recycled view, just for measuring.
            View listItem = adapter.getView(i, null, listView);
            if (listItem != null) {
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds dividers between items only. For example, 3 items of 48 px with a 2 px divider give
        // 144 + 4 = 148.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

}
