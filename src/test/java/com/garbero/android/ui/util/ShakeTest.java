package com.garbero.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.example.host.HostActivity;
import com.garbero.android.Garbero;
import com.garbero.android.HostTestCase;
import com.garbero.android.ui.ProblemActivity;


import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Shaking the device opens the problem report once the host turned it on.
 */
public class ShakeTest extends HostTestCase {

	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	/** A device with an accelerometer; the tester logs in and the host's activity is shown. */
	private ActivityController<HostActivity> startSession() throws Exception {
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		return logInAndShowHost();
	}

	private void accelerate(float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, y, z }).build());
	}

	private Intent nextProblemActivity() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(ProblemActivity.class.getName())) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void shakeOpensTheReport() throws Exception {
		startSession();
		assertTrue(sensors.getListeners().isEmpty());
		Garbero.setReportOnShakeEnabled(true);
		assertEquals(1, sensors.getListeners().size());
		// the device held still, then moved gently
		accelerate(0, 0, SensorManager.GRAVITY_EARTH);
		accelerate(1, 2, 11);
		assertNull(nextProblemActivity());
		// then shaken
		accelerate(12, 8, 25);
		assertTrue(nextProblemActivity() != null);
		assertEquals(1, Garbero.getClient().getScreenshotPathList().size());
	}

	@Test
	public void detectorAndNotificationFollowTheHostActivity() throws Exception {
		ActivityController<HostActivity> host = startSession();
		Garbero.setReportOnShakeEnabled(true);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		host.pause();
		assertTrue(sensors.getListeners().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		host.resume();
		assertEquals(1, sensors.getListeners().size());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// turned off, it stays off when the activity comes back
		Garbero.setReportOnShakeEnabled(false);
		host.pause().resume();
		assertTrue(sensors.getListeners().isEmpty());
		assertFalse(Garbero.isReportOnShakeEnabled());
	}
}
