package com.garbero.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.garbero.android.Garbero;
import com.garbero.android.HostTestCase;
import com.garbero.android.ui.resources.layout.OverlayLayout;
import com.garbero.stub.ServerStub;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A tester reports a problem from a host activity: screenshots, the drawing overlay, the message.
 */
public class ProblemReportTest extends HostTestCase {

	/** Opens the report screen as the library starts it, or returns null when it started none. */
	private ProblemActivity openReport() {
		Garbero.problem();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(ProblemActivity.class.getName())) {
				return Robolectric.buildActivity(ProblemActivity.class, next).setup().get();
			}
		}
		return null;
	}

	/** Taps the editor's done button and lets its closing animation end. */
	private void closeEditor(ProblemActivity activity) {
		activity.findViewByName("go_report").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void send(ProblemActivity activity, String message) {
		EditText messageEdit = (EditText) activity.findViewByName("message_edit");
		// a text box that takes more than one line
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
				messageEdit.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
		messageEdit.setText(message);
		activity.findViewByName("btn_next").performClick();
	}

	private List<String> kinds(List<ServerStub.Upload> uploads) {
		List<String> res = new ArrayList<String>();
		for (ServerStub.Upload u : uploads) {
			res.add(u.kind);
		}
		return res;
	}

	@Test
	public void problemIsSentWithScreenshotAndOverlay() throws Exception {
		final List<String> reported = new ArrayList<String>();
		Garbero.OnProblemReportedListener listener = new Garbero.OnProblemReportedListener() {
			public void onProblemReported(String message) {
				reported.add(message);
			}
		};
		logInAndShowHost();
		Garbero.addOnProblemReportedListener(listener);
		ProblemActivity activity = openReport();
		assertTrue(new File(Garbero.getClient().getScreenshotPathList().get(0)).exists());
		closeEditor(activity);
		send(activity, "The list does not scroll");
		assertTrue(activity.isFinishing());

		List<JSONObject> issues = server.waitForMessages("ISSUE", 1, 5000);
		JSONObject data = issues.get(0).getJSONObject("data");
		assertEquals("PROBLEM", data.getString("type"));
		assertEquals("The list does not scroll", data.getString("message"));
		List<ServerStub.Upload> uploads = server.waitForUploads(2, 5000);
		assertEquals(2, server.getUploads(server.getSessionKeys().get(0), data.getString("issue_id")).size());
		assertTrue(kinds(uploads).contains("screenshot"));
		assertTrue(kinds(uploads).contains("overlay"));
		for (ServerStub.Upload u : uploads) {
			assertEquals("image/png", u.contentType);
			assertEquals((byte) 0x89, u.data[0]);
		}
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !reported.isEmpty();
			}
		});
		assertEquals("The list does not scroll", reported.get(0));
	}

	@Test
	public void overlayIsDrawnAndClearedFromTheMenu() throws Exception {
		logInAndShowHost();
		ProblemActivity activity = openReport();
		View goReport = activity.findViewByName("go_report");
		assertTrue(goReport.isShown());
		View overlayView = ((ViewGroup) goReport.getParent().getParent()).getChildAt(0);
		OverlayLayout overlay = ReflectionHelpers.getField(activity, "overlayLayout");

		long now = SystemClock.uptimeMillis();
		overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 50, 0));
		overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 60, 0));
		overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 120, 60, 0));
		assertNotNull(overlay.getOverlayBounds());

		// The options menu, as the window asks for it while the editor is open
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertTrue(activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
		MenuItem clear = menu.findItem(1);
		assertEquals("Clear drawing", clear.getTitle().toString());
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, clear));
		assertNull(overlay.getOverlayBounds());

		closeEditor(activity);
		assertTrue(new File(Garbero.getClient().getOverlayPathList().get(0)).exists());
		assertFalse(activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
	}

	@Test
	public void shortMessageShowsToastAndSendsNothing() throws Exception {
		logInAndShowHost();
		ProblemActivity activity = openReport();
		closeEditor(activity);
		send(activity, "Too short");
		assertEquals("Please describe the problem first.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(1, Garbero.getClient().getScreenshotPathList().size());
		assertTrue(server.waitForMessages("ISSUE", 1, 1000).isEmpty());
		// the open report still holds the shake detector: no second report over it
		assertNull(openReport());
	}

	@Test
	public void twoScreenshotsGoInOneReport() throws Exception {
		logInAndShowHost();
		ProblemActivity first = openReport();
		closeEditor(first);
		first.findViewByName("next_screenshot").performClick();
		assertTrue(first.isFinishing());
		ProblemActivity second = openReport();
		assertEquals(2, Garbero.getClient().getScreenshotPathList().size());
		// sent with the second screenshot's editor still open: it has no overlay
		send(second, "Two screens are wrong");

		JSONObject data = server.waitForMessages("ISSUE", 1, 5000).get(0).getJSONObject("data");
		assertEquals(2, data.getInt("num_attachments"));
		server.waitForUploads(3, 5000);
		List<String> kinds = kinds(server.getUploads(server.getSessionKeys().get(0), data.getString("issue_id")));
		assertEquals(3, kinds.size());
		assertTrue(kinds.remove("overlay"));
		assertEquals(2, kinds.size());
		assertFalse(kinds.contains("overlay"));
		// each file goes to its slot: the names carry the position, screenshot i at 2i, its overlay at 2i + 1
		for (ServerStub.Upload u : server.getUploads(server.getSessionKeys().get(0), data.getString("issue_id"))) {
			assertTrue(u.fileName, u.fileName.startsWith(u.kind + (2 * u.slot + (u.kind.equals("overlay") ? 1 : 0)) + "_"));
		}
	}

	@Test
	public void deletedScreenshotIsNotSent() throws Exception {
		logInAndShowHost();
		List<String> shots = new ArrayList<String>();
		ProblemActivity activity = null;
		for (int i = 0; i < 3; i++) {
			if (activity != null) {
				activity.findViewByName("next_screenshot").performClick();
			}
			activity = openReport();
			closeEditor(activity);
			shots.add(Garbero.getClient().getScreenshotPathList().get(i));
		}
		ViewGroup strip = (ViewGroup) activity.findViewByName("hsv_content");
		strip.getChildAt(0).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shots.subList(1, 3), Garbero.getClient().getScreenshotPathList());
		assertEquals(2, Garbero.getClient().getOverlayPathList().size());
		send(activity, "The first screen was fine");

		JSONObject data = server.waitForMessages("ISSUE", 1, 5000).get(0).getJSONObject("data");
		assertEquals(2, data.getInt("num_attachments"));
		server.waitForUploads(4, 5000);
		assertEquals(4, server.getUploads(server.getSessionKeys().get(0), data.getString("issue_id")).size());
	}

	private void assertDiscarded(ProblemActivity activity) {
		assertTrue(activity.isFinishing());
		assertTrue(Garbero.getClient().getScreenshotPathList().isEmpty());
		assertEquals("", Garbero.getClient().getDescription());
	}

	@Test
	public void backDiscardsTheReport() throws Exception {
		logInAndShowHost();
		ProblemActivity activity = openReport();
		closeEditor(activity);
		((EditText) activity.findViewByName("message_edit")).setText("Never mind this one");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertDiscarded(activity);
		// the header's Back does the same, and so does the editor's logo
		activity = openReport();
		closeEditor(activity);
		activity.findViewByName("btn_back").performClick();
		assertDiscarded(activity);
		activity = openReport();
		OverlayLayout overlay = ReflectionHelpers.getField(activity, "overlayLayout");
		((View) ReflectionHelpers.getField(overlay, "garberoLogo")).performClick();
		assertDiscarded(activity);
		assertTrue(server.waitForMessages("ISSUE", 1, 1000).isEmpty());
		// the next report starts anew
		assertNotNull(openReport());
		assertEquals(1, Garbero.getClient().getScreenshotPathList().size());
	}

	@Test
	public void noReportWithoutCurrentActivity() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY);
		assertNull(Garbero.getInstrumentation().getCurrentActivity());
		assertNull(openReport());
		assertTrue(Garbero.getClient().getScreenshotPathList().isEmpty());
	}
}
