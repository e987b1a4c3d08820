package com.garbero.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.host.Device;
import com.example.host.HostActivity;
import com.garbero.android.logic.ClientConfig;
import com.garbero.stub.ServerStub;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A host app (com.example.host) under Robolectric with the server stand-in it is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
	protected static final String KEY = HostActivity.API_KEY;
	protected static final String EMAIL = "tester@example.com";
	protected static final String PASSWORD = "secret";

	protected Application app;
	protected ServerStub server;

	/** The app the stand-in knows; tests may change it before the server starts. */
	protected ServerStub.App hostApp() {
		return new ServerStub.App(KEY, "com.example.host").tester(EMAIL, "Tester", PASSWORD)
				.tester("quick@example.com", "Quick", "").testCycle(7, "Cycle seven");
	}

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.setUp(app);
		server = new ServerStub(hostApp());
		server.start();
		System.setProperty(HostActivity.SERVER_PROPERTY, server.getURL());
		Garbero.setServerURL(server.getURL());
	}

	@After
	public void stopServer() {
		if (Garbero.getClient() != null) {
			Garbero.end();
		}
		ClientConfig.get().setMode(Garbero.Mode.QA);
		server.stop();
		Garbero.setServerURL(null);
	}

	/** The tester logs in with preset credentials; then the host's activity is shown, and current. */
	protected ActivityController<HostActivity> logInAndShowHost() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getSessionKeys().isEmpty();
			}
		});
		return Robolectric.buildActivity(HostActivity.class).setup();
	}

	/** The status-bar notifications the app shows */
	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Runs the main looper until an activity of the class is started; runs the host's own. */
	protected Intent nextStarted(final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
					if (i.getComponent().getClassName().equals(cls.getName())) {
						found[0] = i;
					} else if (i.getComponent().getClassName().equals(HostActivity.class.getName())) {
						Robolectric.buildActivity(HostActivity.class, i).setup();
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Runs the main looper, its clock going on, until the condition holds (10 s at most). */
	protected void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = java.lang.System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", java.lang.System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
