/*
 * Collects credentials and logs in against the client's active session through a LoginHandler. The
 * view is the master layout with the login layout inserted into it, and a flipper that holds a
 * quick-login user list (child 0) and a manual email and password form (child 1). Building the
 * dialog runs onCreate at once, and a background thread waits for the identify result; a Handler
 * then brings that result to the UI thread, fills the user list and switches to it when users were
 * returned. Manual, anonymous (button or Back) and quick (tapped user) logins all go through
 * performLoginWithData, which blocks touches until the login result arrives.
 */
package com.garbero.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garbero.android.Garbero;
import com.garbero.android.R;
import com.garbero.android.common.User;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.logic.IdentifyResponse;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.LoginResult;
import com.garbero.android.session.Session;
import com.garbero.android.util.LibLog;
import com.garbero.android.variant.Version;

public class LoginDialog extends BaseDialog {
	
	private String appId;
	private Version appVersion;
	
	private String email;
	private String password;

	/**
	 * Flipper child indices; they must match the order of the children in layouts_flipper.
	 */
	private static final int QUICK_LOGIN = 0;
	private static final int MANUAL_LOGIN = 1;
	
	private LoginDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private LoginDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public LoginDialog(Context context, String email, String password, String appId, Version appVersion) {
		super(context);
		this.email = email;
		this.password = password;
		this.appId = appId;
		this.appVersion = appVersion;
		// Calling onCreate from the constructor means every view, listener and the identify waiter
		// exist as soon as the object is built, before show().
		onCreate(new Bundle());
	}

	private static final String TAG = LoginDialog.class.getSimpleName();

	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "pass";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_APP_VERSION = "app_version";
	public static final String EXTRA_SKIPPED = "login_skipped";

	/**
	 * Keys shared by onSaveInstanceState and restoreInstanceState.
	 */
	private static final String STATE_EMAIL = "email";
	private static final String STATE_PASSWORD = "password";
	
	/**
	 * Created inside onCreate, so it belongs to that thread's looper and handleMessage runs there;
	 * the waiter thread only posts to it.
	 */
	private Handler identifyFinishedHandler;
	
	private ViewFlipper flipper;

	private Button loginButton;
	private Button anonLoginButton;
	private ListView usersList;
	private TextView txvAppVersion;
	private UsersListAdapter adapter;
	private EditText etxEmail;
	private EditText etxPassword;

	private String appKey;
	
	/**
	 * Written by the waiter thread before it sends its message and read afterwards in
	 * handleMessage and retrieveIdentifyResponse.
	 */
	private boolean quickLogin;
	private IdentifyResponse identifyResponse = null;

	private View login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The master layout supplies the header and content_layout; the login layout is inflated
		// separately and added into content_layout.
		login = getLayoutInflater().inflate(R.layout.garbero_master, null);
        setContentView(login);
        ViewGroup content = (ViewGroup) login.findViewById(R.id.content_layout);
        View loginLayout = getLayoutInflater().inflate(R.layout.garbero_login, null);
		content.addView(loginLayout);
        ListView user_list = (ListView) content.findViewById(R.id.users_list);
        View user_list_header = getLayoutInflater().inflate(R.layout.garbero_userlistheader, null);
		// The header takes list position 0, so user rows start at position 1.
		user_list.addHeaderView(user_list_header);
		TextView headerText = (TextView) login.findViewById(R.id.header_text);
		headerText.setText(getContext().getResources().getString(R.string.login_title));
		String screenOrientation = new ScreenCondition(getContext()).getScreenOrientation();
		// In any orientation other than portrait, the app version line and the header text are
		// hidden.
		if ("portrait".equals(screenOrientation)) {
			
		} else {
			(login.findViewById(R.id.app_version)).setVisibility(View.GONE);
			headerText.setVisibility(View.GONE);
		}
        findViewById(R.id.header).setVisibility(View.GONE);
		identifyFinishedHandler = new Handler() {
			public void handleMessage(Message msg) {
				// When the identify result has no users, nothing changes and the manual form set
				// in retrieveIdentifyResponse stays on screen.
				if (quickLogin) {
					setupUsersList();

	                flipper.setDisplayedChild(QUICK_LOGIN);
				}
			}
			
			private void setupUsersList() {
				// Non-null here because quickLogin is only true when getUsers() returned a
				// non-null array.
				User[] users = identifyResponse.getUsers();
				
				adapter = new UsersListAdapter(users);
				usersList.setAdapter(adapter);
				usersList.setOnItemClickListener(usersListItemClickListener);
			}
		};
		// fetchControls must run first, because setupControls, bindEvents and
		// retrieveIdentifyResponse all use the fields it assigns.
		fetchControls();
		setupControls();
		bindEvents();
		retrieveIdentifyResponse();
		if (null != savedInstanceState) {
			restoreInstanceState(savedInstanceState);
		}
    }

    private void retrieveIdentifyResponse() {
		// Always null on first creation, so the waiter thread starts and the manual form shows
		// until the handler receives its message.
		if (null == identifyResponse) {
			startIdentifyWaitingThread();
            flipper.setDisplayedChild(MANUAL_LOGIN);
		} else {
			int loginView = quickLogin ? QUICK_LOGIN : MANUAL_LOGIN;
            flipper.setDisplayedChild(loginView);
		}
	}
	
	private void startIdentifyWaitingThread() {
		Thread waitForIdentifyResponse = new Thread(new Runnable() {
			@Override
			public void run() {
				LibLog.v(TAG, "Waiting for identify request to complete...");
				// Runs on the waiter thread; the message sent below moves all view work back to
				// the handler's thread.
				identifyResponse = Garbero.getClient().retrieveIdentifyResponse();
				// Only null matters here: an empty users array still counts as quick login.
				quickLogin = null != identifyResponse.getUsers();
				// handleMessage ignores the message code.
				identifyFinishedHandler.sendEmptyMessage(42);
				LibLog.i(TAG, "Identify request completed " + (quickLogin ? "(quick login)" : "(manual login)"));
			}
		});
		waitForIdentifyResponse.setName("Garbero IdentifyWaiter");
		waitForIdentifyResponse.start();
	}
	
	private void fetchControls() {
		flipper = (ViewFlipper) findViewById(R.id.layouts_flipper);
		
		loginButton = (Button) findViewById(R.id.btn_login);
		anonLoginButton = (Button) findViewById(R.id.btn_anon_login);
		
		usersList = (ListView) findViewById(R.id.users_list);
		txvAppVersion = (TextView) findViewById(R.id.app_version);
		etxEmail = (EditText) findViewById(R.id.email_edit);
		etxPassword = (EditText) findViewById(R.id.password_edit);
		etxPassword.setTransformationMethod(new PasswordTransformationMethod());
	}
	
	private void setupControls() {
		setupContentHeader();
		setupCredentials();
		setupAppVersionText();
	}

	private void setupContentHeader() {
		// INVISIBLE hides the next button but keeps its space in the layout.
		findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
	}

	private void setupCredentials() {
		etxEmail.setText(email);
		etxPassword.setText(password);
	}
	
	private void setupAppVersionText() {
		// The login_app_version string is formatted with the version's name and number as its two
		// arguments.
		String appVersionString = (getContext().getString(R.string.login_app_version, appVersion.getName(), appVersion.getNumber()));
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
    
    /**
     * Stores the current field text under the same keys that restoreInstanceState reads.
     */
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putString(STATE_EMAIL, etxEmail.getText().toString());
    	outState.putString(STATE_PASSWORD, etxPassword.getText().toString());
    };
	
    // Back key logs in anonymously instead of closing the dialog
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		performAnonymousLogin();
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
	private void performManualLogin() {
		String email = etxEmail.getText().toString();
		String password = etxPassword.getText().toString();
		
		performLoginWithData(email, password);
	}
	
	private void performAnonymousLogin() {
		// Uses a fixed anonymous address with a null password.
		performLoginWithData("anonymous@vendor.example", null);
	}
	
	private void performQuickLogin(User user) {
		// A quick login sends only the selected user's email, with no password.
		performLoginWithData(user.getEmail(), null);
	}
	
	private void performLoginWithData(String email, String password) {
		Session activeSession = Garbero.getClient().getActiveSession();
		// With no active session nothing happens and loggingIn stays false, so the dialog stays
		// usable.
		if (null != activeSession) {
			// Set before the login starts so dispatchTouchEvent swallows taps until the listener
			// clears it or the dialog is dismissed.
			loggingIn  = true;
			LoginHandler loginHandler = new LoginHandler(getContext());
			loginHandler.setInteractive(true);
			loginHandler.addOnLoginFinishedListener(loginFinishedListener);

			loginHandler.login(activeSession, email, password, appId, appVersion);
		}
	}

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView,
				int position, long id) {
			// Because of the list header, the list's adapter returns null for position 0, so a tap
			// on the header skips the login below.
			User user = (User) listView.getAdapter().getItem(position);
			
			if (null != user) {
				adapter.shutdown();
				performQuickLogin(user);
			}
		}
	};
	
	/**
	 * Cleared only by loginFinishedListener on WRONG_CREDENTIALS or CANT_RUN; any other result
	 * dismisses the dialog while the flag is still set.
	 */
	protected boolean loggingIn = false;
	
	// Touches are swallowed while a login is in progress
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!loggingIn) {
			return super.dispatchTouchEvent(ev);
		} else {
			return true;
		}
	}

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
	
	private LoginHandler.OnLoginFinishedListener loginFinishedListener = new LoginHandler.OnLoginFinishedListener() {
		@Override
		public void onLoginFinished(LoginResult loginResult) {
			// WRONG_CREDENTIALS shows a toast and re-enables input, CANT_RUN re-enables input
			// silently, and every other result dismisses the dialog, which also restores the
			// activity's orientation.
			if (loginResult == LoginResult.WRONG_CREDENTIALS) {
				Toast.makeText(getContext(), "wrong credentials", Toast.LENGTH_SHORT).show();
				loggingIn = false;
			} else 
			if (loginResult != LoginResult.CANT_RUN) {
				dismiss();
			} else {
				loggingIn = false;
			}
		}
	};
}
