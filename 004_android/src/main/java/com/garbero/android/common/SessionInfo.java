/*
 * Holds the state of one session: credentials, application key and version, the initial condition
 * as minified JSON, the session key, the Bootstrap received and an optional TestCycle. It is a
 * plain holder, and only the timestamp, session key and test cycle can change after construction.
 * The constructors taking a Tree store its minified JSON text rather than the Tree.
 */
package com.garbero.android.common;

import com.garbero.android.session.TestCycle;

@SuppressWarnings("boxing")
public final class SessionInfo {
    private static final String TAG = SessionInfo.class.getSimpleName();

    /**
     * NaN until a constructor or setTimestamp assigns a value.
     */
    private double timestamp = Double.NaN;
    private String email;
    private String password;
    private String appKey;
    private Version appVersion;
    private String initialCondition; // minified JSON
    private String sessionKey;
    private Bootstrap bootstrap;
    private TestCycle testCycle;

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getAppKey() {
        return appKey;
    }

    public Version getAppVersion() {
        return appVersion;
    }

    public String getInitialCondition() {
        return initialCondition;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Rejects null, so a key cannot be cleared back to null through this setter. Only the no-arg
     * constructor or a null constructor argument leaves the key null.
     */
    public void setSessionKey(String sessionKey) {
        if (sessionKey == null) {
            throw new IllegalArgumentException("New session key cannot be null");
        }
        this.sessionKey = sessionKey;
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    public TestCycle getTestCycle() {
        return testCycle;
    }

    public void setTestCycle(TestCycle testCycle) {
        this.testCycle = testCycle;
    }

    public SessionInfo() {
        this.sessionKey = null;
    }

    public SessionInfo(double timestamp, String email, String password, String appKey, Version appVersion, String initialCondition, String sessionKey, Bootstrap bootstrap) {
        super();
        this.timestamp = timestamp;
        this.email = email;
        this.password = password;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.initialCondition = initialCondition;
        this.sessionKey = sessionKey;
        this.bootstrap = bootstrap;
    }

    /**
     * Converts the Tree to minified JSON before delegating, so the Tree itself is not kept.
     */
    public SessionInfo(double timestamp, String email, String password, String appKey, Version appVersion, Tree initialCondition, String sessionKey, Bootstrap bootstrap) {
        this(timestamp, email, password, appKey, appVersion, initialCondition.toMinifiedJSON(), sessionKey, bootstrap);
    }

    /**
     * Same as the eight-argument form, then sets testCycle, which otherwise stays null.
     */
    public SessionInfo(double timestamp, String email, String password, String appKey, Version appVersion, String initialCondition, String sessionKey, Bootstrap bootstrap, TestCycle testCycle) {
        this(timestamp, email, password, appKey, appVersion, initialCondition, sessionKey, bootstrap);
        this.testCycle = testCycle;
    }

    public SessionInfo(double timestamp, String email, String password, String appKey, Version appVersion, Tree initialCondition, String sessionKey, Bootstrap bootstrap, TestCycle testCycle) {
        this(timestamp, email, password, appKey, appVersion, initialCondition.toMinifiedJSON(), sessionKey, bootstrap, testCycle);
    }

}
