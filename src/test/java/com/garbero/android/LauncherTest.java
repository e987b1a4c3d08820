package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.host.HostActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app is launched through the library's LauncherActivity, which hands over to the host's own
 * entry (action com.garbero.android.LAUNCH); so does the instrumentation once it starts.
 */
public class LauncherTest extends HostTestCase {

	/** The started activities of the given class, newest first. */
	private List<Intent> started(Class<?> activityClass) {
		List<Intent> res = new ArrayList<Intent>();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(activityClass.getName())) {
				res.add(next);
			}
		}
		return res;
	}

	@Test
	public void launcherAndInstrumentationHandOverToTheHostsEntry() throws Exception {
		// a launcher finds it through the app's launch intent
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		assertTrue(launcher.isFinishing());
		List<Intent> entries = started(HostActivity.class);
		assertEquals(1, entries.size());
		assertTrue((entries.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// the host starts a session, which starts the instrumentation: it hands over too
		Robolectric.buildActivity(HostActivity.class, entries.get(0)).setup();
		assertTrue(Garbero.getInstrumentation() != null);
		entries = started(HostActivity.class);
		assertEquals(1, entries.size());
		// the entry it started runs through it
		HostActivity host = Robolectric.buildActivity(HostActivity.class, entries.get(0)).setup().get();
		assertSame(host, Garbero.getInstrumentation().getCurrentActivity());
	}
}
