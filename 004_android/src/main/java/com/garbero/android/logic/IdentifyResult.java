package com.garbero.android.logic;

public enum IdentifyResult {
	/** The request was successful */
	OK,
	/** The requests failed, probably due to wrong or unknown application key */
	WRONG_APPLICATION,
	/** The request failed due to an invalid mode */
	WRONG_MODE,
	/** The request failed because the server rejected this version of the library */
	WRONG_LIBRARY,
	/** The request could not be completed because some errors occurred */
	OFFLINE;

	/**
	 * OFFLINE also counts as OK, so only the WRONG_* values are treated as failures.
	 */
	public boolean isOK() {
		return this == OK || this == OFFLINE;
	}
}
