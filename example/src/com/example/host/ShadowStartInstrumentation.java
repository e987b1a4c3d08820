// The system's part under Robolectric: starts the instrumentation the app asks for (see the class comment).
package com.example.host;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityThread.ActivityThreadReflector;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowInstrumentation.InstrumentationReflector;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The system's part under Robolectric: when the app asks to start an instrumentation that its
 * manifest declares (Garbero.init does), create it and drive the app's activities through it, as
 * the system would.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStartInstrumentation extends ShadowContextImpl {

	@Implementation
	protected boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
		Instrumentation instrumentation;
		try {
			instrumentation = (Instrumentation) Class.forName(className.getClassName()).newInstance();
		} catch (Exception e) {
			return false;
		}
		ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
		Application app = RuntimeEnvironment.getApplication();
		reflector(InstrumentationReflector.class, instrumentation).init(thread, app, app, className, null, null);
		// The process keeps its receivers, sticky broadcasts and started activities.
		Object from = Shadow.extract(thread.getInstrumentation());
		Object to = Shadow.extract(instrumentation);
		for (Field field : ShadowInstrumentation.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("realObject")) {
				ReflectionHelpers.setField(ShadowInstrumentation.class, to, field.getName(),
						ReflectionHelpers.getField(from, field.getName()));
			}
		}
		reflector(ActivityThreadReflector.class, thread).setInstrumentation(instrumentation);
		// Instrumentation.finish reports to the thread's profiler, which a started process has.
		ReflectionHelpers.setField(thread, "mProfiler", ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(app.getClassLoader(), "android.app.ActivityThread$Profiler")));
		// The app runs in a task of its own, as the system's activity manager tells.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, HostActivity.class);
		task.numRunning = 1;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		instrumentation.onCreate(arguments);
		return true;
	}
}
