package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garbero.stub.ServerStub;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * A login reply whose bootstrap carries an update gives the update toast and the update
 * notification; a mandatory update (CANT_RUN) stops logging; IGNORE_UPDATES skips it all.
 */
public class UpdateNoticeTest extends HostTestCase {
	private static final String LINK = "http://downloads.example/host-1.3.apk";

	private ServerStub.App hostApp;
	private volatile boolean loginFinished;

	/** Held here, as Garbero keeps its listeners weakly */
	private final Garbero.OnLoginFinishedListener loginListener = new Garbero.OnLoginFinishedListener() {
		public void onLoginFinished(boolean success) {
			loginFinished = true;
		}
	};

	@Override
	protected ServerStub.App hostApp() {
		hostApp = super.hostApp();
		return hostApp;
	}

	/** Starts the host's session with preset credentials; runs the main looper until the reply is handled. */
	private void login(Garbero.Mode mode) throws Exception {
		Garbero.addOnLoginFinishedListener(loginListener);
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY, mode, false);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return loginFinished;
			}
		});
		// the login thread hands the reply to its handler right after telling the listeners
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The update notification: the one that cancels itself when tapped */
	private Notification updateNotification() {
		for (Notification n : notifications()) {
			if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void recommendedUpdateShowsToastAndNotificationThatOpensTheLink() throws Exception {
		hostApp.latest(4, "1.3").update(LINK, false);
		login(null);

		assertEquals("A newer version than 1.2 (3) is available. Please install the update.", ShadowToast.getTextOfLatestToast());
		updateNotification().contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(started.getAction())) {
			started = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Uri.parse(LINK), started.getData());
		assertEquals(2, notifications().size());
	}

	@Test
	public void noUpdateAtLatestVersion() throws Exception {
		hostApp.latest(3, "1.2").update(LINK, false);
		login(null);

		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(updateNotification());
	}

	@Test
	public void mandatoryUpdateStopsLogging() throws Exception {
		hostApp.latest(4, "1.3").update(LINK, true);
		login(null);

		assertEquals("Version 1.2 (3) can no longer be tested. Please install the update.", ShadowToast.getTextOfLatestToast());
		// the session's notification is gone, the update notification stays
		assertEquals(1, notifications().size());
		assertTrue(updateNotification() != null);
		Log.i("Host", "after a mandatory update");
		Garbero.flush();
		assertTrue(server.waitForMessages("LOG", 1, 1000).isEmpty());
	}

	@Test
	public void silentModeIgnoresUpdates() throws Exception {
		hostApp.latest(4, "1.3").update(LINK, true);
		login(Garbero.Mode.Silent);

		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(updateNotification());
	}
}
