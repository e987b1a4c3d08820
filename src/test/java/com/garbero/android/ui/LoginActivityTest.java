/*
 * Drives the login screen that a first session start opens and checks which tester each path logs
 * in as, reading the e-mail from the Basic header of the stub's login requests. openLoginScreen
 * starts the session, waits for the login screen intent, builds that activity and waits for its
 * users list to get an adapter. The activity and usersList fields it sets are used by every test
 * and helper after it. Each test then taps a list row, fills in the form or presses anonymous
 * login, and waits with idleUntilFinishing for the screen to close.
 */
package com.garbero.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.host.HostActivity;
import com.garbero.android.Garbero;
import com.garbero.android.HostTestCase;
import com.garbero.stub.ServerStub;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tester login screen the first start opens, with its quick list, manual form and
 * anonymous login.
 */
public class LoginActivityTest extends HostTestCase {

	private LoginActivity activity;
	private ListView usersList;

	/**
	 * Starts the host's first session, runs the host's entry activity the instrumentation starts
	 * and opens the login screen the session asks for.
	 */
	private void openLoginScreen() throws Exception {
		openLoginScreen(false);
	}

	/**
	 * withUtest is passed as the third argument of startNewSession; only
	 * loginOpensTheTestCyclesOnce sets it, and that test expects a test cycle screen.
	 */
	private void openLoginScreen(boolean withUtest) throws Exception {
		Garbero.startNewSession(app, KEY, withUtest);
		final Intent[] login = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				// Drains the started intents in order: the host's entry activity is built so the
				// host is running, other intents are dropped, and the loop stops at the first
				// login screen intent.
				while (login[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
					if (i.getComponent().getClassName().equals(LoginActivity.class.getName())) {
						login[0] = i;
					} else if (i.getComponent().getClassName().equals(HostActivity.class.getName())) {
						Robolectric.buildActivity(HostActivity.class, i).setup();
					}
				}
				return login[0] != null;
			}
		});
		activity = Robolectric.buildActivity(LoginActivity.class, login[0]).setup().get();
		usersList = (ListView) activity.findViewByName("users_list");
		// The list's adapter may be set only after setup returns, so the tests wait for it before
		// using the list.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return usersList.getAdapter() != null;
			}
		});
	}

	private void idleUntilFinishing() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void quickListLogsInTheTesterTapped() throws Exception {
		openLoginScreen();
		// populateItems lays out the adapter's rows as child views, so getChildAt can reach them;
		// the stub offers two testers in this order.
		shadowOf(usersList).populateItems();
		assertEquals(2, usersList.getChildCount());
		assertEquals("Tester", rowName(0));
		assertEquals("Quick", rowName(1));
		// Taps the second row, so the login must use that tester's e-mail and not the first one's.
		usersList.performItemClick(usersList.getChildAt(1), 1, usersList.getAdapter().getItemId(1));
		idleUntilFinishing();
		assertEquals("quick@example.com", loginEmail(0));
		assertTrue(Garbero.getClient().getActiveSession().canLog());
	}

	@Test
	public void manualLoginRetriesAfterWrongPasswordAndIsCachedForNextStart() throws Exception {
		openLoginScreen();
		// Preset credentials are stored before the failed attempt so the test can check that a
		// wrong password removes them.
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		logInWith(EMAIL, "wrong");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && "The e-mail or password is wrong.".equals(shadowOf(latest).getMessage());
			}
		});
		// A wrong password keeps the screen open and shows a dialog; its positive button dismisses
		// it, so the form can be filled in again.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		SharedPreferences prefs = app.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("email"));
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		logInWith(EMAIL, PASSWORD);
		idleUntilFinishing();
		// A successful manual login stores the e-mail and password in the private preferences.
		assertEquals(EMAIL, prefs.getString("email", null));
		assertEquals(PASSWORD, prefs.getString("password", null));

		// the next start logs in with them after its countdown
		Garbero.end();
		// The next start logs in by itself with the stored credentials; it waits for a second
		// session key.
		Garbero.startNewSession(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.getSessionKeys().size() == 2;
			}
		});
		// Index 2, because login 0 was the wrong password, 1 the successful retry and 2 the
		// automatic login of the new start.
		assertEquals(EMAIL, loginEmail(2));
	}

	@Test
	public void loginOpensTheTestCyclesOnce() throws Exception {
		openLoginScreen(true);
		logInWith(EMAIL, PASSWORD);
		idleUntilFinishing();
		int screens = 0;
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(TestCycleActivity.class.getName())) {
				screens++;
			}
		}
		// Counts every started test cycle screen; a login made with withUtest must open exactly
		// one.
		assertEquals(1, screens);
	}

	@Test
	public void anonymousLoginMakesAnonymousSession() throws Exception {
		openLoginScreen();
		activity.findViewByName("btn_anon_login").performClick();
		idleUntilFinishing();
		assertEquals(ServerStub.ANONYMOUS_EMAIL, loginEmail(0));
		// The anonymous button logs in with the stub's anonymous e-mail, and the session reports
		// itself as anonymous.
		assertTrue(Garbero.getClient().getActiveSession().isAnonymous());
	}

	/**
	 * Finds the user_name view inside the row at that position; the rows must already be laid out
	 * by populateItems.
	 */
	private String rowName(int position) {
		return ((TextView) activity.getResourceManager().findViewByName(usersList.getChildAt(position), "user_name"))
				.getText().toString();
	}

	private void logInWith(String email, String password) {
		((EditText) activity.findViewByName("email_edit")).setText(email);
		EditText passwordEdit = (EditText) activity.findViewByName("password_edit");
		// The password field must hide its text: the variation bits of its input type must equal
		// TYPE_TEXT_VARIATION_PASSWORD.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, passwordEdit.getInputType() & InputType.TYPE_MASK_VARIATION);
		passwordEdit.setText(password);
		activity.findViewByName("btn_login").performClick();
	}

	/** E-mail of the index-th login request's Basic authorization. */
	private String loginEmail(int index) throws Exception {
		List<ServerStub.Request> logins = server.getRequests("/device/login");
		// Drops the "Basic " prefix, decodes the rest from Base64 as UTF-8 "email:password" and
		// keeps the part before the first colon; an index past the last login request throws.
		String auth = logins.get(index).headers.getFirst("Authorization").substring("Basic ".length());
		String plain = new String(java.util.Base64.getDecoder().decode(auth), "UTF-8");
		return plain.substring(0, plain.indexOf(':'));
	}
}
