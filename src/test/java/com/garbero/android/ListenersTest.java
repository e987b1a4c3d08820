/*
 * Registers four login listeners: one that removes itself when told, one that is held, one removed
 * beforehand and one left unreferenced. It then logs in and checks the calls list. Only once and
 * held are told, in the order they were added, and held is told on the main looper.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The host's login listeners, held weakly and told on the main looper.
 */
public class ListenersTest extends HostTestCase {

	private final List<String> calls = new ArrayList<String>();

	private Garbero.OnLoginFinishedListener listener(final String name) {
		return new Garbero.OnLoginFinishedListener() {
			public void onLoginFinished(boolean success) {
				// The suffix records whether the call ran on the main looper.
				calls.add(name + " " + success + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
			}
		};
	}

	/** Adds a listener nobody holds and returns a weak reference to it. */
	private WeakReference<Garbero.OnLoginFinishedListener> addUnheld() {
		Garbero.OnLoginFinishedListener unheld = listener("unheld");
		Garbero.addOnLoginFinishedListener(unheld);
		return new WeakReference<Garbero.OnLoginFinishedListener>(unheld);
	}

	@Test
	public void heldListenerIsToldOnMainLooper() throws Exception {
		// a one-shot listener that removes itself while it is told
		Garbero.OnLoginFinishedListener once = new Garbero.OnLoginFinishedListener() {
			public void onLoginFinished(boolean success) {
				calls.add("once " + success);
				Garbero.removeOnLoginFinishedListener(this);
			}
		};
		Garbero.addOnLoginFinishedListener(once);
		Garbero.OnLoginFinishedListener held = listener("held");
		Garbero.OnLoginFinishedListener removed = listener("removed");
		Garbero.addOnLoginFinishedListener(held);
		Garbero.addOnLoginFinishedListener(removed);
		assertTrue(Garbero.removeOnLoginFinishedListener(removed));
		WeakReference<Garbero.OnLoginFinishedListener> unheld = addUnheld();
		// Up to 50 collections, 10 ms apart; the assert below then shows that the library keeps no
		// strong reference that would keep the unheld listener alive.
		for (int i = 0; i < 50 && unheld.get() != null; i++) {
			java.lang.System.gc();
			Thread.sleep(10);
		}
		assertNull(unheld.get());

		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSessionNow(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !calls.isEmpty();
			}
		});
		// once has no suffix because its entry never records the looper; its removing itself
		// during the call does not stop held from being told.
		assertEquals(Arrays.asList("once true", "held true on main"), calls);
	}
}
