package com.garbero.android;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * A host whose tester logs in with preset credentials, and what the stand-in and the files dir
 * show of its sessions.
 */
public abstract class SessionTestCase extends HostTestCase {

	/** Held here, as the library keeps its listeners weakly */
	private Garbero.OnLoginFinishedListener loginListener;

	/** Starts a session as the host does and runs the looper until its login has finished. */
	protected void logIn() throws Exception {
		final boolean[] finished = new boolean[1];
		loginListener = new Garbero.OnLoginFinishedListener() {
			public void onLoginFinished(boolean success) {
				finished[0] = true;
			}
		};
		Garbero.addOnLoginFinishedListener(loginListener);
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		assertTrue(Garbero.startNewSession(app, KEY));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return finished[0];
			}
		});
	}

	/** files/garbero_sessions */
	protected File sessionsDir() {
		return new File(app.getFilesDir(), "garbero_sessions");
	}

	/** The folder of the active session */
	protected File sessionDir() {
		return new File(sessionsDir(), Garbero.getClient().getActiveSession().getSessionKey());
	}

	/** The names of the files in a session folder that start with the prefix */
	protected static List<String> files(File dir, String prefix) {
		List<String> res = new ArrayList<String>();
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith(prefix)) {
				res.add(names[i]);
			}
		}
		return res;
	}

	/** Waits up to 10 s for a message of the group whose data field has the value, or returns null. */
	protected JSONObject received(String group, String field, String value) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (JSONObject m : server.waitForMessages(group, 0, 0)) {
				if (value.equals(m.getJSONObject("data").optString(field, null))) {
					return m;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}
}
