/*
 * Starts sessions and works the single notification they post through its PendingIntents, as the
 * system would on a clear or a tap. notification() asserts that exactly one is posted. nextStarted
 * runs the main looper until the wanted activity starts, and sets up any host activity it meets on
 * the way.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.ProblemActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The status-bar notification a started session shows, and its three actions.
 */
public class NotificationTest extends HostTestCase {

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification() {
		List<Notification> all = shadowOf(manager()).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	private String text() {
		return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void clearedComesBackAndTapDuringCountdownOpensLoginScreen() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY);
		Notification shown = notification();

		// the tester clears it: it is posted again
		manager().cancelAll();
		// Sending deleteIntent after cancelAll is what the system does when the tester clears a
		// notification; idling then lets the app post it again.
		shown.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(manager()).size());

		// a tap during the countdown stops it and opens the login screen with the cached tester
		shown.contentIntent.send();
		Intent login = nextStarted(LoginActivity.class);
		assertEquals(EMAIL, login.getStringExtra(LoginActivity.EXTRA_EMAIL));
		assertEquals(PASSWORD, login.getStringExtra(LoginActivity.EXTRA_PASSWORD));
		// Seven seconds on the main looper's clock with no login request shows that the tap
		// stopped the countdown; the text stays at its pre-login value.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertTrue(server.getRequests("/device/login").isEmpty());
		assertEquals("Logging in...", text());
	}

	@Test
	public void tapAfterLoginReportsProblem() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSessionNow(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// This test uses startNewSessionNow and waits until the text shows the logged-in
				// state before tapping.
				return "Tap to report a problem.".equals(text());
			}
		});
		notification().contentIntent.send();
		assertNotNull(nextStarted(ProblemActivity.class));
	}
}
