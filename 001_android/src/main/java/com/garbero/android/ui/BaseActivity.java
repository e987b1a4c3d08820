package com.garbero.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbero.android.resources.ResourceManager;

/**
 * Provides common functionality and template activity for creating new screens.
 * Functionality in subclasses and implementated methods should not cause
 * access violation.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Stays null until onCreate has run.
     */
    private ResourceManager resourceManager;

    /**
     * Gets resource manager.
     * 
     * @return Instance of resource manager or undefined value if activity is no
     *         created.
     */
    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created and filled with the "ui" values inside onCreate, so subclasses may use
        // setContentView(String), findViewByName and getString as soon as super.onCreate returns.
        this.resourceManager = new ResourceManager(this);
        this.resourceManager.loadValues("ui");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // bring this screen back to front unless it is finishing
        if (!isFinishing()) {
            Intent i = (Intent) getIntent().clone();
            // NEW_TASK is cleared, and REORDER_TO_FRONT with SINGLE_TOP brings the existing
            // instance forward instead of stacking a new one.
            i.setFlags(i.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    /**
     * Sets content view of the activity to be the view of layout specified by
     * its name.
     * 
     * @param layout
     *            Name of the layout
     * 
     * @exception IllegalArgumentException
     *                If layout is null or empty; if layout cannot be found;
     */
    public void setContentView(String layout) {
        if (layout == null || layout.length() == 0) {
            throw new IllegalArgumentException(
                    "Layout name must not be null or empty");
        }
        // A missing layout is turned into an exception, so null never reaches
        // setContentView(View).
        final View layoutView = this.resourceManager.getLayoutView(layout);
        if (layoutView == null) {
            throw new IllegalArgumentException("Layout '" + layout
                    + "' could not be found");
        }
        setContentView(layoutView);
    }

    /**
     * Finds view using name of the view as defined in layout.
     * 
     * @param view
     *            Name of view defined in XML layout
     * @return View registered in layout by name. Null if not found
     */
    public View findViewByName(String view) {
        if (view == null || view.length() == 0) {
            return null;
        }
        // Only names that got an id through the resource manager resolve here. Others give 0 and
        // return null.
        final int viewId = this.resourceManager.getId(view);
        if (viewId <= 0) {
            return null;
        }
        return findViewById(viewId);
    }

    /**
     * Finds view in a dialog using name of the view as defined in layout.
     * 
     * @param dialog
     *            instance of dialog containing view with given name
     * @param view
     *            Name of view defined in XML layout
     * @return View registered in layout by name. Null if not found
     */
    public View findViewByName(Dialog dialog, String view) {
        if (view == null || view.length() == 0) {
            return null;
        }
        final int viewId = this.resourceManager.getId(view);
        if (viewId <= 0) {
            return null;
        }
        // The dialog must not be null.
        return dialog.findViewById(viewId);
    }

    /**
     * Checks if view has particular identifier.
     * 
     * @param view
     *            View
     * @param name
     *            View name
     * @return True if view has identifier name. False otherwise
     * 
     * @exception IllegalArgumentException
     *                If view or name is null or empty
     */
    public boolean isViewNamed(View view, String name) {
        if (view == null) {
            throw new IllegalArgumentException("View must not be null");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "View name must not be null or empty");
        }
        // A name with no generated id gives false, not an exception.
        final int viewId = this.resourceManager.getId(name);
        if (viewId <= 0) {
            return false;
        }
        return viewId == view.getId();
    }

    /**
     * Loads specific string from values and formats using arguments. String
     * formatting is realized using Java formatting capabilities and see its
     * documentation for details on how to format string.
     * 
     * @param stringName
     *            Name of string
     * @param formatArgs
     *            Arguments used for formatting string
     * @return Value of the string or null if not present
     * 
     * @see Strings
     */
    public String getString(String stringName, Object... formatArgs) {
        return this.resourceManager.getString(stringName, formatArgs);
    }
}
