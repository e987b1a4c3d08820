/*
 * Login screen that waits in the background for the client's identify response and then offers
 * either a list of known users or the manual email and password form. onCreate sets the layout,
 * reads the app key and version from the intent, fetches and binds the views, then starts a waiter
 * thread behind a progress dialog. That thread stores the response and posts to
 * identifyFinishedHandler, which fills the users list on the UI thread. Manual, anonymous and
 * quick login all go through performLoginWithData, and loginFinishedListener either reports wrong
 * credentials or finishes the screen.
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
import android.widget.Adapter;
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
import com.garbero.android.util.LibLog;

import java.util.List;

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

	/**
	 * The extras are read back by retrieveApplicationInfo and setupCredentials. appVersion must
	 * not be null, because setupAppVersionText dereferences it.
	 */
	public static Intent compose(Context packageContext, String email, String pass, String appKey, Version appVersion) {

		return new Intent(packageContext, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(EXTRA_EMAIL, email)
				.putExtra(EXTRA_PASSWORD, pass)
				.putExtra(EXTRA_APP_KEY, appKey)
				.putExtra(EXTRA_APP_VERSION, appVersion);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView("login");

		// Order matters: appVersion must be loaded before setupControls, and the fields must be
		// fetched before they are set up or bound.
		retrieveApplicationInfo();
		fetchControls();
		setupControls();
		bindEvents();

		retrieveIdentifyResponse();

		// Runs after setupCredentials, so saved text replaces the values from the intent.
		if (savedInstanceState != null)
			restoreInstanceState(savedInstanceState);
	}

	private void retrieveIdentifyResponse() {

		if (identifyResponse == null) {

			startIdentifyWaitingThread();

			// Flipper child 1 is the manual form and child 0 is the users list. The manual form
			// stays under the progress dialog until the handler decides.
			flipper.setDisplayedChild(1);
			showDialog(IDENTIFY_PROGRESS_DIALOG);
		}
		else {
			int children = quickLogin ? 0 : 1;
			flipper.setDisplayedChild(children);
		}
	}

	private void startIdentifyWaitingThread() {

		Thread waitForIdentifyResponse = new Thread(new Runnable() {

			@Override
			public void run() {

				LibLog.v(TAG, "Waiting for identify request to complete...");

				// Runs off the UI thread. The two fields written here are read later by
				// identifyFinishedHandler.
				identifyResponse = Garbero.getClient().retrieveIdentifyResponse();
				// For example, with 2 users quickLogin is true; with 0 users the manual form stays
				// shown.
				quickLogin = identifyResponse.getUsers().size() > 0;

				// The handler ignores the message's what value; only the arrival of the message
				// matters.
				identifyFinishedHandler.sendEmptyMessage(42);

				LibLog.i(TAG, "Identify request completed "	+ (quickLogin ? "(quick login)" : "(manual login)"));
			}
		});

		waitForIdentifyResponse.setName("Garbero IdentifyWaiter");
		waitForIdentifyResponse.start();
	}

	private void retrieveApplicationInfo() {

		this.appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
		this.appVersion = getIntent().getParcelableExtra(EXTRA_APP_VERSION);
	}

	private void fetchControls() {

		this.flipper = (ViewFlipper) findViewByName("layouts_flipper");
		this.loginButton = (Button) findViewByName("btn_login");
		this.anonLoginButton = (Button) findViewByName("btn_anon_login");
		this.usersList = (ListView) findViewByName("users_list");
		this.txvAppVersion = (TextView) findViewByName("app_version");
		this.etxEmail = (EditText) findViewByName("email_edit");
		this.etxPassword = (EditText) findViewByName("password_edit");
	}

	private void setupControls() {

		setupContentHeader();
		setupCredentials();
		setupAppVersionText();
	}
	
	private void setupContentHeader() {
		
		// The shared header's navigation buttons have no use on this screen.
		findViewByName("btn_back").setVisibility(View.GONE);
		findViewByName("btn_next").setVisibility(View.GONE);
	}

	private void setupCredentials() {

		this.etxEmail.setText(getIntent().getStringExtra(EXTRA_EMAIL));
		this.etxPassword.setText(getIntent().getStringExtra(EXTRA_PASSWORD));
	}

	private void setupAppVersionText() {

		String appVerText = getString("login_app_version", appVersion.getName(), appVersion.getNumber());
		this.txvAppVersion.setText(appVerText);
	}

	private void bindEvents() {

		this.loginButton.setOnClickListener(loginButtonListener);
		this.anonLoginButton.setOnClickListener(anonymousLoginButtonListener);
	}

	private void restoreInstanceState(Bundle icicle) {

		this.etxEmail.setText(icicle.getString(STATE_EMAIL));
		this.etxPassword.setText(icicle.getString(STATE_PASSWORD));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The password is saved too, so both fields survive recreation.
		outState.putString(STATE_EMAIL, this.etxEmail.getText().toString());
		outState.putString(STATE_PASSWORD, this.etxPassword.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back does not leave the screen. It logs in anonymously, and returning true consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			performAnonymousLogin();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void performManualLogin() {
		
		String email = this.etxEmail.getText().toString();
		String password = this.etxPassword.getText().toString();

		performLoginWithData(email, password);
	}

	private void performAnonymousLogin() {

		String email = "anonymous@mail.example";
		// The anonymous path passes an empty password, while quick login passes null.
		performLoginWithData(email, "");
	}

	private void performQuickLogin(User user) {

		performLoginWithData(user.getEmail(), null);
	}

	private void performLoginWithData(String email, String pass) {
	
		Session activeSession = Garbero.getClient().getActiveSession();

		// With no active session nothing happens: no handler, no dialog, and the screen stays
		// open.
		if (activeSession != null) {

			LoginHandler loginHandler = new LoginHandler(LoginActivity.this);
			loginHandler.setInteractive(true);
			loginHandler.addOnLoginFinishedListener(loginFinishedListener);
			loginHandler.login(activeSession, email, pass, appKey, appVersion);

			// The progress dialog is skipped when ClientConfig is in anonymous mode.
			if (!ClientConfig.get().isInAnonymousMode())
				showDialog(LOGIN_PROGRESS_DIALOG);
		}
		
	}

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Adapter adapter = parent.getAdapter();
			// The cast relies on the list's adapter being the UsersListAdapter set in
			// setupUsersList, whose items are User objects.
			User user = (User) adapter.getItem(position);

			if (user != null)
				performQuickLogin(user);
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
	 * A Handler built without a Looper binds to the thread that creates it, here the activity's
	 * thread. This is why the waiter thread posts here instead of touching views itself.
	 */
	private Handler identifyFinishedHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			// On manual login the flipper keeps child 1, which retrieveIdentifyResponse has
			// already set.
			if (quickLogin) {

				setupUsersList();
				flipper.setDisplayedChild(0);
			}

			// removeDialog discards the managed dialog, so any later showDialog calls
			// onCreateDialog again.
			removeDialog(IDENTIFY_PROGRESS_DIALOG);
		};

		private void setupUsersList() {

			List<User> users = identifyResponse.getUsers();

			UsersListAdapter adapter = new UsersListAdapter(getResourceManager(), users.toArray(new User[users.size()]));
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
		}
	};

	private LoginHandler.OnLoginFinishedListener loginFinishedListener = new LoginHandler.OnLoginFinishedListener() {

		@Override
		public void onLoginFinished(LoginResult result) {

			removeDialog(LOGIN_PROGRESS_DIALOG);

			// Every result other than WRONG_CREDENTIALS, failures included, closes the screen.
			if (result == LoginResult.WRONG_CREDENTIALS)
				showDialog(WRONG_CREDENTIALS_DIALOG);
			else {
				finish();
			}
		}
	};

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

		// Unknown ids yield no dialog.
		return null;
	}

	private Dialog createIdentifyProgressDialog() {

		String message = getString("login_identifyProgress");
		
		return createUncancelableProgressDialog(message);
	}

	private Dialog createLoginProgressDialog() {

		String message = getString("login_progress");
		
		return createUncancelableProgressDialog(message);
	}

	private Dialog createUncancelableProgressDialog(String message) {
		
		// The empty onBackPressed keeps the back key from closing the spinner while a request is
		// running.
		ProgressDialog pd = new ProgressDialog(this) {

			@Override
			public void onBackPressed() {
				// do nothing
			}
		};

		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(message);

		return pd;
	}

	private Dialog createWrongCredentialsDialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setMessage(getString("login_wrong_credentials"));
		adb.setTitle(getString("login_failed"));

		adb.setCancelable(false);
		// OK only closes the alert, so the user can retry on the same form.
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		return adb.create();
	}
}
