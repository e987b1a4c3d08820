/*
 * Drives the example host app through three launches under Robolectric against a local server stub
 * and prints each outcome. start() runs the scenario. launch, build and next start activities by
 * taking started intents off the application and building them. idle alternates steps of the main
 * looper with short real sleeps so work on other threads can answer. waitForLogin checks the
 * stub's session keys and the library's notification.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garbero.android.Garbero;
import com.garbero.android.ui.BaseActivity;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.ProblemActivity;
import com.garbero.stub.ServerStub;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example's start: runs the host app under Robolectric against the server stand-in as a user
 * would, over three starts of the app, and prints what happened.
 * Run: mvn -B -q test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
	private Application app;
	private ServerStub server;
	/**
	 * Intents already started but not yet asked for by next; kept between calls so an activity
	 * started early is still found later.
	 */
	private final List<Intent> started = new ArrayList<Intent>();

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Runs before any activity so the library finds an active Wi-Fi network and a battery
		// state.
		Device.setUp(app);
		server = new ServerStub(new ServerStub.App(HostActivity.API_KEY, app.getPackageName())
				.tester("tester@example.com", "Tester", "secret").tester("guest@example.com", "Guest", ""));
		server.start();
		// Set before the first launch because HostActivity reads it in onCreate to pick the server
		// URL.
		System.setProperty(HostActivity.SERVER_PROPERTY, server.getURL());
		System.out.println("stand-in: " + server.getURL());

		System.out.println("== first start: the tester signs in on the login screen");
		launch();
		LoginActivity login = build(LoginActivity.class);
		ListView users = (ListView) login.findViewByName("users_list");
		while (users.getAdapter() == null) idle();
		System.out.println("login screen lists " + users.getAdapter().getCount() + " tester(s)");
		((EditText) login.findViewByName("email_edit")).setText("tester@example.com");
		((EditText) login.findViewByName("password_edit")).setText("secret");
		login.findViewByName("btn_login").performClick();
		waitForLogin(1);
		// Asks the library to send its log messages now; the stub is then given up to 10 s to
		// receive three.
		Garbero.flush();
		for (JSONObject m : server.waitForMessages("LOG", 3, 10000)) {
			JSONObject data = m.getJSONObject("data");
			System.out.println("stand-in received: LOG " + data.getString("level") + " " + data.getString("tag") + ": "
					+ data.getString("message") + " (" + data.getJSONObject("debug_info").getString("file") + ")");
		}

		System.out.println("== the tester reports a problem with the host's button");
		// The host's content view is its single report button, so child 0 of the content frame is
		// that button and the click calls Garbero.problem.
		Activity host = Garbero.getInstrumentation().getCurrentActivity();
		((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0).performClick();
		ProblemActivity problem = build(ProblemActivity.class);
		problem.findViewByName("go_report").performClick();
		// Advances the main looper two seconds in one step so delayed work posted by the click
		// runs before the message is typed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		((EditText) problem.findViewByName("message_edit")).setText("The button does nothing");
		problem.findViewByName("btn_next").performClick();
		JSONObject issue = server.waitForMessages("ISSUE", 1, 10000).get(0).getJSONObject("data");
		System.out.println("stand-in received: ISSUE " + issue.getString("type") + " \"" + issue.getString("message") + "\"");
		for (ServerStub.Upload upload : server.waitForUploads(2, 10000)) {
			System.out.println("stand-in received: " + upload.kind + " " + upload.fileName + " (" + upload.data.length + " bytes)");
		}
		print(new File(app.getFilesDir(), "garbero_sessions"), "");
		Garbero.end();
		System.out.println("ended; notifications left: " + notifications().size());

		System.out.println("== second start: countdown login with the cached credentials");
		launch();
		System.out.println("notification: " + text(notifications().get(0)));
		waitForLogin(2);
		System.out.println("notification: " + text(notifications().get(0)));
		// Sending the delete intent acts like a dismissal; after the looper runs, the count shows
		// whether the notification was posted again.
		notifications().get(0).deleteIntent.send();
		idle();
		System.out.println("notification cleared, shown again: " + notifications().size());
		notifications().get(0).contentIntent.send();
		problem = build(ProblemActivity.class);
		System.out.println("notification tap opens the problem report with " + Garbero.getClient().getScreenshotPathList().size() + " screenshot(s)");
		problem.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Garbero.end();

		System.out.println("== third start: a tap during the countdown opens the login screen; the tester goes on anonymously");
		launch();
		notifications().get(0).contentIntent.send();
		login = build(LoginActivity.class);
		login.findViewByName("btn_anon_login").performClick();
		waitForLogin(3);
		Garbero.end();
		System.out.println("ended; notifications left: " + notifications().size());
		server.stop();
	}

	/** The launcher starts the app's launch intent (LauncherActivity), which hands over to the host's entry point. */
	private void launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launch intent: " + intent.getComponent().getClassName());
		// The launch intent's own activity is built first; HostActivity is then built from the
		// intent next finds, and the loop waits for the library's instrumentation to appear.
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Robolectric.buildActivity(HostActivity.class, next(HostActivity.class)).setup();
		while (Garbero.getInstrumentation() == null) idle();
	}

	/** Waits for the login, until the notification offers a problem report */
	private void waitForLogin(int logins) throws Exception {
		// Idles until the stub holds at least this many session keys and the first notification
		// reads "Tap to report..."; e.g. the third start waits for three keys and then prints
		// index 2.
		while (server.getSessionKeys().size() < logins || notifications().isEmpty()
				|| !text(notifications().get(0)).startsWith("Tap to report")) idle();
		List<ServerStub.Request> requests = server.getRequests("/device/login");
		// substring(6) drops the "Basic " scheme; the decoded user:password is printed only up to
		// the colon, so just the email shows.
		String credentials = new String(Base64.getDecoder().decode(
				requests.get(requests.size() - 1).headers.getFirst("Authorization").substring(6)), "UTF-8");
		System.out.println("login OK as " + credentials.substring(0, credentials.indexOf(':'))
				+ ", session " + server.getSessionKeys().get(logins - 1));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification notification) {
		// String.valueOf turns a missing text into "null", so startsWith in waitForLogin does not
		// throw.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private <T extends BaseActivity> T build(Class<T> cls) throws InterruptedException {
		return Robolectric.buildActivity(cls, next(cls)).setup().get();
	}

	/**
	 * The next activity started for the given class, the main looper running until there is one;
	 * the host's entry point, which the instrumentation starts again, runs on the way.
	 */
	private Intent next(Class<? extends Activity> cls) throws InterruptedException {
		// At most 200 rounds of idle, each 100 ms of looper time and 20 ms of real sleep, so about
		// 4 s of real waiting before giving up.
		for (int i = 0; i < 200; i++) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				// When waiting for another class, a HostActivity started by the instrumentation is
				// built at once so its onCreate runs; every other intent is queued.
				if (cls != HostActivity.class && intent.getComponent().getClassName().equals(HostActivity.class.getName())) {
					Robolectric.buildActivity(HostActivity.class, intent).setup();
				} else {
					started.add(intent);
				}
			}
			for (Intent pending : started) {
				if (pending.getComponent().getClassName().equals(cls.getName())) {
					started.remove(pending);
					return pending;
				}
			}
			idle();
		}
		throw new IllegalStateException(cls.getSimpleName() + " was not started");
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The short real sleep gives work on other threads real time to run between looper steps.
		Thread.sleep(20);
	}

	private static void print(File file, String indent) {
		// Directories end in "/" and files show their size; each level indents two more spaces,
		// and listFiles returns null for a file, which ends the recursion.
		System.out.println(indent + file.getName() + (file.isFile() ? " (" + file.length() + " bytes)" : "/"));
		File[] children = file.listFiles();
		if (children != null) for (File child : children) print(child, indent + "  ");
	}
}
