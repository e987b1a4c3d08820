package com.garbero.android.instrumentations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garbero.android.Garbero;
import com.garbero.android.HostTestCase;
import com.garbero.android.ui.ProblemActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The host turns the screenshot cache on and off; screenshots are taken either way.
 */
public class ScreenshotCacheTest extends HostTestCase {

	@Test
	public void cacheSwitchesWithTheInstrumentation() throws Exception {
		// without a session there is no instrumentation, and the switch is ignored
		Garbero.setScreenshotCacheEnabled(true);
		assertFalse(Garbero.isScreenshotCacheEnabled());

		logInAndShowHost();
		Garbero.setScreenshotCacheEnabled(true);
		assertTrue(Garbero.isScreenshotCacheEnabled());
		Garbero.problem();
		// the tester asks for one more screenshot
		Intent report = shadowOf(app).getNextStartedActivity();
		ProblemActivity activity = Robolectric.buildActivity(ProblemActivity.class, report).setup().get();
		activity.findViewByName("next_screenshot").performClick();
		Garbero.setScreenshotCacheEnabled(false);
		assertFalse(Garbero.isScreenshotCacheEnabled());
		Garbero.problem();
		assertEquals(2, Garbero.getClient().getScreenshotPathList().size());
		for (String path : Garbero.getClient().getScreenshotPathList()) {
			assertTrue(new File(path).length() > 0);
		}
	}
}
