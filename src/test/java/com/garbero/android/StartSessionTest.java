/*
 * Starts a session for a key while no stub server is running, then checks that
 * files/garbero_sessions holds exactly one folder and that its name starts with "$local$".
 * tearDown ends any client that is left, so no session carries over into later tests.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartSessionTest {

	@After
	public void tearDown() {
		if (Garbero.getClient() != null) Garbero.end();
	}

	@Test
	public void startWithoutServerLeavesSessionFolder() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(Garbero.startNewSession(app, "no-server-key"));
		File[] sessions = new File(app.getFilesDir(), "garbero_sessions").listFiles();
		assertEquals(1, sessions.length);
		assertTrue(sessions[0].getName().startsWith("$local$"));
	}
}
