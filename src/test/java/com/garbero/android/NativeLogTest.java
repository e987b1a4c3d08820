/*
 * Logs in, then calls NativeLog's static entry points with the values a host's native side would
 * pass, and flushes. It checks that the log line arrives as a LOG message tagged Native and the
 * crash as a single ISSUE of type PROBLEM.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A host's native side hands its log line and crash to the running client.
 */
public class NativeLogTest extends HostTestCase {

	@Test
	public void nativeLogAndCrashReachServer() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getSessionKeys().isEmpty();
			}
		});

		NativeLog.nativeLog("ERROR", "engine.c", 42, "render", "Native", "frame lost", "render\nmain");
		NativeLog.nativeCrash("Native", "SIGSEGV", "render\nmain");
		Garbero.flush();

		List<JSONObject> logs = server.waitForMessages("LOG", 1, 10000);
		JSONObject log = null;
		// Other LOG messages can arrive with it, so the loop picks the one tagged Native, keeping
		// the last match.
		for (JSONObject m : logs) {
			if ("Native".equals(m.getJSONObject("data").optString("tag"))) {
				log = m.getJSONObject("data");
			}
		}
		// The received list is the failure message, showing what came instead.
		assertNotNull(logs.toString(), log);
		assertEquals("frame lost", log.getString("message"));
		assertEquals("ERROR", log.getString("level"));
		assertEquals("DEBUG", log.getString("type"));
		JSONObject debug = log.getJSONObject("debug_info");
		assertEquals("engine.c", debug.getString("file"));
		assertEquals(42, debug.getInt("line"));
		assertEquals("render\nmain", debug.getString("stacktrace"));

		List<JSONObject> issues = server.waitForMessages("ISSUE", 1, 10000);
		assertEquals(1, issues.size());
		JSONObject issue = issues.get(0).getJSONObject("data");
		// The crash's second argument becomes the issue message and its third the stack trace.
		assertEquals("PROBLEM", issue.getString("type"));
		assertEquals("SIGSEGV", issue.getString("message"));
		assertEquals("render\nmain", issue.getJSONObject("debug_info").getString("stacktrace"));
	}
}
