/*
 * Base for dialogs without a title bar that hold the current activity's orientation fixed while
 * they are showing. Each constructor drops the title before any content is set. show() records the
 * activity's requested orientation in a field, then locks the activity to portrait or landscape as
 * ScreenCondition reports it. dismiss() writes the recorded value back, so the restore only holds
 * the earlier orientation when show() ran first.
 */
package com.garbero.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.garbero.android.Garbero;
import com.garbero.android.device.conditions.ScreenCondition;

public abstract class BaseDialog extends Dialog {

	public BaseDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		// The title feature must be requested before any content view is set, and the subclasses
		// set theirs in onCreate, so it is done here in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
	}

	public BaseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	// Locks the activity to the current screen orientation while the dialog is shown
	@Override
	public void show() {
        orientation = Garbero.getInstrumentation().getCurrentActivity().getRequestedOrientation();
        ScreenCondition screenCondition = new ScreenCondition(getContext());
        String screenOrientation = screenCondition.getScreenOrientation();
        // Any string other than "portrait" maps to landscape.
        Garbero.getInstrumentation().getCurrentActivity().setRequestedOrientation(screenOrientation.equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.show();
	}
	
	// Restores the orientation requested before the dialog was shown
	@Override
	public void dismiss() {
		Garbero.getInstrumentation().getCurrentActivity().setRequestedOrientation(orientation);
		super.dismiss();
	}

    /**
     * Set only by show() and read by dismiss().
     */
    private int orientation;
	
}
