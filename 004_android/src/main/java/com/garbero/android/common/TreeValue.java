/*
 * Stores one named value inside a tree and renders it as a JSON member, either pretty-printed or
 * minified. Both JSON methods share valueToJSON, which recurses through arrays, collections and
 * nested trees. Parcel support writes the name and then the value, and reads them back in that
 * same order.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

final class TreeValue extends TreeItem {

	/**
	 * Holds a value of any type. Null, strings, trees, arrays and collections get their own JSON
	 * handling; any other object is written unquoted through its toString.
	 */
	Object value = null;
	public Object getValue() { return value; }
	
	@Override
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("\"" + name + "\": ");
		sb.append(valueToJSON(value, false));
		return sb.toString();
	}

	@Override
	public String toMinifiedJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("\"" + name + "\":");
		sb.append(valueToJSON(value, true));
		return sb.toString();
	}

	/**
	 * When raw is true, the output is minified. For example, a list of 1 and "a" becomes [1,"a"]
	 * when raw, and [ 1, "a" ] with a newline after the bracket and after each item when not raw.
	 */
	private String valueToJSON(Object value, boolean raw) {
		if (value == null) return "null";
		if (value instanceof String) {
			return JSONObject.quote((String)value);
		}
		if (!(value.getClass().isArray() || value instanceof Collection<?>)) {
			if (value instanceof Tree) {
				Tree tree = (Tree)value;
				return raw ? tree.toMinifiedJSON() : tree.toJSON();
			}
			String val = value.toString();
			return raw ? val.trim() : val;
		}

		Collection<Object> col;
		if (value.getClass().isArray()) {
			col = new ArrayList<Object>();
			for (Object obj : (Object[])value)
				col.add(obj);
		}
		else
			col = (Collection<Object>)value;

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (!raw) sb.append("\n");
		Iterator<?> it = col.iterator();
		// Commas go only between items, never after the last one.
		for (int i=0; i<col.size(); i++) {
			sb.append(valueToJSON(it.next(), raw));
			if (i+1 < col.size()) sb.append(",");
			if (!raw) sb.append("\n");
		}
		sb.append("]");
		return sb.toString();
	}

	public TreeValue(String name, Object value) {
		super(name);
		this.value = value;
	}

	public TreeValue(Parcel src) {
		readFromParcel(src);
	}

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<TreeValue> CREATOR
	= new Parcelable.Creator<TreeValue>() {
		@Override
		public TreeValue createFromParcel(Parcel src) {
			return new TreeValue(src);
		}

		@Override
		public TreeValue[] newArray(int size) {
			return new TreeValue[size];
		}
	};

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads the name and then the value, so this write order must stay in step
		// with it.
		dest.writeString(name);
		dest.writeValue(this.value);
	}

	public void readFromParcel(Parcel src) {
		this.name = src.readString();
		this.value = src.readValue(null);
	}
}
