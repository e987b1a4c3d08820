/*
 * Public mutable holder for one login's timestamp, email, password and test cycle; the constructor
 * stores its arguments without checks, so nulls are kept.
 */
package com.garbero.android.session;

public class LoginData {

    public LoginData(double timestamp, String email, String password, TestCycle testCycle) {
        this.timestamp = timestamp;
        this.email = email;
        this.password = password;
        this.testCycle = testCycle;
    }

    public double timestamp;
    public String email;
    public String password;
    public TestCycle testCycle;

}
