package com.garbero.android.eventlog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.Button;

import com.example.host.HostActivity;
import com.example.host.R;
import com.garbero.android.Garbero;
import com.garbero.android.HostTestCase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A host activity that extends eventlog.activity.Activity logs its lifecycle, and a view
 * event names the view by the host's R id.
 */
public class EventLogTest extends HostTestCase {

	/** The host's activity */
	public static class HostEventActivity extends com.garbero.android.eventlog.activity.Activity {
		Button report;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			report = new Button(this);
			report.setId(R.id.report_button);
			setContentView(report);
		}
	}

	@Test
	public void hostActivityEventsReachServer() throws Exception {
		Garbero.setCredentials(app, EMAIL, PASSWORD);
		Garbero.startNewSession(app, KEY);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getSessionKeys().isEmpty();
			}
		});

		// The host's entry activity, started through its LAUNCH filter, is the current one: the
		// instrumentation never makes an activity of a ".garbero." package (as this test's) current.
		Robolectric.buildActivity(HostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		ActivityController<HostEventActivity> controller = Robolectric.buildActivity(HostEventActivity.class).setup();
		HostEventActivity activity = controller.get();
		EventLog.setInvertedIdMap(activity);
		EventLog.Log(new ViewEvent("click", "Report", activity.report));
		EventLog.Log(new ViewEvent("click", "Other", new Button(activity)));
		controller.pause();
		Garbero.flush();

		List<String> lines = new ArrayList<String>();
		for (JSONObject m : server.waitForMessages("LOG", 5, 10000)) {
			JSONObject data = m.getJSONObject("data");
			if ("EventLog".equals(data.getString("tag"))) {
				lines.add(data.getString("level") + " " + data.getString("message"));
			}
		}
		assertTrue(lines.toString(), lines.contains("INFO HostEventActivity Created"));
		assertTrue(lines.toString(), lines.contains("INFO HostEventActivity Resumed"));
		assertTrue(lines.toString(), lines.contains("INFO Button Report click // ID = report_button"));
		assertTrue(lines.toString(), lines.contains("INFO Button Other click // id = -1"));
		assertTrue(lines.toString(), lines.contains("INFO HostEventActivity Paused"));
	}
}
