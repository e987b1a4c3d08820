package com.garbero.android.logic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.common.Version;

/**
 * Describes how current instance of the application can use the service.  
 *
 */
public class Bootstrap implements Parcelable {

	/**
	 * Flag representing full service access.
	 */
	public static final int FULL 	 	= Integer.parseInt("11", 2);

	/**
	 * Flag representing one of the stoppers: this app shall not collect any data.
	 */
	public static final int DONT_LOG 	= Integer.parseInt("01", 2);

	/**
	 * Flag representing all of the stoppers: this app shall not collect any data and the whole Garbero functionality must be turned off.
	 */
	public static final int NONE	 	= Integer.parseInt("00", 2);

	/**
	 * Flag representing access to functionality that shall run.
	 */
	public static final int FLAG_RUN 	= Integer.parseInt("01", 2);

	/**
	 * Flag representing access to functionality that shall collect data.
	 */
	public static final int FLAG_LOG 	= Integer.parseInt("10", 2);

	
	/**
	 * Bit set of FLAG_RUN (1) and FLAG_LOG (2). FULL is 3, with both bits set. DONT_LOG is 1,
	 * which allows running only. The default NONE is 0, with neither bit set.
	 */
	private int permissions						= NONE;
	private boolean update 						= false;
	private Version currentVersion				= null;
	private String updateLink					= null;
	private String changelog					= null;
	
	public int getPermissions() {
		return permissions;
	}

	public boolean hasUpdate() {
		return update;
	}

	public Version getCurrentVersion() {
		// These getters return null whenever update is false, so fields left over from an earlier
		// readFromParcel stay hidden.
		return hasUpdate()? currentVersion : null;
	}
	
	public String getUpdateLink() {
		return hasUpdate()? updateLink : null;
	}

	public String getChangeLog() {
		return hasUpdate()? changelog : null;
	}

	public Bootstrap() {}
	
	/**
	 * Constructs a simple permissions-only bootstrap.
	 * @param permissions	permissions to use
	 */
	public Bootstrap(int permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * Performs <code>bootstrap(permissions, currentVersion, null, null)</code>.
	 * 
	 * @param permissions			permissions to use
	 * @param currentVersion		current version of the app
	 */
	public Bootstrap(int permissions, Version currentVersion) {
		// This still marks an update as available, with a null link and change log.
		this(permissions, currentVersion, null, null);
	}
	
	/**
	 * Constructs a bootstrap with version-related information.
	 * 
	 * @param permissions		permissions to use
	 * @param currentVersion	current version of the app
	 * @param updateLink		address from which newer version can be downloaded
	 * @param changeLog			changes in the newer version
	 */
	public Bootstrap(int permissions, Version currentVersion, String updateLink, String changeLog) {
		this.permissions 	= permissions;
		this.update		 	= true;
		this.currentVersion	= currentVersion;
		this.updateLink 	= updateLink;
		this.changelog		= changeLog;
	}
	
	public Bootstrap(Parcel src) {
		readFromParcel(src);
	}

	public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap>() {
		public Bootstrap[] newArray(int size) {
			return new Bootstrap[size];
		}

		public Bootstrap createFromParcel(Parcel source) {
			return new Bootstrap(source);
		}
	};
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(permissions);
		// The order must match readFromParcel. The three update fields are written only when
		// update is true, so the reader checks the same flag before reading them.
		dest.writeValue(update);
		if (update) {
			dest.writeValue(currentVersion);
			dest.writeString(updateLink);
			dest.writeString(changelog);
		}
	}
	
	public void readFromParcel(Parcel src) {
		permissions 	= src.readInt();
		update 			= (Boolean) src.readValue(null);
		// When update is false the optional fields are left unchanged, and the getters above hide
		// them.
		if (update) {
			currentVersion 	= (Version) src.readValue(Version.class.getClassLoader());
			updateLink 	   	= src.readString();
			changelog		= src.readString();
		}
	}
}
