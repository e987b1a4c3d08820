/*
 * Starts Garbero the way a host does and checks the visible results: the stub server's recorded
 * requests, the latest toast, the status-bar notification, started activities and the stored
 * preferences. The tests use the app, server, key and credentials of HostTestCase. The predicate
 * helpers at the end are handed to idleUntil, which waits for a login, a notification text or a
 * toast. startNewSession sends /device/identify and then either opens the login screen or counts
 * down preset credentials. startNewSessionNow logs in at once and sends no identify. A failed
 * login, end() and the watchdog are each expected to remove the notification and the session.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garbero.android.common.Configuration;
import com.garbero.android.session.Session;
import com.garbero.android.ui.LoginActivity;
import com.garbero.stub.ServerStub;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * A scheduled login, a login now, preset credentials, end and the login results,
 * as a host starting Garbero runs them.
 */
public class SessionStartTest extends HostTestCase {

	@Test
	public void firstStartOpensLoginScreen() throws Exception {
		// a host that inits early shows its activities before a session schedules its login
		assertTrue(Garbero.init(app));
		// setup() runs the activity through create, start and resume, and pause() then leaves it
		// paused, so the session starts after a host activity has already been on screen.
		Robolectric.buildActivity(Activity.class).setup().pause();
		// The first start returns true; the last line of the test expects false from a second
		// start while this session is still active.
		assertTrue(Garbero.startNewSession(app, KEY));
		assertEquals("Testing is set up. Please log in to start.", ShadowToast.getTextOfLatestToast());
		// The login screen intent carries the application key, so the screen knows which app it
		// logs the tester in for.
		Intent login = nextStarted(LoginActivity.class);
		assertEquals(KEY, login.getStringExtra(LoginActivity.EXTRA_APP_KEY));
		// With no preset credentials the session only identifies the device: the notification
		// shows a pending login, there is one identify request and no login request yet.
		assertEquals("Logging in...", notificationText());
		assertEquals(1, server.getRequests("/device/identify").size());
		assertTrue(server.getRequests("/device/login").isEmpty());
		assertFalse(Garbero.startNewSession(app, KEY));
	}

	@Test
	public void presetCredentialsLogInAfterCountdown() throws Exception {
		// An empty e-mail is rejected with IllegalArgumentException before any session exists, so
		// fail() is reached only if it was accepted.
		try {
			Garbero.setCredentials(app, "", PASSWORD);
			fail("empty e-mail accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		assertTrue(Garbero.startNewSession(app, KEY));
		// Right after the start the countdown shows 6 s.
		assertEquals("Logging in as tester in 6 s. Tap to change.", notificationText());
		// Only 5 of the 6 seconds pass on the main looper, so the countdown has not run out and no
		// login request may have been sent yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(server.getRequests("/device/login").isEmpty());
		idleUntil(loggedIn());
		// Reads the e-mail back from the first login request's Basic header, which shows that the
		// preset credentials were used.
		assertEquals(EMAIL, loginEmail(0));
		idleUntil(notificationSays("Tap to report a problem."));
		Session session = Garbero.getClient().getActiveSession();
		assertFalse(session.isOffline());
		assertFalse(session.isAnonymous());
		// Preset credentials skip the login screen but not identify, which is still sent exactly
		// once.
		assertEquals(1, server.getRequests("/device/identify").size());
		Intent i;
		// Drains every started activity in turn; none of them may be the login screen, because the
		// preset credentials replace it.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			assertFalse(i.getComponent().getClassName().equals(LoginActivity.class.getName()));
		}
	}

	@Test
	public void startNowLogsInWithoutIdentify() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		// startNewSessionNow logs in without a countdown and sends no identify; a second call
		// while this session runs returns false.
		assertTrue(Garbero.startNewSessionNow(app, KEY));
		idleUntil(loggedIn());
		assertEquals(EMAIL, loginEmail(0));
		assertTrue(server.getRequests("/device/identify").isEmpty());
		assertFalse(Garbero.startNewSessionNow(app, KEY));
	}

	@Test
	public void failedLoginsTellTheTesterAndFinish() throws Exception {
		// wrong credentials: toast, cached credentials forgotten, client finished
		Garbero.setCredentials(app, EMAIL, "wrong");
		// The wrong password is stored as the preset credentials, so the login itself is the step
		// that fails.
		Garbero.startNewSessionNow(app, KEY);
		idleUntil(toastSays("Login failed: the e-mail or password is wrong."));
		// Credentials live in the private "garbero" preferences; after a rejected login neither
		// key is left.
		SharedPreferences prefs = app.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("email"));
		assertFalse(prefs.contains("password"));
		// The client remains, but it has no active session and shows no notification.
		assertNull(Garbero.getClient().getActiveSession());
		assertTrue(notifications().isEmpty());
		// Ends that client, which still exists, before the second start.
		Garbero.end();

		// an application key the server does not know
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		// Credentials are set again because the failed login removed them; this time the key is
		// one the stub does not know.
		Garbero.startNewSessionNow(app, "unknown-key");
		idleUntil(toastSays("Login failed: this application is not registered for testing."));
		assertNull(Garbero.getClient().getActiveSession());
	}

	@Test
	public void unreachableServerLeavesSessionOffline() throws Exception {
		// Port 1 on the loopback address accepts no connection, so the login cannot reach any
		// server.
		Garbero.setServerURL("http://127.0.0.1:1");
		// A one-element array lets the anonymous listener store a result that the test can read.
		final boolean[] result = new boolean[1];
		Garbero.OnLoginFinishedListener listener = new Garbero.OnLoginFinishedListener() {
			public void onLoginFinished(boolean success) {
				result[0] = success;
			}
		};
		Garbero.addOnLoginFinishedListener(listener);
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSessionNow(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends only when the listener reports success: a login that falls back to
				// offline still counts as successful.
				return result[0];
			}
		});
		Session session = Garbero.getClient().getActiveSession();
		assertTrue(session.isOffline());
		// Offline, the session uses a configuration with INFO as its minimum log level and the
		// screen, location and network condition filters.
		assertEquals("INFO", session.getConfiguration().getMinLogLevel());
		assertEquals(EnumSet.of(Configuration.Filter.Screen, Configuration.Filter.Location, Configuration.Filter.Network),
				session.getConfiguration().getConditionFilter());
	}

	@Test
	public void endRemovesNotification() throws Exception {
		try {
			// With no client at all, end() throws IllegalStateException.
			Garbero.end();
			fail("end() without a session");
		} catch (IllegalStateException e) {
			// expected
		}
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSessionNow(app, KEY);
		idleUntil(notificationSays("Tap to report a problem."));
		Session session = Garbero.getClient().getActiveSession();
		// After end(), the notification is gone, the session's upload thread has stopped and
		// getClient() returns null, so a second end() throws again.
		Garbero.end();
		assertTrue(notifications().isEmpty());
		assertFalse(session.getUploadThread().isAlive());
		assertNull(Garbero.getClient());
		try {
			Garbero.end();
			fail("second end()");
		} catch (IllegalStateException e) {
			// expected
		}
	}

	@Test
	public void watchdogEndsSessionWhenAppIsGone() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSessionNow(app, KEY);
		idleUntil(notificationSays("Tap to report a problem."));
		// the system no longer lists the app's task
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		// Once the activity manager lists no tasks for the app, the session is expected to end on
		// its own; the test waits until the client is gone and then checks that the notification
		// went with it.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Garbero.getClient() == null;
			}
		});
		assertTrue(notifications().isEmpty());
	}

	// helpers

	private Callable<Boolean> loggedIn() {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once the stub has handed out any session key, that is, once a login request
				// has succeeded.
				return !server.getSessionKeys().isEmpty();
			}
		};
	}

	/** Text of the one status-bar notification. */
	private String notificationText() {
		List<Notification> all = notifications();
		// Fails the calling test unless exactly one notification is shown; String.valueOf turns a
		// missing text into "null" instead of throwing.
		assertEquals(1, all.size());
		return String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private Callable<Boolean> notificationSays(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Because notificationText asserts a count of one, this predicate throws
				// AssertionError instead of returning false when zero or two notifications are
				// shown.
				return text.equals(notificationText());
			}
		};
	}

	private Callable<Boolean> toastSays(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Compares only against the latest toast, so an earlier toast with the same text
				// does not count.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** E-mail of the index-th login request's Basic authorization. */
	private String loginEmail(int index) throws Exception {
		ServerStub.Request login = server.getRequests("/device/login").get(index);
		String auth = login.headers.getFirst("Authorization").substring("Basic ".length());
		String plain = new String(java.util.Base64.getDecoder().decode(auth), "UTF-8");
		return plain.substring(0, plain.indexOf(':'));
	}
}
