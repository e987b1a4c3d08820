package com.garbero.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.example.host.HostActivity;
import com.garbero.android.Garbero;
import com.garbero.android.HostTestCase;
import com.garbero.android.Log;
import com.garbero.stub.ServerStub;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * With withUtest the host's login is followed by TestCycleActivity; the chosen cycle goes
 * out as ut_test_cycle_id with the messages, and the next session starts with it.
 */
public class TestCycleTest extends HostTestCase {
	@Rule
	public TestName test = new TestName();

	/** The typed id is asked for when the application has no test cycles. */
	@Override
	protected ServerStub.App hostApp() {
		if (test.getMethodName().startsWith("typed")) {
			return new ServerStub.App(KEY, "com.example.host").tester(EMAIL, "Tester", PASSWORD);
		}
		if (test.getMethodName().startsWith("malformed")) {
			return super.hostApp().testCycle(8, null);
		}
		return super.hostApp();
	}

	/** Logs the host in with the test cycle selection on; returns the activity started after login. */
	private TestCycleActivity login() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY, true);
		// the instrumentation launches the host's entry activity
		Robolectric.buildActivity(HostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		final Intent[] started = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent intent = shadowOf(app).getNextStartedActivity();
				if (intent != null && intent.getComponent().getClassName().equals(TestCycleActivity.class.getName())) {
					started[0] = intent;
				}
				return started[0] != null;
			}
		});
		return Robolectric.buildActivity(TestCycleActivity.class, started[0]).setup().get();
	}

	/** The ut_test_cycle_id of the messages request that carries the host's next log line */
	private int sentCycleId() throws Exception {
		Log.i("Host", "after the test cycle choice");
		Garbero.flush();
		final ServerStub.Request[] request = new ServerStub.Request[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (ServerStub.Request r : server.getRequests("/device/messages")) {
					if (r.body.contains("after the test cycle choice")) {
						request[0] = r;
					}
				}
				return request[0] != null;
			}
		});
		return request[0].json.getInt("ut_test_cycle_id");
	}

	@Test
	public void chosenCycleIsSentWithTheMessages() throws Exception {
		TestCycleActivity activity = login();
		ListView list = (ListView) activity.findViewByName("users_list");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

		assertTrue(activity.isFinishing());
		assertEquals(7, sentCycleId());
	}

	@Test
	public void nextSessionStartsWithTheLastChoice() throws Exception {
		TestCycleActivity activity = login();
		ListView list = (ListView) activity.findViewByName("users_list");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Garbero.end();

		Garbero.startNewSession(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.getSessionKeys().size() == 2;
			}
		});
		assertEquals(7, sentCycleId());
	}

	@Test
	public void typedIdMustBeANumber() throws Exception {
		TestCycleActivity activity = login();
		assertEquals(1, ((ViewFlipper) activity.findViewByName("layouts_flipper")).getDisplayedChild());
		EditText id = (EditText) activity.findViewByName("email_edit");
		id.setText("seven");
		activity.findViewByName("btn_login").performClick();
		assertEquals("please select test cycle", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		id.setText("12");
		activity.findViewByName("btn_login").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(12, sentCycleId());
	}

	@Test
	public void malformedListIsIgnored() throws Exception {
		// a cycle without a name: the list is dropped, and the id is asked for
		TestCycleActivity activity = login();
		assertEquals(1, ((ViewFlipper) activity.findViewByName("layouts_flipper")).getDisplayedChild());
	}

	@Test
	public void backChoosesNone() throws Exception {
		TestCycleActivity activity = login();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
		assertEquals(-1, sentCycleId());
	}
}
