package com.garbero.android.common;

import android.os.Parcelable;

/**
 * This is a generic tree item. It can be a {@link TreeValue} or {@link TreeBranch}.
 */
abstract class TreeItem implements Parcelable {
	/**
	 * findItem calls getName().equals, so an item with a null name breaks lookups.
	 */
	protected String name = null;
	public String getName() { return name; }
	public abstract String toJSON();
	public abstract String toMinifiedJSON();
	
	protected TreeItem() {
	}
	
	public TreeItem(String name) {
		this.name = name;
	}
}
