/*
 * Detects a shake from accelerometer readings and reports it to registered listeners. enable() and
 * disable() set whether detection is wanted, while pause() and resume() register or unregister the
 * sensor listener only within that setting. Each sensor event updates a smoothed acceleration that
 * is shared across events; crossing the threshold upwards dispatches to every listener that is
 * still reachable. Listeners are held weakly, and the list is guarded by a lock on the class
 * object, so all detectors share one lock.
 */
package com.garbero.android.ui.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ShakeDetector {
	private static final String TAG = ShakeDetector.class.getSimpleName();

	/**
	 * Compared against the smoothed value, which is 0.9 times the excess over gravity, so a report
	 * needs a reading of about 9.81 + 7 / 0.9 ≈ 17.6 m/s².
	 */
	private static final float SHAKE_THRESHOLD = 7;
	/**
	 * Minimum gap in milliseconds between two reported shakes.
	 */
	protected static final long SHAKE_TIMEOUT = 1500;

	/**
	 * Whether detection is wanted; resume() registers the sensor listener only while this is true.
	 */
	private boolean enabled = false;

	public boolean isEnabled() {
		return enabled;
	}

	private SensorManager sensorManager;
	private boolean listening = false;

	public boolean isListening() {
		return listening;
	}

	public interface OnDeviceShakenListener {
		void onDeviceShaken(float acceleration);
	}

	/**
	 * Weak references, so registering does not keep a listener alive; cleared entries are dropped
	 * during dispatch.
	 */
	private List<WeakReference<OnDeviceShakenListener>> deviceShakenListeners = Collections.synchronizedList(new ArrayList<WeakReference<OnDeviceShakenListener>>());

	/**
	 * Both start at gravity so that a device lying still adds no difference on the first event.
	 */
	private float lastAcceleration = SensorManager.GRAVITY_EARTH;
	private float currentAcceleration = SensorManager.GRAVITY_EARTH;
	/**
	 * The deltas add up over time, so this equals 0.9 × (current magnitude − gravity) rather than
	 * a decaying average.
	 */
	private float acceleration = 0;

	public ShakeDetector(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@SuppressWarnings("all")
	@Override
	protected void finalize() {
		// Unregisters the sensor listener if the detector is collected while still listening.
		disable();
		try {
			super.finalize();
		} catch (Throwable ignore) {
		}
	}

	public void addOnDeviceShakenListener(OnDeviceShakenListener dsl) {
		if (dsl == null)
			throw new IllegalArgumentException("Listener must not be null");
		// Locks the class object, the same lock dispatch holds, so adding cannot overlap an
		// ongoing delivery from any detector.
		synchronized (ShakeDetector.class) {
			deviceShakenListeners.add(new WeakReference<OnDeviceShakenListener>(dsl));
		}
	}

	public boolean removeOnDeviceShakenListener(OnDeviceShakenListener dsl) {
		if (dsl == null)
			throw new IllegalArgumentException("Listener must not be null");
		boolean result = false;
		synchronized (ShakeDetector.class) {
			// The matching logic lives in the shared helper, which gets the list and the listener
			// to drop.
			result = Common.removeFromReferencesList(deviceShakenListeners, dsl);
		}
		return result;
	}

	public void enable() {
		this.enabled = true;
		resume();
	}

	public void disable() {
		// Unregisters before clearing the flag, so a later resume() stays inert until enable() is
		// called again.
		pause();
		this.enabled = false;
	}

	public void setEnabled(boolean enabled) {
		if (enabled)
			enable();
		else
			disable();
	}

	public void pause() {
		// The flag prevents a second unregister, and keeps enabled untouched so that resume() can
		// register again.
		if (listening) {
			sensorManager.unregisterListener(sensorListener);
			listening = false;
		}
	}

	public void resume() {
		if (enabled && !listening) {
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			listening = true;
		}
	}

	private final SensorEventListener sensorListener = new SensorEventListener() {

		// Starts at zero, so the first shake is always far enough from the previous one to be
		// reported.
		private long prevShakeTime;

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			lastAcceleration = currentAcceleration;
			currentAcceleration = (float) Math.sqrt((x * x + y * y + z * z));
			// The step from the previous magnitude. For example, from 9.81 to 20.0 the step is
			// 10.19, which adds 9.17 to the smoothed value and crosses 7.
			float delta = currentAcceleration - lastAcceleration;
			float newAcceleration = acceleration + delta * 0.9f;
			// Report a shake only when the threshold is crossed upwards.
			if (newAcceleration >= SHAKE_THRESHOLD) {
				if (acceleration < SHAKE_THRESHOLD) {
					LibLog.d(TAG, "Detected shake (acceleration = " + Float.toString(newAcceleration) + " m/s^2");
					// Within 1500 ms of the previous crossing the shake is only logged. The time
					// below is still updated, so repeated shaking keeps the quiet window open.
					if ((System.currentTimeMillis() - prevShakeTime) > SHAKE_TIMEOUT) {
						dispatchDeviceShaken(newAcceleration);
					}
					prevShakeTime = System.currentTimeMillis();
				}
			}
			// Stored even below threshold, so the next event can tell an upward crossing from a
			// value that stays above.
			acceleration = newAcceleration;
		}

		private void dispatchDeviceShaken(float acceleration) {
			synchronized (ShakeDetector.class) {
				// A copy, as a listener may remove itself (the client does while a report is open).
				Iterator<WeakReference<OnDeviceShakenListener>> i = new ArrayList<WeakReference<OnDeviceShakenListener>>(deviceShakenListeners).iterator();
				while (i.hasNext()) {
					WeakReference<OnDeviceShakenListener> ref = i.next();
					OnDeviceShakenListener dsl = ref.get();
					// A cleared reference means the listener was collected. It is removed from the
					// live list; the copy being iterated stays unchanged.
					if (dsl != null)
						dsl.onDeviceShaken(acceleration);
					else
						deviceShakenListeners.remove(ref);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		};

	};

}
