/*
 * Tests ClientConfig against a host whose res/raw/garbero holds a given properties text.
 * hostWithConfig wraps the application in a ContextWrapper whose Resources resolve that one raw
 * name to RAW_GARBERO and serve the text from memory, while every other lookup goes to the real
 * resources. Tests load such contexts directly or pass them to Garbero.startNewSession.
 * resetConfig loads an empty file after each test, so later tests start from the defaults.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.garbero.android.logic.ClientConfig;
import com.garbero.android.session.Session;
import com.garbero.stub.ServerStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The modes and the host's res/raw/garbero properties.
 */
public class ConfigTest extends HostTestCase {
	private static final int RAW_GARBERO = 0x7f0f0001;

	/** The host app with res/raw/garbero holding the given properties. */
	private Context hostWithConfig(final String properties) {
		Resources base = app.getResources();
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String defType, String defPackage) {
				// Only the exact triple of name garbero, type raw and the app's package is
				// redirected; a differing package or type falls through to the real lookup.
				if (name.equals("garbero") && defType.equals("raw") && defPackage.equals(app.getPackageName())) {
					return RAW_GARBERO;
				}
				return super.getIdentifier(name, defType, defPackage);
			}

			@Override
			public InputStream openRawResource(int id) {
				// getBytes uses the default charset, which is enough for the ASCII properties
				// these tests pass.
				return id == RAW_GARBERO ? new ByteArrayInputStream(properties.getBytes()) : super.openRawResource(id);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	@After
	public void resetConfig() {
		// an empty file sets every key back to its default
		ClientConfig.get().load(hostWithConfig(""));
	}

	@Test
	public void silentModeFromRawConfigLogsInAnonymously() throws Exception {
		assertTrue(Garbero.startNewSession(hostWithConfig("MODE=Silent\n"), KEY));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for a session key from the server and an anonymous active session; silent
				// mode also reports itself in the login request as SILENT_MODE.
				return !server.getSessionKeys().isEmpty() && Garbero.getClient().getActiveSession().isAnonymous();
			}
		});
		ServerStub.Request login = server.getRequests("/device/login").get(0);
		assertEquals("SILENT_MODE", login.json.getString("mode"));
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		Session session = Garbero.getClient().getActiveSession();
		assertFalse(session.isOffline());
	}

	@Test
	public void rawConfigKeysAndModePresets() {
		ClientConfig cfg = ClientConfig.get();
		// keys given in the file override the mode's preset
		cfg.load(hostWithConfig("MODE=Silent\nALLOW_FEEDBACK=true\n"));
		assertTrue(cfg.isInAnonymousMode());
		assertTrue(cfg.allowsFeedback());
		assertTrue(cfg.ignoresUpdates());
		// Market keeps the flags as they are; QA resets them
		cfg.setMode(Garbero.Mode.Market);
		assertTrue(cfg.isInAnonymousMode());
		cfg.setMode(Garbero.Mode.QA);
		assertFalse(cfg.isInAnonymousMode());
		assertTrue(cfg.allowsFeedback());
		assertFalse(cfg.ignoresUpdates());
		// no file keeps what there is
		cfg.load(app);
		assertFalse(cfg.isInAnonymousMode());
		try {
			// Mode names are matched case-sensitively: silent is rejected with
			// IllegalArgumentException, while Silent loads.
			cfg.load(hostWithConfig("MODE=silent\n"));
			fail("unknown mode accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
		// a disabled library does not start
		assertFalse(Garbero.startNewSession(hostWithConfig("GARBERO_DISABLED=true\n"), KEY));
		// A disabled config makes startNewSession return false and leaves no client.
		assertNull(Garbero.getClient());
	}
}
