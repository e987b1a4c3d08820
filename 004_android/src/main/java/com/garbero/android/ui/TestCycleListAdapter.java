/*
 * Supplies a ListView with one row per TestCycle, each row showing the cycle's name. The
 * constructor clones the array, so later changes to the caller's array do not change the list,
 * although the TestCycle objects themselves are shared. Item ids come from each cycle's own
 * getId(). A null array fails in the constructor.
 */
package com.garbero.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbero.android.R;
import com.garbero.android.session.TestCycle;

public class TestCycleListAdapter extends BaseAdapter {

	private static final String TAG = TestCycleListAdapter.class.getSimpleName();
	private TestCycle[] cycles;
	
	public TestCycleListAdapter(TestCycle[] cycles) {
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

		// Each row is inflated fresh, and the recycled view passed in is ignored; a position
		// outside 0 to length-1 throws instead of returning a view.
		if (0 <= position && position < cycles.length) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(R.layout.garbero_testcycle, null);
			
			TextView userName = (TextView) view.findViewById(R.id.user_name);
			userName.setText(cycles[position].getName());
			
			return view;
		} else {
			throw new IndexOutOfBoundsException("Invalid users' list item index");
		}
	}

}
