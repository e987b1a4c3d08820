/*
 * Checks what ConditionWatcher reports to the server stub: the initial_condition object inside the
 * /device/login request, and the CONDITION messages that Garbero.flush uploads after the test
 * changes the device through broadcasts, a simulated location or a configuration change. Each test
 * first calls login, which starts a session and blocks until the wanted filter is hooked, so later
 * broadcasts meet registered receivers. Every device change is followed by idling the main looper,
 * because Robolectric delivers broadcasts there and nothing reaches the watcher until it runs.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.garbero.android.common.Configuration.Filter;
import com.garbero.android.logic.ConditionWatcher;
import com.garbero.stub.ServerStub;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The device snapshot at login, and condition monitoring after it.
 */
public class ConditionTest extends HostTestCase {

	/** The server asks for power, screen and location only. */
	@Override
	protected ServerStub.App hostApp() {
		// HostTestCase.startServer calls this before starting the server, so the filters hold from
		// the first login; networking is switched off here, which
		// onlyChangedValuesOfAskedFiltersAreSent relies on when it expects Network to be unhooked.
		return super.hostApp().filter("power", true).filter("screen", true).filter("location", true).filter("networking", false);
	}

	/** Starts the host with preset credentials and waits until the login has hooked the filter. */
	private ConditionWatcher login(final Filter hooked) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY);
		// idleUntil advances the main looper in 100 ms steps and fails after 10 s, so a filter
		// that never hooks fails the test instead of hanging it.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Garbero.getClient().getConditionWatcher().isHooked(hooked);
			}
		});
		return Garbero.getClient().getConditionWatcher();
	}

	private void battery(int level) {
		// The level is out of a scale of 100, so battery(50) means half charge; plugged is 0 in
		// every call, so two calls differ only in level. The broadcast is sticky, so a receiver
		// registered later still gets the last one.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void configurationChanged() {
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Uploads what is stored and returns the CONDITION messages once count have arrived. */
	private List<JSONObject> conditions(int count) throws Exception {
		Garbero.flush();
		List<JSONObject> res = server.waitForMessages("CONDITION", count, 10000);
		// Asserting the exact count makes a missing or an extra CONDITION message fail the test,
		// not only a late one.
		assertEquals(count, res.size());
		return res;
	}

	@Test
	public void loginSendsInitialCondition() throws Exception {
		// a Turkish default locale lowercases "I" to a dotless "\u0131"
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			login(Filter.Screen);
		} finally {
			// Restored in finally so that a failing login does not leave later tests running under
			// the Turkish locale.
			Locale.setDefault(locale);
		}
		JSONObject cond = server.getRequests("/device/login").get(0).json.getJSONObject("initial_condition");
		for (String key : new String[] { "screen", "power", "location", "networking", "telephony", "system", "build" }) {
			assertNotNull(key, cond.optJSONObject(key));
		}
		assertEquals("wifi", cond.getJSONObject("networking").getString("active-interface"));
		// this machine's /proc/cpuinfo has no "Processor" line
		assertFalse(cond.getJSONObject("system").getString("cpu").startsWith("null"));
		assertEquals(80, cond.getJSONObject("power").getJSONObject("battery").getInt("level"));
		assertEquals(1, cond.getJSONObject("build").getInt("launch_count"));
	}

	@Test
	public void changesAreSentUntilEnd() throws Exception {
		ConditionWatcher watcher = login(Filter.Screen);
		battery(50);
		RuntimeEnvironment.setQualifiers("+land");
		configurationChanged();
		// The messages are expected in the order the changes were made: the battery change first,
		// the landscape change second.
		List<JSONObject> msgs = conditions(2);
		assertEquals(50, msgs.get(0).getJSONObject("data").getJSONObject("power").getJSONObject("battery").getInt("level"));
		assertEquals("landscape", msgs.get(1).getJSONObject("data").getJSONObject("screen").getString("orientation"));

		Garbero.end();
		// After end, both filters are unhooked and no receiver for either broadcast is left
		// registered.
		assertFalse(watcher.isHooked(Filter.Power) || watcher.isHooked(Filter.Screen));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)).isEmpty());
	}

	@Test
	public void onlyChangedValuesOfAskedFiltersAreSent() throws Exception {
		ConditionWatcher watcher = login(Filter.Screen);
		battery(80);
		configurationChanged();
		// unchanged states
		battery(80);
		configurationChanged();
		// a filter the server did not ask for
		assertFalse(watcher.isHooked(Filter.Network));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		battery(60);
		// Between battery(80) and battery(60) only the level changes, so the power object of the
		// last message is expected to carry the battery level but no state.
		JSONObject power = conditions(3).get(2).getJSONObject("data").getJSONObject("power");
		// only the changed value
		assertFalse(power.has("state"));
		assertEquals(60, power.getJSONObject("battery").getInt("level"));
	}

	@Test
	public void locationChangeIsSent() throws Exception {
		// Granted before login, which waits for the Location filter to be hooked.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		login(Filter.Location);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.05);
		location.setLongitude(14.5);
		location.setTime(java.lang.System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject geo = conditions(1).get(0).getJSONObject("data").getJSONObject("location").getJSONObject("geo");
		assertEquals(46.05, geo.getDouble("latitude"), 1e-9);
		assertEquals(14.5, geo.getDouble("longitude"), 1e-9);
	}

	@Test
	public void connectivityTakesOfflineSessionOnline() throws Exception {
		// the server cannot be reached at login: the default filter hooks networking
		Garbero.setServerURL("http://127.0.0.1:1");
		login(Filter.Network);
		assertTrue(server.getRequests("/device/login").isEmpty());
		// Pointing back at the server before the broadcast lets the stored session log in once
		// connectivity returns; the broadcast carries the current active network info as
		// EXTRA_NETWORK_INFO.
		Garbero.setServerURL(server.getURL());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				cm.getActiveNetworkInfo()));
		// the stored session logs in and takes the server's key
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Done when the server has issued a key and the active session holds that first
				// key.
				return !server.getSessionKeys().isEmpty()
						&& server.getSessionKeys().get(0).equals(Garbero.getClient().getActiveSession().getSessionKey());
			}
		});
	}
}
