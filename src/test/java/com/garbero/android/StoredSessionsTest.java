package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * A session that an earlier run left on disk logs in after the next login, uploads what it
 * stored and has its folder cleaned.
 */
public class StoredSessionsTest extends SessionTestCase {

	/** A phone, not an emulator: offline, the default configuration keeps no log lines of those. */
	@Before
	public void realDevice() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a7e91b04d68");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceSoftwareVersion("01");
	}

	@Test
	public void offlineSessionOfEarlierRunIsUploadedAndCleaned() throws Exception {
		// The earlier run could not reach the server.
		Garbero.setServerURL("http://127.0.0.1:1");
		logIn();
		Log.i("T", "offline line");
		assertTrue(sessionDir().getName().startsWith("$local$"));
		assertEquals(1, files(sessionDir(), "messages").size());
		Garbero.end();

		Garbero.setServerURL(server.getURL());
		logIn();
		JSONObject line = received("LOG", "message", "offline line");
		assertNotNull(line);
		// It logged in on its own, apart from the active session.
		assertEquals(2, server.getSessionKeys().size());
		assertTrue(server.getMessages(Garbero.getClient().getActiveSession().getSessionKey()).isEmpty());
		// Once its queue has stayed empty for a poll (60 s), the stored session leaves and its
		// folder is cleaned.
		String active = sessionDir().getName();
		for (int i = 0; i < 90 && sessionsDir().list().length > 1; i++) {
			Thread.sleep(1000);
		}
		assertEquals(Arrays.asList(active), Arrays.asList(sessionsDir().list()));
	}
}
