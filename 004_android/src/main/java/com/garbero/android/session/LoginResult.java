/*
 * Login outcomes in three groups: OK and OFFLINE count as OK, CANT_LOG and CANT_RUN are
 * restricted, and every other value is a failure.
 */
package com.garbero.android.session;

public enum LoginResult {
	OK, CANT_LOG, CANT_RUN, WRONG_CREDENTIALS, WRONG_APPLICATION, TOO_MANY_DEVICES, APPLICATION_INACTIVE, OFFLINE;
	public boolean isOK() {
		return this == OK || this == OFFLINE;
	}
	public boolean isValidCredentials() {
		return this == OK || this == CANT_LOG || this == CANT_RUN;
	}
	public boolean isRestricted() {
		return this == CANT_LOG || this == CANT_RUN;
	}
	public boolean isFailure() {
		return !isOK() && !isRestricted();
	}
}
