/*
 * Shows a full-screen login form, runs the login on a background thread and maps the result to a
 * toast, a dialog or closing the screen. onCreate fills the form from the intent extras built by
 * compose, and the login button, skip button and back key all lead to performLogin. performLogin
 * starts a LoginThread, whose result comes back as an enum name through loginHandler on the UI
 * thread. The handler removes the progress dialog before acting on the result. Because
 * BaseActivity.onPause brings this screen back to the front unless it is finishing, the user can
 * only leave through a path that calls finish().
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Constants;
import com.garbero.android.logic.Session;
import com.garbero.android.util.Common;

/**
 * Full screen login UI.
 * 
 * @see BaseActivity
 */
public class LoginActivity extends BaseActivity {

    /** Specifies action of activity when login result is ready */
    public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";
    /** Specifies email of the user in UI */
    public static final String EXTRA_EMAIL = "email";
    /** Specifies password of the user in UI */
    public static final String EXTRA_PASSWORD = "pass";
    /** Specifies key of the application */
    public static final String EXTRA_APP_KEY = "app_key";
    /** Specifies version of the application */
    public static final String EXTRA_APP_VERSION = "app_version";
    /** Tells that user skipped login */
    public static final String EXTRA_SKIPPED = "login_skipped";
    private TextView txvApplication;
    private EditText etxEmail;
    private EditText etxPassword;
    /**
     * The dialog ids key onCreateDialog and must stay distinct. Android creates each dialog once
     * per id and reuses it until removeDialog is called for that id.
     */
    private static final int LOGIN_PROGRESS_DIALOG = 1;
    private static final int UPDATE_DIALOG = 2;
    private static final int WRONG_CREDENTIALS_DIALOG = 3;
    private static final int WRONG_APPLICATION_DIALOG = 4;
    private static final int TOO_MANY_DEVICES_DIALOG = 5;
    private static final int APPLICATION_INACTIVE_DIALOG = 6;
    private LoginThread loginThread;

    /**
     * Composes intent for the login activity
     * 
     * @param context
     *            Context to start activity from. Cannot be null
     * @param email
     *            Email of the user, can be null
     * @param password
     *            Password of the user, can be null
     * @param appId
     *            Id of the application
     * @param appVersion
     *            Version of the application
     * 
     * @return Intent describing this activity. Cannot be null.
     */
    public static Intent compose(Context context, String email, String password,
            String appId, Version appVersion) {
        // FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a context that is not an
        // activity. BaseActivity.onPause clears that flag on its cloned intent and adds
        // REORDER_TO_FRONT instead.
        return new Intent(context, LoginActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_PASSWORD,
                        password).putExtra(EXTRA_APP_KEY, appId).putExtra(
                        EXTRA_APP_VERSION, appVersion);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate builds the resource manager and loads the "ui" values, so it must run
        // before any named layout, view or string is looked up.
        super.onCreate(savedInstanceState);
        // create layout and retrieve views
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before content is set. Throws IllegalArgumentException
        // if the "login" layout cannot be built.
        setContentView("login");
        // The casts assume the layout's named views have these widget types. findViewByName
        // returns null for a name with no generated id.
        this.txvApplication = (TextView) findViewByName("application");
        this.etxEmail = (EditText) findViewByName("email_edit");
        this.etxPassword = (EditText) findViewByName("password_edit");

        // parse and interpret incoming extras
        final Intent i = getIntent();
        // The version extra is required: it is dereferenced below without a null check.
        final Version appVersion = (Version) i
                .getParcelableExtra(EXTRA_APP_VERSION);
        final String packageName = Garbero.getClient()
                .getContext().getPackageName();
        // For example, application name "Notes", version name "1.2" and number 12 give the label
        // "Notes 1.2 (12)".
        String application = com.garbero.android.util.System.getApplicationName(this, packageName);
        application += " " + appVersion.getName();
        application += " (" + appVersion.getNumber() + ")";
        this.txvApplication.setText(application);
        this.etxEmail.setText(i.getStringExtra(EXTRA_EMAIL));
        this.etxPassword.setText(i.getStringExtra(EXTRA_PASSWORD));
        // set listeners for UI
        findViewByName("login_btn").setOnClickListener(this.mLoginButtonListener);
        findViewByName("skip_btn").setOnClickListener(this.mSkipButtonListener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the screen. It starts an anonymous login, the same as the skip
        // button, and returns true so the key is consumed.
        switch (keyCode) {
        // back button skips login
        case KeyEvent.KEYCODE_BACK:
            performLogin(true);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A skip sends the fixed anonymous email with an empty password and ignores the form. If there
     * is no active session, no thread starts and no dialog appears, so the click does nothing.
     */
    private void performLogin(boolean skipped) {
        final String email = skipped ? "anonymous@vendor.example"
                : this.etxEmail.getText().toString();
        final String password = skipped ? "" : this.etxPassword.getText()
                .toString();
        final String appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
        final Version appVersion = (Version) getIntent().getParcelableExtra(
                EXTRA_APP_VERSION);
        Session session = Garbero.getClient().getActiveSession();
        if (session != null) {
            this.loginThread = new LoginThread(session, this.loginHandler,
                    email, password, appKey, appVersion);
            this.loginThread.start();
            // The progress dialog cannot be dismissed with back, so it stays up until loginHandler
            // removes it.
            showDialog(LOGIN_PROGRESS_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case LOGIN_PROGRESS_DIALOG:
            return createLoginProgressDialog();
        case UPDATE_DIALOG:
            return createUpdateDialog();
        case WRONG_CREDENTIALS_DIALOG:
            return createWrongCredentialsDialog();
        case WRONG_APPLICATION_DIALOG:
            return createWrongApplicationDialog();
        case TOO_MANY_DEVICES_DIALOG:
            return createTooManyDevicesDialog();
        case APPLICATION_INACTIVE_DIALOG:
            return createApplicationInactiveDialog();
        }
        return null;
    }

    private Dialog createLoginProgressDialog() {
        final ProgressDialog pd = new ProgressDialog(this) { 
            @Override
            public void onBackPressed() {
                // forbid cancellation by back button
            }
            
        };
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // getString formats the loaded text with no arguments and returns null if the
        // "login_progress" value is missing.
        pd.setMessage(getString("login_progress"));
        return pd;
    }

    private Dialog createUpdateDialog() {
        final Bootstrap bs = Garbero.getClient()
                .getActiveSession().getBootstrap();
        final UpdateDialog ud = new UpdateDialog(this, bs);
        // Closing the update dialog in any way finishes this screen, so onPause does not bring it
        // back.
        ud.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
            
        });
        return ud;
    }

    private Dialog createWrongCredentialsDialog() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString("login_wrong_credentials"));
        adb.setTitle(getString("login_failed"));
        // Not cancelable, and OK only cancels without finish(), so the user stays on the form to
        // retry.
        adb.setCancelable(false);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        
        });
        return adb.create();
    }

    private Dialog createWrongApplicationDialog() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString("login_wrong_application"));
        adb.setTitle(getString("login_failed"));
        adb.setCancelable(false);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // finish() after cancel is what lets the user leave the screen. Without it,
                // onPause would bring the login back.
                finish();
            }
        
        });
        return adb.create();
    }

    private Dialog createTooManyDevicesDialog() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString("login_too_many_devices"));
        adb.setTitle(getString("login_failed"));
        // Unlike the two dialogs above, this one keeps the default cancelable setting. Back
        // dismisses it without finish(), which leaves the form on screen.
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        
        });
        return adb.create();
    }

    private Dialog createApplicationInactiveDialog() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString("login_application_inactive"));
        adb.setTitle(getString("login_failed"));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        
        });
        return adb.create();
    }

    /**
     * Static, so it holds no implicit reference to the activity; it talks back only through the
     * handler passed in.
     */
    static class LoginThread extends Thread {

        private final String email;
        private final String password;
        private final String appKey;
        private final Version appVersion;
        private final Session session;
        private final Handler handler;

        public LoginThread(Session session, Handler handler, String email,
                String password, String appKey, Version appVersion) {
            this.session = session;
            this.handler = handler;
            this.email = email;
            this.password = password;
            this.appKey = appKey;
            this.appVersion = appVersion;
        }

        @Override
        public void run() {
            final Session.LoginResult loginRes = this.session.login(email,
                    password, Common.getCurrentTimestamp(),
                    this.appKey, this.appVersion);
            final Message msg = this.handler.obtainMessage();
            final Bundle b = new Bundle();
            // The result travels as its enum name and is rebuilt with valueOf in loginHandler. The
            // two sides must use the same "result" key.
            b.putString("result", loginRes.toString());
            msg.setData(b);
            this.handler.sendMessage(msg);
        }

    }

    @SuppressWarnings("synthetic-access")
    private final Handler loginHandler = new Handler() {

        public void handleMessage(Message msg) {
            // removeDialog rather than dismissDialog discards the cached progress dialog so a
            // later login gets a new one.
            removeDialog(LOGIN_PROGRESS_DIALOG);
            Session.LoginResult loginRes = Session.LoginResult.valueOf(msg
                    .getData().getString("result"));
            final Bootstrap bs = Garbero.getClient()
                .getActiveSession()
                .getBootstrap();
            // For example, with IGNORE_UPDATES set, any restricted result becomes OK below. The
            // screen then finishes and shows no update toast, even when update is true.
            final boolean update = bs != null && bs.hasUpdate();
            // when updates are ignored, restricted results count as a
            // successful login
            if (Constants.Config.IGNORE_UPDATES && loginRes.isRestricted()) {
                loginRes = Session.LoginResult.OK;
            }
            if (loginRes.isOK()) {
                finish();
                if (update && !Constants.Config.IGNORE_UPDATES) {
                    Toast toast = Toast.makeText(
                            getApplicationContext(), getString("toast_update"),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (loginRes.isRestricted()) {
                // A CANT_LOG result with no update shows a toast and then finishes in the else
                // branch below. With an update pending, no toast appears and the update dialog
                // decides when to finish.
                if (loginRes == Session.LoginResult.CANT_LOG && !update) {
                    Toast toast = Toast.makeText(
                            getApplicationContext(), getString("toast_cant_log"),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                if (update) {
                    showDialog(UPDATE_DIALOG);
                } else {
                    finish();
                    // finish() comes before the CANT_RUN toast. The toast uses the application
                    // context, so it still shows after the screen closes.
                    if (loginRes == Session.LoginResult.CANT_RUN) {
                        Toast toast = Toast.makeText(
                            getApplicationContext(), getString("toast_cant_run"),
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else {
                // A result that is not OK, not restricted and not listed here shows nothing. The
                // progress dialog is already gone and the form stays open.
                switch (loginRes) {
                case WRONG_CREDENTIALS:
                    showDialog(WRONG_CREDENTIALS_DIALOG);
                    break;
                case WRONG_APPLICATION:
                    showDialog(WRONG_APPLICATION_DIALOG);
                    break;
                case TOO_MANY_DEVICES:
                    showDialog(TOO_MANY_DEVICES_DIALOG);
                    break;
                case APPLICATION_INACTIVE:
                    showDialog(APPLICATION_INACTIVE_DIALOG);
                    break;
                }
            }
        }

    };

    private final View.OnClickListener mLoginButtonListener = new View.OnClickListener() {

         @SuppressWarnings("synthetic-access")
         public void onClick(View v) {
             // Reads the current email and password fields at click time, not the values from the
             // intent.
             performLogin(false);
        }

    };

    private final View.OnClickListener mSkipButtonListener = new View.OnClickListener() {
        @SuppressWarnings("synthetic-access")
        public void onClick(View v) {
            // Same path as the back key: an anonymous login that bypasses the form fields.
            performLogin(true);
        }

   };
   
}
