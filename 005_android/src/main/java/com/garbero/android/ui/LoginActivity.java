/*
 * Shows the login screen and turns a button tap, a list pick or the back key into a login on the
 * client's active session. onCreate builds the UI, then starts a worker thread that waits for the
 * identify response, stores it and the quickLogin flag in fields, and posts to
 * identifyFinishedHandler. That handler runs on the main thread, fills the known-users list and
 * switches the flipper. Every login path ends in performLoginWithData, whose LoginHandler reports
 * to loginFinishedListener.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garbero.android.Garbero;
import com.garbero.android.common.User;
import com.garbero.android.common.Version;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.logic.IdentifyResponse;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.LoginResult;
import com.garbero.android.session.Session;
import com.garbero.android.ui.resources.layout.LoginLayout;
import com.garbero.android.util.LibLog;

import java.util.List;

/**
 * Activity for user login information.
 */
public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "pass";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_APP_VERSION = "app_version";
	public static final String EXTRA_SKIPPED = "login_skipped";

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
		// NEW_TASK lets a non-activity context start this screen; BaseActivity.onPause strips that
		// flag again when it relaunches this same intent.
		return new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_PASSWORD, password).putExtra(EXTRA_APP_KEY, appId)
				.putExtra(EXTRA_APP_VERSION, appVersion);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before any content view is set; super.onCreate must come
		// first because it builds the resource manager that setContentView("login") resolves
		// through.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView("login");

		// The controls are fetched before they are set up or bound, and the flipper must exist
		// before retrieveIdentifyResponse. Saved state is restored last, so text typed before a
		// recreation wins over the intent's email and password.
		retrieveApplicationInfo();
		fetchControls();
		setupControls();
		bindEvents();
		retrieveIdentifyResponse();

		if (savedInstanceState != null)
			restoreInstanceState(savedInstanceState);
	}

	private void retrieveIdentifyResponse() {
		// While no response is held, the manual form is shown underneath the identify progress
		// dialog until identifyFinishedHandler removes that dialog.
		if (identifyResponse == null) {
			startIdentifyWaitingThread();

			flipper.setDisplayedChild(LoginLayout.MANUAL_LOGIN);
			showDialog(IDENTIFY_PROGRESS_DIALOG);
		} else {
			int loginView = quickLogin ? LoginLayout.QUICK_LOGIN : LoginLayout.MANUAL_LOGIN;
			flipper.setDisplayedChild(loginView);
		}
	}

	private void startIdentifyWaitingThread() {
		Thread waitForIdentifyResponse = new Thread(new Runnable() {
			@Override
			public void run() {
				LibLog.v(TAG, "Waiting for identify request to complete...");
				// This runs on the worker thread so the main thread is not held while it waits;
				// both fields are set before the message is posted, and the handler then reads
				// them.
				identifyResponse = Garbero.getClient().retrieveIdentifyResponse();
				// A quick login needs at least one known user. For example, two users give true
				// and the list view, and zero users keep the manual form.
				quickLogin = identifyResponse.getUsers().size() > 0;
				identifyFinishedHandler.sendEmptyMessage(42);
				LibLog.i(TAG, "Identify request completed " + (quickLogin ? "(quick login)" : "(manual login)"));
			}
		});
		waitForIdentifyResponse.setName("Garbero IdentifyWaiter");
		waitForIdentifyResponse.start();
	}

	private void retrieveApplicationInfo() {
		// Both values come from the extras written by compose; appVersion must be present because
		// setupAppVersionText dereferences it.
		appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
		appVersion = getIntent().getParcelableExtra(EXTRA_APP_VERSION);
	}

	private void fetchControls() {
		// findViewByName returns null for unknown names, so each name must exist in the login
		// layout or later calls on these fields fail.
		flipper = (ViewFlipper) findViewByName("layouts_flipper");
		loginButton = (Button) findViewByName("btn_login");
		anonLoginButton = (Button) findViewByName("btn_anon_login");
		usersList = (ListView) findViewByName("users_list");
		txvAppVersion = (TextView) findViewByName("app_version");
		etxEmail = (EditText) findViewByName("email_edit");
		etxPassword = (EditText) findViewByName("password_edit");
	}

	private void setupControls() {
		setupContentHeader();
		setupCredentials();
		setupAppVersionText();
	}

	private void setupContentHeader() {
		View btnNext = findViewByName("btn_next");
		// INVISIBLE keeps the next button's space in the header, while GONE removes the back
		// button from the layout.
		btnNext.setVisibility(View.INVISIBLE);
		findViewByName("btn_back").setVisibility(View.GONE);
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
		anonLoginButton.setOnClickListener(anonymousLoginButtonListener);
	}

	private void restoreInstanceState(Bundle icicle) {
		etxEmail.setText(icicle.getString(STATE_EMAIL));
		etxPassword.setText(icicle.getString(STATE_PASSWORD));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_EMAIL, etxEmail.getText().toString());
		outState.putString(STATE_PASSWORD, etxPassword.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never closes this screen: it starts an anonymous login and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			performAnonymousLogin();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// </editor-fold>

	// <editor-fold desc="Logic of the activity">

	private void performManualLogin() {
		String email = etxEmail.getText().toString();
		String password = etxPassword.getText().toString();

		performLoginWithData(email, password);
	}

	private void performAnonymousLogin() {
		performLoginWithData("anonymous@garbero.com", null);
	}

	private void performQuickLogin(User user) {
		performLoginWithData(user.getEmail(), null);
	}

	private void performLoginWithData(String pEmail, String pPassword) {
		// With no active session nothing happens: no login, no dialog, and the activity stays
		// open.
		Session activeSession = Garbero.getClient().getActiveSession();
		if (activeSession != null) {
			LoginHandler loginHandler = new LoginHandler(this);
			loginHandler.setInteractive(true);
			loginHandler.addOnLoginFinishedListener(loginFinishedListener);

			loginHandler.login(activeSession, pEmail, pPassword, appKey, appVersion);

			// In anonymous mode no progress dialog is shown, so the later removeDialog finds
			// nothing to remove.
			if (!ClientConfig.get().isInAnonymousMode()) {
				showDialog(LOGIN_PROGRESS_DIALOG);
			}
		}
	}

	// </editor-fold>

	// <editor-fold desc="Event handling">

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
			// A null item is ignored; otherwise the adapter is shut down before the quick login
			// with that user's email starts.
			final User user = (User) listView.getAdapter().getItem(position);
			if (user != null) {
				final UsersListAdapter adapter = (UsersListAdapter) listView.getAdapter();
				adapter.shutdown();
				performQuickLogin(user);
			}
		}
	};

	private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LibLog.i(TAG, "Login button tapped");
			performManualLogin();
		}
	};

	private final View.OnClickListener anonymousLoginButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LibLog.i(TAG, "Anonymous login button tapped");
			performAnonymousLogin();
		}
	};

	/**
	 * A Handler built without a Looper binds to the creating thread, here the main thread during
	 * construction, so view changes happen there and not on the worker.
	 */
	private Handler identifyFinishedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Without known users the manual form stays; in both cases the identify progress
			// dialog goes away.
			if (quickLogin) {
				setupUsersList();
				flipper.setDisplayedChild(LoginLayout.QUICK_LOGIN);
			}
			removeDialog(IDENTIFY_PROGRESS_DIALOG);
		}

		private void setupUsersList() {
			List<User> users = identifyResponse.getUsers();
			// The item listener is attached only here, so the list reacts to taps only once
			// identify has returned users.
			UsersListAdapter adapter = new UsersListAdapter(getResourceManager(), users.toArray(new User[users.size()]));
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
		}
	};

	private LoginHandler.OnLoginFinishedListener loginFinishedListener = new LoginHandler.OnLoginFinishedListener() {
		@Override
		public void onLoginFinished(LoginResult loginResult) {
			// The progress dialog is removed before any result is shown. Wrong credentials keep
			// the activity open for another try. Any other result finishes it; the login's
			// Client.finalizeLogin opens TestCycleActivity when withUtest is set.
			removeDialog(LOGIN_PROGRESS_DIALOG);
			// Finishing matters because BaseActivity.onPause relaunches any activity that is
			// pausing without finishing.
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
		// showDialog calls this only the first time an id is shown and reuses the dialog after
		// that; removeDialog discards it, so the next show builds a new one. An unknown id yields
		// null.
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
		// The empty onBackPressed keeps the back key from closing the spinner, so it disappears
		// only through removeDialog.
		ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this) {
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
		// The dialog can't be cancelled by other means, so only OK closes it, and the form keeps
		// what was typed for another try.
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
