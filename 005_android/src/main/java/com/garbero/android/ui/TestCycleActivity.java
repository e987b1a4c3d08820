/*
 * Lets the user pick a test cycle for the client's active session and reuses the login layout's
 * controls for it. The email field takes a typed cycle number, the login button becomes "Select",
 * and the password field and anonymous button are hidden. When the session has cycles the flipper
 * shows a list of them, otherwise the typed-number form. Each way out (a list tap, a valid typed
 * number or the back key) writes a TestCycle to the session storage and then saves the session
 * info.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garbero.android.Garbero;
import com.garbero.android.common.Version;
import com.garbero.android.logic.IdentifyResponse;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.LoginResult;
import com.garbero.android.session.TestCycle;
import com.garbero.android.ui.resources.layout.TestCyclesLayout;
import com.garbero.android.util.LibLog;

/**
 * Activity for selecting the test cycle of the active session.
 */
public class TestCycleActivity extends BaseActivity {

	private static final String TAG = TestCycleActivity.class.getSimpleName();

	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "pass";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_APP_VERSION = "app_version";
	public static final String EXTRA_SKIPPED = "login_skipped";
	public static final String EXTRA_TEST_CYCLES = "test_cycles";

	private static final String STATE_EMAIL = "email";
	private static final String STATE_PASSWORD = "password";

	private ViewFlipper flipper;
	private Button loginButton;
	private Button anonLoginButton;
	private ListView usersList;
	private TextView txvAppVersion;
	private EditText etxEmail;
	private EditText etxPassword;

	private static final int IDENTIFY_PROGRESS_DIALOG = 1;
	private static final int LOGIN_PROGRESS_DIALOG = 2;
	private static final int WRONG_CREDENTIALS_DIALOG = 3;

	private String appKey;
	private Version appVersion;

	private boolean quickLogin;

	private IdentifyResponse identifyResponse = null;

	// <editor-fold desc="Lifecycle management">

	public static Intent compose(Context context, String email, String password, String appId, Version appVersion) {
		// Same flags and extras as LoginActivity.compose, aimed at this activity; nothing is put
		// under EXTRA_TEST_CYCLES, because onCreate reads the cycles from the session.
		return new Intent(context, TestCycleActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_PASSWORD, password).putExtra(EXTRA_APP_KEY, appId)
				.putExtra(EXTRA_APP_VERSION, appVersion);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, which inflates "test_cycles" through the resource
		// manager built in super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView("test_cycles");
		// This requires an active session; a null session throws here. quickLogin is true when the
		// session has at least one cycle, and it must be set before chooseCycleView
		// chooses the flipper child.
		quickLogin = Garbero.getClient().getActiveSession().getCycles()!=null && Garbero.getClient().getActiveSession().getCycles().length !=0;
		retrieveApplicationInfo();
		fetchControls();
		setupControls();
		bindEvents();

		chooseCycleView();
		if (quickLogin) {
			// The list and its tap listener are set up only when cycles exist; the adapter copies
			// the session's array, so later slot changes in that array don't reach the list.
			TestCycleListAdapter adapter = new TestCycleListAdapter(getResourceManager(), Garbero.getClient().getActiveSession().getCycles());
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
		}
		// Runs after setupCredentials, so a cycle number typed before recreation replaces the
		// intent's email extra.
		if (savedInstanceState != null)
			restoreInstanceState(savedInstanceState);
	}

	private void chooseCycleView() {
		int loginView = quickLogin ? TestCyclesLayout.QUICK_LOGIN : TestCyclesLayout.MANUAL_LOGIN;
		flipper.setDisplayedChild(loginView);
	}

	private void retrieveApplicationInfo() {
		appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
		appVersion = getIntent().getParcelableExtra(EXTRA_APP_VERSION);
	}

	private void fetchControls() {
		flipper = (ViewFlipper) findViewByName("layouts_flipper");
		loginButton = (Button) findViewByName("btn_login");
		// The same view names as the login screen are looked up, so the test_cycles layout must
		// define all of them or these calls fail on null.
		loginButton.setText("Select");
		anonLoginButton = (Button) findViewByName("btn_anon_login");
		anonLoginButton.setVisibility(View.GONE);
		usersList = (ListView) findViewByName("users_list");
		txvAppVersion = (TextView) findViewByName("app_version");
		etxEmail = (EditText) findViewByName("email_edit");
		etxPassword = (EditText) findViewByName("password_edit");
		etxPassword.setVisibility(View.GONE);
		
	}

	private void setupControls() {
		setupContentHeader();
		setupCredentials();
		setupAppVersionText();
	}

	private void setupContentHeader() {
		View btnNext = findViewByName("btn_next");
		// Unlike LoginActivity, the back button keeps whatever visibility the layout gives it.
		btnNext.setVisibility(View.INVISIBLE);
	}

	private void setupCredentials() {
		etxEmail.setText(getIntent().getStringExtra(EXTRA_EMAIL));
		etxPassword.setText(getIntent().getStringExtra(EXTRA_PASSWORD));
	}

	private void setupAppVersionText() {
		String appVersionString = getString("login_app_version", appVersion.getName(), appVersion.getNumber());
		txvAppVersion.setText(appVersionString);
	}

	private void bindEvents() {
		loginButton.setOnClickListener(loginButtonListener);
	}

	private void restoreInstanceState(Bundle icicle) {
		etxEmail.setText(icicle.getString(STATE_EMAIL));
		etxPassword.setText(icicle.getString(STATE_PASSWORD));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The email field here holds the typed cycle number, so that is what survives recreation.
		outState.putString(STATE_EMAIL, etxEmail.getText().toString());
		outState.putString(STATE_PASSWORD, etxPassword.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving with back still writes a cycle, one with id -1 and an empty name, and saves
			// the session info before the key goes on to the default handling.
			Garbero.getClient().getActiveSession().getStorage().setTestCycle(new TestCycle(-1, ""));
			Garbero.getClient().getActiveSession().getStorage()
					.updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	// </editor-fold>

	// <editor-fold desc="Event handling">

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
			// The tapped row's TestCycle is stored and saved, then finish() closes the screen,
			// which also keeps BaseActivity.onPause from bringing it back.
			final TestCycle cycle = (TestCycle) listView.getAdapter().getItem(position);
			if (cycle != null) {
				Garbero.getClient().getActiveSession().getStorage().setTestCycle(cycle);
				Garbero.getClient().getActiveSession().getStorage()
						.updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
				finish();
			}
		}
	};

	private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LibLog.i(TAG, "Select button tapped");
			try {
				// The first parse only checks the text, so bad input such as "", "abc" or a number
				// beyond int range stores nothing and shows the toast. For "17", a TestCycle with
				// id 17 and an empty name is stored and the screen finishes. An exception from the
				// storage calls ends in the same toast, with the activity left open.
				Integer.parseInt(etxEmail.getText().toString());
				Garbero.getClient().getActiveSession().getStorage()
						.setTestCycle(new TestCycle(Integer.parseInt(etxEmail.getText().toString()), ""));
				Garbero.getClient().getActiveSession().getStorage()
						.updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
				finish();
			} catch (Exception e) {
				Toast.makeText(TestCycleActivity.this, "please select test cycle", Toast.LENGTH_SHORT).show();
			}

		}
	};

	private LoginHandler.OnLoginFinishedListener loginFinishedListener = new LoginHandler.OnLoginFinishedListener() {
		@Override
		public void onLoginFinished(LoginResult loginResult) {
			removeDialog(LOGIN_PROGRESS_DIALOG);
			if (loginResult == LoginResult.WRONG_CREDENTIALS) {
				showDialog(WRONG_CREDENTIALS_DIALOG);
			} else {
				finish();
			}
		}
	};

	// </editor-fold>

	// <editor-fold desc="Dialog management">

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case IDENTIFY_PROGRESS_DIALOG:
			return createIdentifyProgressDialog();
		case LOGIN_PROGRESS_DIALOG:
			return createLoginProgressDialog();
		case WRONG_CREDENTIALS_DIALOG:
			return createWrongCredentialsDialog();
		}
		return null;
	}

	private Dialog createIdentifyProgressDialog() {
		return createUncancelableProgressDialog(getString("login_identifyProgress"));
	}

	private Dialog createLoginProgressDialog() {
		return createUncancelableProgressDialog(getString("login_progress"));
	}

	private Dialog createUncancelableProgressDialog(String text) {
		ProgressDialog progressDialog = new ProgressDialog(TestCycleActivity.this) {
			@Override
			public void onBackPressed() {
				return;
			}
		};
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(text);
		return progressDialog;
	}

	private Dialog createWrongCredentialsDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(getString("login_wrong_credentials"));
		adb.setTitle(getString("login_failed"));
		adb.setCancelable(false);

		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		return adb.create();
	}

	// </editor-fold>
}
