/*
 * Base activity for screens that look up layouts, view ids and strings by name instead of by
 * generated constants. onCreate builds a ResourceManager and loads its "ui" values. Every
 * name-based helper here goes through that manager, so subclasses must call super.onCreate before
 * using them.
 */
package com.garbero.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbero.android.ui.resources.ResourceManager;

public abstract class BaseActivity extends Activity {

	/**
	 * Null until onCreate runs, so each helper below fails if it is called earlier.
	 */
	private ResourceManager resourceManager;

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.resourceManager = new ResourceManager(this);
		this.resourceManager.loadValues("ui");
	}

	@Override
	protected void onPause() {

		super.onPause();

		// When the activity is only being covered and not finished, it relaunches its own intent
		// so that it comes back to the front.
		if (!isFinishing()) {

			// Works on a copy, so the flags of getIntent() itself stay unchanged.
			Intent intent = (Intent) getIntent().clone();

			// Clears NEW_TASK, then adds REORDER_TO_FRONT and SINGLE_TOP, so the existing instance
			// is brought forward instead of a new one being created.
			intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			startActivity(intent);
		}
	}

	public void setContentView(String layout) {

		// This method is strict and throws on bad input, while findViewByName returns null for the
		// same cases.
		if (layout == null || layout.length() == 0)
			throw new IllegalArgumentException("Layout name must not be null or empty");

		View v = resourceManager.getLayoutView(layout);

		if (v == null)
			throw new IllegalArgumentException("Layout '" + layout + "' could not be found");

		setContentView(v);
	}

	public View findViewByName(String viewName) {

		if (viewName == null || viewName.length() == 0)
			return null;

		int resId = resourceManager.getId(viewName);

		// Ids of zero or below are treated as "no such name".
		if (resId <= 0)
			return null;

		return findViewById(resId);
	}

	public View findViewByName(Dialog dialog, String viewName) {

		if (viewName == null || viewName.length() == 0)
			return null;

		int resId = resourceManager.getId(viewName);

		if (resId <= 0)
			return null;

		return dialog.findViewById(resId);
	}

	public boolean isViewNamed(View view, String name) {

		if (view == null)
			throw new IllegalArgumentException("View must not be null");

		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("View name must not be null or empty");

		int resId = resourceManager.getId(name);
		// An unknown name means no match rather than an error; only null or empty arguments throw.
		if (resId <= 0)
			return false;

		return resId == view.getId();
	}

	public String getString(String name, Object... formatArgs) {
		return resourceManager.getString(name, formatArgs);
	}
}
