/*
 * Feeds an array of TestCycle objects to a ListView. Each row is a fresh "users_list_item" layout
 * from the ResourceManager, with the cycle's name in its "user_name" text, and item ids are the
 * cycle ids. The constructor copies the array, so a null array throws there.
 */
package com.garbero.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbero.android.session.TestCycle;
import com.garbero.android.ui.resources.ResourceManager;

public class TestCycleListAdapter extends BaseAdapter {

	private static final String TAG = TestCycleListAdapter.class.getSimpleName();

	private TestCycle[] cycles;

	private final ResourceManager resMan;

	public TestCycleListAdapter(ResourceManager pResMan, TestCycle[] cycles) {
		resMan = pResMan;
		this.cycles = cycles.clone();
	}

	@Override
	public int getCount() {
		return cycles.length;
	}

	@Override
	public Object getItem(int position) {
		return cycles[position];
	}

	@Override
	public long getItemId(int position) {
		return cycles[position].getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Only positions 0 to length-1 are accepted; the recycled view is ignored, so every call
		// builds a new row.
		if (position < 0 || position >= cycles.length)
			throw new IndexOutOfBoundsException("Invalid users' list item index");

		view = resMan.getLayoutView("users_list_item");
		TextView userName = (TextView) resMan.findViewByName(view, "user_name");
		userName.setText(cycles[position].getName());
		return view;
	}

}
