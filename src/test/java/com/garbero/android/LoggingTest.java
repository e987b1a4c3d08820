package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.example.host.HostActivity;
import com.garbero.stub.ServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Lines logged through com.garbero.android.Log and Garbero.log reach the stand-in with tag,
 * level and debug info, filtered by the server's level; android.util.Log gets every line.
 */
public class LoggingTest extends SessionTestCase {

	private ServerStub.App hostApp;

	@Override
	protected ServerStub.App hostApp() {
		return hostApp = super.hostApp();
	}

	@Test
	public void linesReachServerWithTagLevelAndDebugInfo() throws Exception {
		logIn();
		Robolectric.buildActivity(HostActivity.class).setup();
		Log.v("T", "v line");
		Log.d("T", "d line");
		Log.i("T", "i line");
		Log.w("T", "w line");
		Log.e("T", "e line");
		Log.wtf("T", "wtf line");
		assertEquals(13, Log.println(Log.WARN, "T", "println line"));
		Garbero.log(Garbero.ERROR, "T", "garbero line");
		Garbero.flush();
		String[][] lines = { { "v line", "VERBOSE" }, { "d line", "VERBOSE" }, { "i line", "INFO" },
				{ "w line", "WARNING" }, { "e line", "ERROR" }, { "wtf line", "FATAL" },
				{ "println line", "WARNING" }, { "garbero line", "ERROR" } };
		for (String[] line : lines) {
			JSONObject m = received("LOG", "message", line[0]);
			assertNotNull(line[0], m);
			assertEquals(line[1], m.getJSONObject("data").getString("level"));
			assertEquals("T", m.getJSONObject("data").getString("tag"));
		}
		// The host's own line names where the host logged it.
		JSONObject info = received("LOG", "message", "Host started").getJSONObject("data").getJSONObject("debug_info");
		assertEquals("HostActivity.java", info.getString("file"));
		assertEquals(HostActivity.class.getName() + ".onCreate", info.getString("function"));
		assertTrue(info.getInt("line") > 0);
		assertEquals(7, ShadowLog.getLogsForTag("T").size());
	}

	@Test
	public void lineAsLongAsAPacketIsStoredAfterAFlush() throws Exception {
		logIn();
		Garbero.log(Garbero.ERROR, "T", "short line");
		Garbero.flush();
		// no packet is open now, and this line alone fills one
		String line = new String(new char[410000]).replace('\0', 'x');
		Garbero.log(Garbero.ERROR, "T", line);
		Garbero.flush();
		assertNotNull(received("LOG", "message", line));
	}

	@Test
	public void lineBelowServerLevelIsDropped() throws Exception {
		hostApp.loggingLevel("INFO");
		logIn();
		Log.v("T", "verbose line");
		Log.i("T", "info line");
		Garbero.flush();
		assertNotNull(received("LOG", "message", "info line"));
		// Both went into one packet, so the verbose line would have come with it.
		for (JSONObject m : server.waitForMessages("LOG", 0, 0)) {
			assertFalse("verbose line".equals(m.getJSONObject("data").optString("message")));
		}
		assertEquals(2, ShadowLog.getLogsForTag("T").size());
	}
}
