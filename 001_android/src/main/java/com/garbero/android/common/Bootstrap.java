/*
 * Carries a permission bitmask and optional update information between Android components as a
 * Parcelable. The constructors that take a Version mark an update as present. Only then do the
 * version, link and changelog getters return their fields, and only then are those three fields
 * written to or read from a parcel, in a fixed order after the permissions and the update flag.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Bootstrap implements Parcelable {
	
	// === PUBLIC CONSTANTS ===
    
	public static final int FULL = Integer.parseInt("11", 2);
	/**
	 * FULL is 3 (FLAG_RUN and FLAG_LOG both set), DONT_LOG is 1 (FLAG_RUN only) and NONE is 0, so
	 * a single capability is tested with permissions & FLAG_RUN or permissions & FLAG_LOG.
	 */
	public static final int DONT_LOG = Integer.parseInt("01", 2);
	public static final int NONE = Integer.parseInt("00", 2);

	public static final int FLAG_RUN = Integer.parseInt("01", 2);
	public static final int FLAG_LOG = Integer.parseInt("10", 2);

	// === PRIVATE VARIABLES ===
	
	private int permissions = 0;

	private boolean update = false;

	private Version currentVersion = null;

	private String updateLink = null;
	
	private String changelog = null;
	
	// === GETTERS ===
	
	public int getPermissions() {
		return permissions;
	}
	
	public boolean hasUpdate() {
		return update;
	}

	public Version getCurrentVersion() {
		// Returns null whenever no update is present, even if the field was set, including for a
		// Bootstrap read from a parcel written without update.
		return hasUpdate() ? currentVersion : null;
	}

	public String getUpdateLink() {
		return hasUpdate() ? updateLink : null;
	}

	public String getChangeLog() {
		return hasUpdate() ? changelog : null;
	}
	
	// === CONSTRUCTORS ===
	
	public Bootstrap() {
	}
	
	public Bootstrap(int flags) {
		this.permissions = flags;
	}
	
	public Bootstrap(int flags, Version currentVersion) {
		// This still marks an update as present; only the link and changelog stay null.
		this(flags, currentVersion, null, null);
	}
	
	public Bootstrap(int flags, Version currentVersion, String updateLink, String changelog) {
		this.permissions = flags;
		this.update = true;
		this.currentVersion = currentVersion;
		this.updateLink = updateLink;
		this.changelog = changelog;
	}

	public Bootstrap(Parcel src) {
		readFromParcel(src);
	}
	
	// === PARCELABLE SUPPORT ===
	
	public static final Creator<Bootstrap> CREATOR = new Creator<Bootstrap>() {
		@Override
		public Bootstrap[] newArray(int size) {
			return new Bootstrap[size];
		}

		@Override
		public Bootstrap createFromParcel(Parcel source) {
			return new Bootstrap(source);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(permissions);
		// readFromParcel must consume values in exactly this order, and the three update fields
		// exist in the parcel only when update is true.
		dest.writeValue(update);
		if (update) {
			dest.writeValue(currentVersion);	
			dest.writeString(updateLink);
			dest.writeString(changelog);
		}
	}

	public final void readFromParcel(Parcel src) {
		permissions = src.readInt();
		// Unboxes the Boolean written by writeValue(update); the update fields are read only when
		// it is true.
		update = (Boolean) src.readValue(null);
		if (update) {
			currentVersion = (Version) src.readValue(Version.class.getClassLoader());
			updateLink = src.readString();
			changelog = src.readString();
		}
	}
}
