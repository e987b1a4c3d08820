/*
 * Launches the app's own entry point once this instrumentation is running. onCreate first stores
 * the instance in Garbero.instrumentation, which the crash handler there reads for the current
 * activity, then calls invokeOriginalEntryPoint. That method resolves the
 * "com.garbero.android.LAUNCH" action and starts the first matching activity of this package, else
 * the first matching service, else throws.
 */
package com.garbero.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.garbero.android.instrumentations.ScreenshotInstrumentation;
import com.garbero.android.util.LibLog;

import java.util.List;

public final class GarberoInstrumentation extends ScreenshotInstrumentation {
	private static final String TAG = GarberoInstrumentation.class.getSimpleName();

	/**
	 * Components from other packages that answer the same action are skipped.
	 */
	public static void invokeOriginalEntryPoint(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		
		Intent resolveIntent = new Intent("com.garbero.android.LAUNCH");
		List<ResolveInfo> candidateActivities = pm.queryIntentActivities(resolveIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri: candidateActivities) {
			if ((ri.activityInfo == null) || (!ri.activityInfo.packageName.equals(packageName))) {
				continue;
			}
			
			Intent intent = new Intent();
		    intent.setComponent(new ComponentName(context, ri.activityInfo.name));
		    // NEW_TASK is set because the context passed in need not be an activity, for example
		    // the instrumentation's target context.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    
		    LibLog.d(TAG, "Invoking original activity (" + ri.activityInfo.name + ")");
		    context.startActivity(intent);
		    return;
		}
		
		List<ResolveInfo> candidateServices = pm.queryIntentServices(resolveIntent, 0);
		for (ResolveInfo ri: candidateServices) {
			if ((ri.serviceInfo == null) || (!ri.serviceInfo.packageName.equals(packageName))) {
				continue;
			}
			
			Intent intent = new Intent();
		    intent.setComponent(new ComponentName(context, ri.serviceInfo.name));
		    
		    LibLog.d(TAG, "Invoking original service (" + ri.serviceInfo.name + ")");
		    context.startService(intent);
		    return;
		}

		// Reached only when neither an activity nor a service of this package answers the action.
		throw new RuntimeException("Garbero could not find original entry point -- is the manifest file correct?");
	}
	
	public GarberoInstrumentation() {
	}

	public Activity getCurrentActivity() {
		return currentActivity.get();
	}
	
	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
		// Set before the entry point starts, so a later Garbero.init sees a non-null
		// instrumentation and does not start it again.
		Garbero.instrumentation = this;
		invokeOriginalEntryPoint(getTargetContext());
	}
}
