package com.garbero.android.logic;

/**
 * Called once a screenshot has been saved.
 */
public interface ScreenShotCallback {
	void screenShotTaken(String screenShotPath);
}
