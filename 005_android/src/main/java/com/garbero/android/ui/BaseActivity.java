package com.garbero.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.garbero.android.ui.resources.ResourceManager;

/**
 * Base for activities whose layouts, views and strings are looked up by name through a
 * ResourceManager. That manager exists only after onCreate, so subclasses must call super.onCreate
 * before any lookup by name.
 */
public abstract class BaseActivity extends Activity {

    private ResourceManager resourceManager;

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The manager is built from the current display metrics, and getResourceManager returns
        // null until this line has run.
        resourceManager = new ResourceManager(this, outMetrics);
        resourceManager.loadValues("ui");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing()) {
            // relaunch this activity's own intent, reordered to the front of the current task
            Intent intent = (Intent) getIntent().clone();
            // Clearing NEW_TASK keeps the relaunch in the current task. REORDER_TO_FRONT with
            // SINGLE_TOP brings the existing instance forward instead of creating a second one.
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Sets the content view to the layout with the given name, as resolved by the resource manager.
     */
    public void setContentView(String pLayoutName) {
        if (pLayoutName == null || pLayoutName.length() == 0)
            throw new IllegalArgumentException("Layout name must not be null or empty");

        View layout = resourceManager.getLayoutView(pLayoutName);
        if (layout == null) {
            throw new IllegalArgumentException("Layout '" + pLayoutName + "' could not be found");
        }

        setContentView(layout);
    }

    /**
     * Finds a view of this activity by its resource name; returns null if the name is empty or unknown.
     */
    public View findViewByName(String pViewName) {
        if (pViewName == null || pViewName.length() == 0)
            return null;

        int id = resourceManager.getId(pViewName);
        // Any id of zero or less counts as an unknown name.
        if (id <= 0)
            return null;

        return findViewById(id);
    }

    /**
     * Finds a view of the given dialog by its resource name; returns null if the name is empty or unknown.
     */
    public View findViewByName(Dialog pDialog, String pViewName) {
        if (pViewName == null || pViewName.length() == 0)
            return null;

        int id = resourceManager.getId(pViewName);
        if (id <= 0)
            return null;

        return pDialog.findViewById(id);
    }

    /**
     * True only when the name resolves to a positive id equal to the view's id. Unlike
     * findViewByName, this throws on a null view or an empty name.
     */
    public boolean isViewNamed(View pView, String pExpectedName) {
        if (pView == null)
            throw new IllegalArgumentException("View must not be null");

        if (pExpectedName == null || pExpectedName.length() == 0)
            throw new IllegalArgumentException("View name must not be null or empty");

        int id = resourceManager.getId(pExpectedName);
        if (id <= 0)
            return false;

        if (id == pView.getId())
            return true;

        return false;
    }

    /**
     * Gets the resource string with the given key, formatted with the given arguments.
     */
    public String getString(String pStringName, Object... pArgs) {
        return resourceManager.getString(pStringName, pArgs);
    }
}
