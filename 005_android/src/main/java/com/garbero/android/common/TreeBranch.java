/*
 * Holds a named, ordered list of child tree items, renders it as a JSON member whose value is an
 * object built from the children's own JSON, and sends it between processes as a Parcelable. Both
 * renderings put commas only between children.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Inner node of a Tree: a named list of items, rendered as a JSON object.
 */
final class TreeBranch extends TreeItem {

	/**
	 * Created empty with each instance and never replaced, so getItems callers and readFromParcel
	 * all work on this one list.
	 */
	private final List<TreeItem> items = new ArrayList<TreeItem>();

	/**
	 * Returns reference to items (hence you can modify it).
	 */
	public List<TreeItem> getItems() {
		return items;
	}

	@Override
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("\"" + name + "\": {");
		// For name n and children rendering as A and B this builds "n": {A, then a line break, B,
		// a line break and }; with no children just "n": {}.
		for (int i=0; i<items.size(); i++) {
			sb.append(items.get(i).toJSON());
			if (i+1 < items.size()) sb.append(",");
			sb.append("\n");
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toMinifiedJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("\"" + name + "\":{");
		for (int i=0; i<items.size(); i++) {
			sb.append(items.get(i).toMinifiedJSON());
			if (i+1 < items.size()) sb.append(",");
		}
		sb.append("}");
		return sb.toString();
	}

	public TreeBranch(String name) {
		super(name);
	}

	public TreeBranch(Parcel src) {
		readFromParcel(src);
	}

	public static final Parcelable.Creator<TreeBranch> CREATOR
	= new Parcelable.Creator<TreeBranch>() {
		@Override
		public TreeBranch createFromParcel(Parcel src) {
			return new TreeBranch(src);
		}

		@Override
		public TreeBranch[] newArray(int size) {
			return new TreeBranch[size];
		}
	};

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (name, then items) must match readFromParcel.
		dest.writeString(name);
		dest.writeList(items);
	}

	public void readFromParcel(Parcel src) {
		this.name = src.readString();
		src.readList(items, TreeBranch.class.getClassLoader());
	}
}
