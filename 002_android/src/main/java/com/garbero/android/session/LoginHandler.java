/*
 * Performs a session login off the caller's thread and reports the outcome through this Handler.
 * login() stores its arguments in fields and starts a thread whose run() calls Session.login and
 * posts the result's name in a Bundle. handleMessage(), on the handler's looper thread, rebuilds
 * the LoginResult, ends the session or forgets stored credentials on failure, may check for
 * updates on success, and then notifies listeners that are held weakly. The session, credential,
 * app key and version fields are shared with the login thread, so a second login() call before the
 * thread reads them changes what it uses.
 */
package com.garbero.android.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.variant.Version;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles initial login into the Garbero services. Performs the login
 * asynchronously, on caller's request.
 *
 */
public class LoginHandler extends Handler implements Runnable {

    private static final String TAG = LoginHandler.class.getSimpleName();

    public static interface OnLoginFinishedListener {

        void onLoginFinished(LoginResult loginResult);

    }

    /**
     * False by default; it is read when the result is handled, so setInteractive() must be called
     * before then to allow another login attempt.
     */
    private boolean interactiveLogin = false;

    /**
     * @return whether logging in is being performed interactively.<br/>
     * In case of failure in interactive login mode, new attempts
     * to login can be allowed (by invoking {@see login} method)<br/>
     * Otherwise, session's to be terminated.
     */
    public boolean isInteractive() {
        return interactiveLogin;
    }

    /**
     * Specifies whether login is to be performed interactively.
     *
     * @param interactive
     */
    public void setInteractive(boolean interactive) {
        this.interactiveLogin = interactive;
    }

    public void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        // Only a weak reference is kept, so the caller must hold the listener itself, or it may be
        // collected and silently dropped before dispatch.
        loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
    }

    public boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        return Common.removeFromReferencesList(loginFinishedListeners, lfl);
    }

    private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners
            = new ArrayList<WeakReference<OnLoginFinishedListener>>();

    /**
     * Email and password are not checked and go to Session.login as given.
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

        this.session = session;
        this.email = email;
        this.password = password;
        this.appKey = appKey;
        this.appVersion = appVersion;

        Thread loginThread = new Thread(this);
        loginThread.setName("GarberoLogin");
        loginThread.setPriority(Thread.MIN_PRIORITY);
        loginThread.start();
    }

    private Session session;

    private String email;

    private String password;

    private String appKey;

    private Version appVersion;

    @Override
    public void run() {
        LoginResult res = session.login(
            this.email,
            this.password,
            Common.getCurrentTimestamp(),
            this.appKey,
            this.appVersion);
        Message msg = obtainMessage();
        Bundle b = new Bundle();
        // The result travels by name; handleMessage() rebuilds it with valueOf, which relies on
        // toString() giving the constant's name.
        b.putString("result", res.toString());
        msg.setData(b);
        sendMessage(msg);
    }

    @Override
    public final void handleMessage(Message msg) {
        String resultString = msg.getData().getString("result");
        // valueOf throws if the name matches no constant, and a missing "result" key gives null,
        // which also throws.
        LoginResult res = LoginResult.valueOf(resultString);

        handleLoginResult(res);
    }

    private void handleLoginResult(LoginResult loginResult) {
        if (loginResult.isFailure())
            handleLoginFailure(loginResult);
        else
            handleLoginSuccess(loginResult);

        // Listeners run after failure or success handling, so on a final failure they already see
        // the session scheduled to end.
        dispatchLoginFinished(loginResult);
    }

    /**
     * Iterates over a copy so listeners may unregister during dispatch; cleared references are removed from the list itself.
     */
    private void dispatchLoginFinished(LoginResult loginResult) {
        for (Iterator<WeakReference<OnLoginFinishedListener>> it = new ArrayList<WeakReference<OnLoginFinishedListener>>(loginFinishedListeners).iterator();
             it.hasNext();) {
            WeakReference<OnLoginFinishedListener> ref = it.next();
            OnLoginFinishedListener lfl = ref.get();
            if (lfl != null)
                lfl.onLoginFinished(loginResult);
            else
                loginFinishedListeners.remove(ref);
        }
    }

    private void handleLoginFailure(LoginResult loginResult) {
        switch (loginResult) {
            case WRONG_CREDENTIALS:
                // After a non-interactive WRONG_CREDENTIALS, the cached email and password are
                // deleted so that they are not reused.
                if (!interactiveLogin)
                    forgetStoredCredentials();
                break;
            default:
                // no action
                break;
        }
        // Only an interactive WRONG_CREDENTIALS keeps the session alive for a retry. Example: a
        // non-interactive WRONG_CREDENTIALS forgets the credentials, finishes the client,
        // schedules the session end and reports false to Garbero.
        boolean nextLoginAttemptAllowed = interactiveLogin && (loginResult == LoginResult.WRONG_CREDENTIALS);
        if (!nextLoginAttemptAllowed) {
            session.getClient().finish();
            session.scheduleEnd();
            Garbero.dispatchLoginFinish(false);
        }
    }

    private void forgetStoredCredentials() {
        session.getClient().deleteCachedValue("email");
        session.getClient().deleteCachedValue("password");
    }

    private void handleLoginSuccess(LoginResult loginResult) {
        // Update handling is skipped when ClientConfig says updates are ignored.
        if (!ClientConfig.get().ignoresUpdates()) {
            handlePossibleUpdates(loginResult);
        }
    }

    private void handlePossibleUpdates(LoginResult loginResult) {
        Bootstrap bs = session.getBootstrap();
        boolean cantRun = (loginResult == LoginResult.CANT_RUN);
        boolean update = (bs != null && bs.hasUpdate());
        Garbero.getClient().getAppInfo().getVersion();
    }

}
