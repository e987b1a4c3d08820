/*
 * Pairs an integer version number with an optional name. A Version can be read from JSON or a
 * Parcel, and exported as a Tree or a display string. The no-argument constructor leaves the
 * defaults 0 and null.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Parcelable {

	private int number = 0;

	private String name = null;

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Tree toTree() {
		Tree tree = new Tree();
		tree.setValue("number", number);
		tree.setValue("name", name);
		return tree;
	}

	@Override
	public String toString() {
		// For example, number 3 with name "beta" gives "beta (3)", and a null name gives just "3".
		return name != null ? name + " (" + number + ")"
				: Integer.toString(number);
	}

	public Version() {
	}

	public Version(int number, String name) {
		this.number = number;
		this.name = name;
	}

	public Version(Parcel src) {
		readFromParcel(src);
	}

	/**
	 * Both "number" and "name" are required. A missing key or a non-numeric number yields null
	 * instead of a Version.
	 */
	public static Version fromJSONObject(JSONObject json) {
		if (json == null) {
			return null;
		}

		try {
			int number = json.getInt("number");
			String name = json.getString("name");
			return new Version(number, name);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.number);
		dest.writeString(this.name);
	}

	/**
	 * Must read the int before the string, matching the order in writeToParcel.
	 */
	public final void readFromParcel(Parcel src) {
		this.number = src.readInt();
		this.name = src.readString();
	}

	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
		public Version createFromParcel(Parcel src) {
			return new Version(src);
		}

		public Version[] newArray(int size) {
			return new Version[size];
		}
	};

}
