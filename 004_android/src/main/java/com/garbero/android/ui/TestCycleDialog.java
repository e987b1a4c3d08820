/*
 * Lets the user pick a test cycle for the client's active session, either from the cycles the
 * session already holds or by typing a numeric id. The chosen cycle is stored through the session
 * storage, the storage's session info is written back, and Garbero.dispatchLoginFinish(true) is
 * called; Back stores a placeholder cycle instead. onCreate runs from the constructor and picks
 * the flipper child according to whether the session has any cycles. onCreateDialog builds spinner
 * and wrong-credentials dialogs for three fixed ids.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garbero.android.Garbero;
import com.garbero.android.R;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.session.TestCycle;
import com.garbero.android.util.LibLog;
import com.garbero.android.variant.Version;

public class TestCycleDialog extends BaseDialog {
	
	/**
	 * Flipper child indices: 0 is the cycle list and 1 is the typed-id form, matching
	 * layouts_flipper.
	 */
	private static final int QUICK_LOGIN = 0;
	private static final int MANUAL_LOGIN = 1;
	
	private TestCycleDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private TestCycleDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public TestCycleDialog(Context context, String email, String password, String appId, Version appVersion) {
		super(context);
		this.appVersion = appVersion;
		// As in LoginDialog, running onCreate here builds the views right away; it needs an active
		// session, which it reads directly.
		onCreate(new Bundle());
	}

	private static final String TAG = TestCycleDialog.class.getSimpleName();

	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";

	public static final String EXTRA_TEST_CYCLES = "test_cycles";	

	private ViewFlipper flipper;

	private Button loginButton;
	private ListView usersList;
	private TextView txvAppVersion;
	private EditText etxEmail;
	
	private Version appVersion;
	private boolean quickCycles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View master = getLayoutInflater().inflate(R.layout.garbero_master, null);
        setContentView(master);
        ViewGroup content = (ViewGroup) master.findViewById(R.id.content_layout);
		content.addView(getLayoutInflater().inflate(R.layout.garbero_testcycles, null));
        ListView user_list = (ListView) content.findViewById(R.id.users_list);
		// The header occupies list position 0, ahead of the cycle rows.
		user_list.addHeaderView(getLayoutInflater().inflate(R.layout.garbero_cycleslistheader, null));
		((TextView)master.findViewById(R.id.header_text)).setText("Test Cycles");
		String screenOrientation = new ScreenCondition(getContext()).getScreenOrientation();
		if ("portrait".equals(screenOrientation)) {
			
		} else {
			(master.findViewById(R.id.app_version)).setVisibility(View.GONE);
			(master.findViewById(R.id.header_text)).setVisibility(View.GONE);
		}
		// The header shows the logo image and hides the header title view.
		Integer titleImage = R.drawable.garbero_actionbar_logo;
		ImageView title = (ImageView) master.findViewById(R.id.header_logo);
		title.setVisibility(View.VISIBLE);
		title.setImageResource(titleImage);
		TextView headerTitle = (TextView) master.findViewById(R.id.header_title);
		headerTitle.setVisibility(View.GONE);
		
		// True only for a non-null, non-empty array; an empty array falls back to the typed-id
		// form.
		quickCycles = Garbero.getClient().getActiveSession().getCycles() != null && Garbero.getClient().getActiveSession().getCycles().length != 0;
		
		flipper = (ViewFlipper) master.findViewById(R.id.layouts_flipper);
		
		usersList = (ListView) master.findViewById(R.id.users_list);
		txvAppVersion = (TextView) master.findViewById(R.id.app_version);
		etxEmail = (EditText) master.findViewById(R.id.email_edit);
		// Dialog.findViewById searches the content view set above, so it searches the same tree as
		// master.
		loginButton = (Button) findViewById(R.id.btn_select_cycle);
		// INVISIBLE hides the next button while keeping its space.
		master.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
		
		setupControls();
		bindEvents();
		
		if (quickCycles) {
			// The adapter takes its own copy of the session's array.
			TestCycleListAdapter adapter = new TestCycleListAdapter(Garbero.getClient().getActiveSession().getCycles());
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);

	        flipper.setDisplayedChild(QUICK_LOGIN);
		} else {
			flipper.setDisplayedChild(MANUAL_LOGIN);
		}
		
		if (null != savedInstanceState) {
			restoreInstanceState(savedInstanceState);
		}
    }
	
	private void setupControls() {
		setupCredentials();
		setupAppVersionText();
	}

	private void setupCredentials() {
	}
	
	private void setupAppVersionText() {
		String appVersionString = (getContext().getString(R.string.login_app_version, appVersion.getName(), appVersion.getNumber()));
				txvAppVersion.setText(appVersionString);
	}

	private void bindEvents() {
		loginButton.setOnClickListener(loginButtonListener);
	}
	
	private final static String STATE_CYCLES = "state_cycles";
	private void restoreInstanceState(Bundle icicle) {
		// The text field holds the typed cycle id, not an email.
		etxEmail.setText(icicle.getString(STATE_CYCLES));
	}
    
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putString(STATE_CYCLES, etxEmail.getText().toString());
    };
	
    // Back key stores an empty test cycle (id -1) and finishes the login
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// updateSessionInfo is given the storage's own current session info, so that info is
    		// written back after the placeholder cycle is set.
    		Garbero.getClient().getActiveSession().getStorage().setTestCycle(new TestCycle(-1, ""));
    		Garbero.getClient().getActiveSession().getStorage().updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
    		Garbero.dispatchLoginFinish(true);
    		// Unlike LoginDialog, Back is passed on to Dialog's default handling after the login
    		// finish is dispatched.
    		return super.onKeyDown(keyCode, event);
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView,
				int position, long id) {
			// For the header at position 0 the list's adapter returns null, so the check below
			// ignores header taps.
			TestCycle testCycle = (TestCycle) listView.getAdapter().getItem(position);
			
			if (null != testCycle) {
				Garbero.getClient().getActiveSession().getStorage().setTestCycle(testCycle);
				Garbero.getClient().getActiveSession().getStorage().updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
				// Dismissing first restores the activity's orientation before the login finish is
				// dispatched.
				TestCycleDialog.this.dismiss();
				Garbero.dispatchLoginFinish(true);
			}
		}
	};
	
	private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LibLog.i(TAG, "Select button tapped");
			
			try {
				// The first parse only validates the text: "12" becomes TestCycle(12, ""), while
				// empty or non-numeric text throws and leads to the toast. The catch takes any
				// exception in the block, so a failure in the storage calls shows the same toast.
				Integer.parseInt(etxEmail.getText().toString());
				Garbero.getClient().getActiveSession().getStorage().setTestCycle(new TestCycle(Integer.parseInt(etxEmail.getText().toString()), ""));
				Garbero.getClient().getActiveSession().getStorage().updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
				TestCycleDialog.this.dismiss();
	    		Garbero.dispatchLoginFinish(true);
			} catch (Exception e) {
				Toast.makeText(getContext(), "please select test cycle", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Ids that onCreateDialog maps to dialogs.
	 */
	private final static int IDENTIFY_PROGRESS_DIALOG = 1;
	private final static int LOGIN_PROGRESS_DIALOG = 2;
	private final static int WRONG_CREDENTIALS_DIALOG = 3;
	
	/**
	 * Each call builds a new dialog; any id other than the three above gives null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case IDENTIFY_PROGRESS_DIALOG:
			return createIdentifyProgressDialog();
		case LOGIN_PROGRESS_DIALOG:
			return createLoginProgressDialog();
		case WRONG_CREDENTIALS_DIALOG:
			return createWrongCredentialsDialog();
		default:
			return null;
		}
	}

	private Dialog createIdentifyProgressDialog() {
		return createUncancelableProgressDialog(getContext().getString(R.string.login_identifyProgress));
	}

	private Dialog createLoginProgressDialog() {
		return createUncancelableProgressDialog(getContext().getString(R.string.login_progress));
	}

	private Dialog createUncancelableProgressDialog(String text) {
		// The empty onBackPressed keeps Back from closing the spinner.
		ProgressDialog pd = new ProgressDialog(getContext()) {
			@Override
			public void onBackPressed() {
			}
		};
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(text);
		return pd;
	}
	
	private Dialog createWrongCredentialsDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setMessage(getContext().getString(R.string.login_wrong_credentials));
		adb.setTitle(getContext().getString(R.string.login_failed));
		// Not cancelable, so the OK button is the only way to close it.
		adb.setCancelable(false);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
		
		return adb.create();
	}
}
