/*
 * Shows a form where the user describes a problem, optionally next to a screenshot, and queues the
 * text and image as a report. compose builds the launch intent carrying the anonymous flag and
 * screenshot path. onCreate reads them to set up the views and restores any message saved by
 * onSaveInstanceState. The report button hands the data to the client's active session and closes
 * the screen, while the back button or Back key only closes it.
 */
package com.garbero.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbero.android.Garbero;
import com.garbero.android.common.Tree;
import com.garbero.android.logic.Session;
import com.garbero.android.util.Common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProblemActivity extends BaseActivity {

	public static final String PROBLEM_REPORT_ACTION = "com.garbero.android.PROBLEM_REPORT_ACTION";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CANCELED = "canceled";
	public static final String EXTRA_ANONYMOUS = "anonymous";
	public static final String EXTRA_SCREENSHOT_PATH = "path";
	/**
	 * Same key text as EXTRA_MESSAGE, but it is used in the saved-state Bundle, not in the launch
	 * intent.
	 */
	public static final String STATE_MESSAGE = "message";

	private TextView txvApplication;
	private EditText etxMessage;
	private ImageView imvScreenshot;
	private TextView txtPostscriptum;
	private String screenshotPath;
	
	public static Intent compose(Context context, boolean anonymous, String screenshotPath) {
		// NEW_TASK lets callers without an activity, such as a broadcast receiver, start this
		// screen; SINGLE_TOP reuses an instance that is already on top.
		return new Intent(context, ProblemActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.putExtra(EXTRA_ANONYMOUS, anonymous)
			.putExtra(EXTRA_SCREENSHOT_PATH, screenshotPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView("problem");

		TextView txvTitle = (TextView)findViewByName("problem_title");
		txvTitle.setCompoundDrawablesWithIntrinsicBounds(
				getResourceManager().getDrawable("garbero_icon"), null, null, null);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Get references and set attributes to GUI components
		txvApplication = (TextView)findViewByName("problem_application");
		etxMessage = (EditText)findViewByName("message_edit");
		imvScreenshot = (ImageView)findViewByName("screenshot_img");
		txtPostscriptum = (TextView)findViewByName("problem_postscriptum");

		findViewByName("report_btn").setOnClickListener(buttonsListener);
		findViewByName("back_btn").setOnClickListener(buttonsListener);

		// Set screenshot, postscriptum and application name
		Intent intent = getIntent();
		screenshotPath = intent.getStringExtra(EXTRA_SCREENSHOT_PATH);
		// A missing anonymous extra counts as true, which hides the postscript.
		txtPostscriptum.setVisibility(
				intent.getBooleanExtra(EXTRA_ANONYMOUS, true) ? View.GONE : View.VISIBLE);
		// Without a screenshot path the image view is hidden and sendReport attaches nothing.
		if (screenshotPath != null) {
			imvScreenshot.setImageBitmap(BitmapFactory.decodeFile(screenshotPath));
		} else {
			imvScreenshot.setVisibility(View.GONE);
		}
		// The package name comes from the client's context rather than this activity, and its
		// application name fills the instruction text.
		final String packageName = Garbero.getClient().getContext().getPackageName();
		txvApplication.setText(getString("problem_instruction",
				com.garbero.android.util.System.getApplicationName(this, packageName)));

		if (savedInstanceState != null) {
			// onSaveInstanceState stored a String under this key with putSerializable, so
			// getString reads it back unchanged.
			etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (etxMessage != null) {
			state.putSerializable(STATE_MESSAGE, etxMessage.getText().toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendReport() {
		String message = etxMessage.getText().toString();
		Tree data = new Tree();
		// The report is a Tree with type PROBLEM and the message, plus the screenshot file under
		// the key screenshot when a path was given.
		data.setValue("type", "PROBLEM");
		data.setValue("message", message);
		Map<String, File> attachments = new HashMap<String, File>();
		if (screenshotPath != null) {
			attachments.put("screenshot", new File(screenshotPath));
		}

		Session session = Garbero.getClient().getActiveSession();
		// With no active session nothing is queued or dispatched, yet the screen still finishes
		// and the typed text is lost.
		if (session != null) {
			session.putMessage("ISSUE", Common.getCurrentTimestamp(), data, attachments);
			Garbero.dispatchProblemReport(message);
		}
		finish();
	}

	private final View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isViewNamed(v, "report_btn")) {
				sendReport();
			} else if (isViewNamed(v, "back_btn")) {
				finish();
			}
		}
	};
}
