package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.example.host.HostActivity;
import com.garbero.stub.ServerStub;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * An uncaught exception in the host is reported with a screenshot, stored with the crash
 * flag, handed on to the handler installed before, and uploaded at the next start at the latest.
 */
public class CrashReportTest extends SessionTestCase {

	private Thread.UncaughtExceptionHandler original;

	/** What the handler installed before Garbero got */
	private Throwable passedOn;

	@Before
	public void installHandler() {
		original = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				passedOn = e;
			}
		});
	}

	@After
	public void restoreHandler() {
		if (Garbero.getClient() != null) {
			Garbero.end();
		}
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	/** Logs in, shows the host's activity and lets the exception reach the default handler. */
	private void crash(Throwable ex) throws Exception {
		logIn();
		Robolectric.buildActivity(HostActivity.class).setup();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
		assertSame(ex, passedOn);
	}

	@Test
	public void crashIsStoredWithScreenshotAndUploaded() throws Exception {
		crash(new IllegalStateException("boom"));
		File dir = new File(sessionsDir(), server.getSessionKeys().get(0));
		assertTrue(new File(dir, "has_crash").exists());
		// The report may go out at once; at the latest it goes out after the next start.
		Garbero.end();
		logIn();
		JSONObject report = received("ISSUE", "type", "CRASH");
		assertNotNull(report);
		JSONObject data = report.getJSONObject("data");
		assertEquals("java.lang.IllegalStateException -> boom", data.getString("message"));
		assertEquals(getClass().getName() + ".crashIsStoredWithScreenshotAndUploaded",
				data.getJSONObject("debug_info").getString("function"));
		// one screenshot, so one upload slot is asked for
		assertEquals(1, data.getInt("num_attachments"));
		String issueId = data.getString("issue_id");
		List<ServerStub.Upload> uploads = server.waitForUploads(1, 5000);
		assertEquals(1, uploads.size());
		assertEquals(issueId, uploads.get(0).issueId);
		assertEquals("screenshot", uploads.get(0).field);
		assertEquals("screenshot0_" + issueId + ".png", uploads.get(0).fileName);
		assertEquals("image/png", uploads.get(0).contentType);
	}

	@Test
	public void crashBeforeAnyLoginIsHandedOn() throws Exception {
		assertTrue(Garbero.init(app));
		Throwable ex = new IllegalStateException("early");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
		assertSame(ex, passedOn);
		Garbero.clear();
	}

	@Test
	public void assertionIsReportedAsAssertAfterARestartToo() throws Exception {
		logIn();
		Garbero.end();
		crash(new AssertionError("must hold"));
		JSONObject report = received("ISSUE", "type", "ASSERT");
		assertNotNull(report);
		assertEquals("must hold", report.getJSONObject("data").getString("message"));
	}
}
