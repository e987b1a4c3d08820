package com.garbero.android.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the login logic in an asynchronous style.
 */
public class LoginHandler extends Handler implements Runnable {
    private static final String TAG = LoginHandler.class.getSimpleName();
    private final Context context;
    private Session session;

    private ResourceManager resourceManager;
    private String appKey;
    private Version appVersion;
    private boolean interactiveLogin = false;

    /**
     * Listeners are held weakly, so registering one does not keep it alive. References cleared by
     * the garbage collector are pruned during dispatch.
     */
    private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();

    public boolean isInteractive() {
        return interactiveLogin;
    }

    /**
     * When set to <code>true</code> the login process is considered interactive.
     * On wrong credentials no toast is shown and the session is not ended,
     * leaving the user an opportunity to fix the problem on his own.
     *
     * @param interactiveLogin new value.
     */
    public void setInteractive(boolean interactiveLogin) {
        this.interactiveLogin = interactiveLogin;
    }

    /**
     * The "ui" values are loaded once here. Every toast and notification text below is looked up
     * from them.
     */
    public LoginHandler(Context context) {
        this.context = context;
        resourceManager = new ResourceManager(context, null);
        resourceManager.loadValues("ui");
    }

    /**
     * Adds an {@link com.garbero.android.session.LoginHandler.OnLoginFinishedListener} instance to
     * the list of listeners waiting for events on login completion.
     *
     * @param lfl new listener to be executed when the login request is resolved
     */
    public void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
    }

    /**
     * Removes the given listener from the list.
     *
     * @param lfl listener to remove.
     */
    public boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        return Common.removeFromReferencesList(loginFinishedListeners, lfl);
    }

    /**
     * Initiates the login request in an asynchronous fashion, however all the listeners
     * will be executed in the handler's thread.
     *
     * @param session    session associated with this request.
     * @param email      e-mail to log in
     * @param password   password to log in
     * @param appKey     application key to log in with
     * @param appVersion application version
     */
    public void login(Session session, String email, String password, String appKey, Version appVersion) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null");
        }
        if (appKey == null || appKey.length() == 0) {
            throw new IllegalArgumentException("App key must not be empty");
        }
        if (appVersion == null) {
            throw new IllegalArgumentException("App version must be supplied");
        }

        LibLog.v(TAG, "Logging in as " + email);
        // run() reads these fields on the background thread, so they must all be set before
        // start() below.
        this.session = session;
        this.session.email = email;
        this.session.password = password;
        this.appKey = appKey;
        this.appVersion = appVersion;
        Thread loginThread = new Thread(this);
        loginThread.setName("GarberoLogin");
        // 1 is Thread.MIN_PRIORITY, so the login runs at the lowest scheduling priority.
        loginThread.setPriority(1);
        loginThread.start();
    }

    @Override
    public void run() {
        // This runs on the "GarberoLogin" thread. The result is posted back through the message
        // queue, so handleMessage and all listeners run on the thread whose Looper this handler is
        // bound to.
        LoginResult res = session.login(Common.getCurrentTimestamp(), appKey, appVersion);

        Message msg = obtainMessage();
        Bundle b = new Bundle();
        // The result travels as a string and is rebuilt with LoginResult.valueOf in handleMessage.
        // The two conversions must stay symmetric.
        b.putString("result", res.toString());
        b.putSerializable("test_cycles", session.getCycles());
        msg.setData(b);
        sendMessage(msg);
    }

    @Override
    public final void handleMessage(Message msg) {
        String resultString = msg.getData().getString("result");
        // valueOf throws IllegalArgumentException for a string that is not a constant name. The
        // only sender shown here is run().
        LoginResult res = LoginResult.valueOf(resultString);
        TestCycle[] cycles = (TestCycle[]) msg.getData().get("test_cycles");
        handleLoginResult(res, cycles);
    }

    /**
     * Handles the login outcome and then invokes all login listeners
     * in the handler's thread.
     *
     * @param loginResult result of the login request
     */
    private void handleLoginResult(LoginResult loginResult, TestCycle[] cyc) {
        // Failure and success handling (toasts, ending the session, update notices) finishes
        // before any listener is told.
        if (loginResult.isFailure()) {
            handleLoginFailure(loginResult);
        } else {
            handleLoginSuccess(loginResult);
        }
        dispatchLoginFinished(loginResult);
    }

    private void dispatchLoginFinished(LoginResult loginResult) {
        // The loop walks a copy so listeners may unregister during dispatch, and cleared
        // references are removed from the list itself.
        Iterator<WeakReference<OnLoginFinishedListener>> it = new ArrayList<WeakReference<OnLoginFinishedListener>>(loginFinishedListeners).iterator();
        for (; it.hasNext(); ) {
            WeakReference<OnLoginFinishedListener> ref = it.next();
            OnLoginFinishedListener l = ref.get();
            if (l != null) {
                l.onLoginFinished(loginResult);
            } else {
                loginFinishedListeners.remove(ref);
            }
        }
    }

    private void handleLoginFailure(LoginResult loginResult) {
        switch (loginResult) {
            case WRONG_CREDENTIALS:
                if (!interactiveLogin) {
                    Toast.makeText(context, resourceManager.getString("toast_wrong_credentials"), Toast.LENGTH_LONG).show();
                }
                // Cached credentials are deleted on wrong credentials even in interactive mode.
                // Only the toast is suppressed there.
                forgetStoredCredentials();
                break;
            case WRONG_APPLICATION:
                Toast.makeText(context, resourceManager.getString("toast_wrong_application"), Toast.LENGTH_LONG).show();
                break;
            case TOO_MANY_DEVICES:
                Toast.makeText(context, resourceManager.getString("toast_too_many_devices"), Toast.LENGTH_LONG).show();
                break;
            case APPLICATION_INACTIVE:
                Toast.makeText(context, resourceManager.getString("toast_application_inactive"), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        // if needed, we allow one more attempt if the login was initiated by the user
        boolean nextLoginAttemptAllowed = (interactiveLogin && loginResult == LoginResult.WRONG_CREDENTIALS);
        // Every failure except an interactive wrong-credentials result finishes the client and
        // schedules the session end.
        if (!nextLoginAttemptAllowed) {
            session.getClient().finish();
            session.scheduleEnd();
        }
    }

    private void forgetStoredCredentials() {
        session.getClient().deleteCachedValue("email");
        session.getClient().deleteCachedValue("password");
    }

    private void handleLoginSuccess(LoginResult loginResult) {
        if (!ClientConfig.get().ignoresUpdates()) {
            handlePossibleUpdates(loginResult);
        }
    }

    private void handlePossibleUpdates(LoginResult loginResult) {
        Bootstrap bs = session.getBootstrap();
        // CANT_RUN arrives here as a non-failure. It always yields a mandatory-update toast, even
        // when the bootstrap gives no update link.
        boolean cantRun = loginResult == LoginResult.CANT_RUN;
        boolean hasUpdate = bs != null && bs.hasUpdate();
        boolean knowsWhereToGetTheUpdate = hasUpdate && bs.getUpdateLink() != null;
        // A recommended-update toast needs a reported update while the app can still run. For
        // example, an update without a link and no CANT_RUN gives
        // "toast_unknown_recommended_update".
        boolean notifyAboutUpdate = hasUpdate && !cantRun;
        adjustRegularNotification(loginResult);

        if (knowsWhereToGetTheUpdate) {
            Version updateVersion = bs.getCurrentVersion();
            String updateUrl = bs.getUpdateLink();
            addUpdateNotification(updateVersion, updateUrl);
        }

        // The toast text is filled with the version from the client's app info, not the
        // bootstrap's update version.
        Version intendedVersion = Garbero.getClient().getAppInfo().getVersion();

        String toast = null;
        if (cantRun) {
            if (knowsWhereToGetTheUpdate) {
                toast = "toast_mandatory_update";
            } else {
                toast = "toast_unknown_mandatory_update";
            }
        } else if (notifyAboutUpdate) {
            if (knowsWhereToGetTheUpdate) {
                toast = "toast_recommended_update";
            } else {
                toast = "toast_unknown_recommended_update";
            }
        }

        if (toast != null) {
            String toastText = resourceManager.getString(toast, intendedVersion.toString());
            Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void addUpdateNotification(Version version, String url) {
        Notifier notifier = Garbero.getClient().getNotifier();
        notifier.createUpdateNotification(version, url);
    }

    private void adjustRegularNotification(LoginResult loginResult) {
        Notifier notifier = Garbero.getClient().getNotifier();
        // Restricted results remove the status bar notification. Otherwise the notification is
        // turned into a problem-report action.
        if (loginResult.isRestricted()) {
            notifier.removeStatusBarNotification();
        } else {
            notifier.setAction(notifier.getReportProblemAction());
            notifier.setText(resourceManager.getString("notification_text_report"));
        }
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Interface for notification about login process's completion.
     */
    public interface OnLoginFinishedListener {
        void onLoginFinished(LoginResult result);
    }
}
