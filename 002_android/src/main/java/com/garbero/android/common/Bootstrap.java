/*
 * Holds the server's bootstrap answer: a permission bit mask, an optional update record and
 * optional condition filters. fromJSONObject builds it from the bootstrap JSON. The allows*
 * getters test the mask, and the update getters return null when no update record exists. It is
 * Parcelable, so writeToParcel and readFromParcel must keep the same field order.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.util.LibLog;
import com.garbero.android.variant.Version;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap implements Parcelable {

	private static final String TAG = Bootstrap.class.getSimpleName();

	// Corresponding to update -> block in the bootstrap.json file.
	private static class Update {

		// Corresponding to update -> current_version block in the bootstrap.json file.
		Version current_version;

		// Corresponding to update -> link block in the bootstrap.json file.
		String update_link;

		// Corresponding to update -> changelog block in the bootstrap.json file.
		String changelog;
	}

	/**
	 * Two-bit masks parsed from binary text: FULL is 3 (both bits), DONT_LOG and FLAG_RUN are 1,
	 * FLAG_LOG is 2 and NONE is 0. The low bit grants running and the high bit grants logging.
	 */
	public final static int FULL = Integer.parseInt("11", 2);
	public final static int DONT_LOG = Integer.parseInt("01", 2);
	public final static int NONE = Integer.parseInt("00", 2);

	public final static int FLAG_RUN = Integer.parseInt("01", 2);
	public final static int FLAG_LOG = Integer.parseInt("10", 2);

	// Used to get and store permissions obtained with bootstrap.
	private int permissions = NONE;

	// This field can be left null (for example when there is no update).
	private Update update = null;

	public int getPermissions() {

		return permissions;
	}

	public boolean allowsRunning() {

		return (permissions & FLAG_RUN) != 0;
	}

	public boolean allowsLogging() {

		return (permissions & FLAG_LOG) != 0;
	}

	public boolean hasUpdate() {

		return update != null;
	}

	/**
	 * Like the link and changelog getters, this returns null when no update record was parsed or
	 * set.
	 */
	public Version getCurrentVersion() {

		return hasUpdate() ? update.current_version : null;
	}

	public String getUpdateLink() {

		return hasUpdate() ? update.update_link : null;
	}

	public String getChangeLog() {

		return hasUpdate() ? update.changelog : null;
	}

	private ConditionFilters configuration;

	/**
	 * Returns null when a required field is missing or has the wrong type: "permissions", and,
	 * when an update block is present, its current_version with an integer number. A bad or
	 * missing configuration block only leaves the filters null, because
	 * ConditionFilters.fromJSONObject returns null instead of throwing.
	 */
	public static Bootstrap fromJSONObject(JSONObject jsonBootstrap) {

		Version currVersion = null;
		String updateLink = null;
		String changelog = "";
		try {

			// *** Permissions section ***
			int perms = 0;
			String p = jsonBootstrap.getString("permissions");
			
			// Unknown permission strings deny everything: "FULL" gives 3, "DONT_LOG" gives 1 (run
			// but don't log), and anything else gives 0.
			if (p.equals("FULL"))
				perms = FLAG_RUN | FLAG_LOG;
			else if (p.equals("DONT_LOG"))
				perms = FLAG_RUN;
			else
				perms = NONE;

			LibLog.v(TAG, "Permissions: " + Boolean.toString((perms & FLAG_LOG) != 0)
					+ ", " + Boolean.toString((perms & FLAG_RUN) != 0));
			
			// *** Condition filters ***
			JSONObject jsonConf = (jsonBootstrap != null ? jsonBootstrap.optJSONObject("configuration") : null);
			ConditionFilters configuration = (jsonConf != null ? ConditionFilters.fromJSONObject(jsonConf) : null);
			
			// *** Update section ***
			if (jsonBootstrap.has("update")) {
				
				LibLog.v(TAG, "Update record found in bootstrap");
				
				JSONObject jsonUpdate = jsonBootstrap.getJSONObject("update");

				JSONObject jsonVersion = jsonUpdate.getJSONObject("current_version");
				// The version name is optional and becomes an empty string when absent, while link
				// and changelog fall back to null.
				currVersion = new Version(jsonVersion.getInt("number"),
						jsonVersion.optString("name"));

				updateLink = jsonUpdate.optString("link",null);
				changelog = jsonUpdate.optString("changelog", null);
			
				LibLog.v(TAG, "Update version=" + currVersion.getName() + " from " + updateLink);
				
				return new Bootstrap(perms, currVersion, updateLink, changelog, configuration);
			}
			else {
				return new Bootstrap(perms, configuration);
			}
		}
		catch (JSONException e) {

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Leaves permissions at NONE with no update, so allowsRunning and allowsLogging both return
	 * false.
	 */
	public Bootstrap() {
	}
	
	public Bootstrap(int perms) {
		permissions = perms;
	}

	/**
	 * The update record gets only a version, so its link and changelog stay null.
	 */
	public Bootstrap(int perms, Version currentVersion) {

		permissions = perms;
		update = new Update();
		update.current_version = currentVersion;
	}

	public Bootstrap(int perms, ConditionFilters cond) {
		permissions = perms;
		configuration = cond;
	}

	public Bootstrap(int perms, Version currentVersion, ConditionFilters cond) {
		
		permissions = perms;
		update = new Update();
		update.current_version = currentVersion;
		configuration = cond;
	}

	public Bootstrap(int perms, Version currentVersion,
			String updateLink, String changeLog, ConditionFilters cond) {
		permissions = perms;
		configuration = cond;
		update = new Update();
		update.current_version = currentVersion;
		update.update_link = updateLink;
		update.changelog = changeLog;
	}

	public Bootstrap(Parcel src) {

		readFromParcel(src);
	}

	public int describeContents() {

		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

		// The boolean written next tells readFromParcel whether the three update fields follow.
		// The configuration is written between them, so both methods must keep exactly this order.
		dest.writeInt(permissions);
		// Flag read back as a Boolean in readFromParcel
		dest.writeValue(update != null);
		dest.writeValue(configuration);
		if (update != null) {
			dest.writeValue(update.current_version);
			dest.writeString(update.update_link);
			dest.writeString(update.changelog);
		}
	}

	public final void readFromParcel(Parcel src) {

		permissions = src.readInt();
		// readValue returns the boxed Boolean that writeValue stored. The update fields are read
		// only when it is true, matching the conditional write.
		boolean update = (Boolean) src.readValue(null);
		configuration = (ConditionFilters) src.readValue(ConditionFilters.class.getClassLoader());

		if (update) {
			this.update = new Update();
			this.update.current_version = (Version) src.readValue(Version.class.getClassLoader());
			this.update.update_link = src.readString();
			this.update.changelog = src.readString();
		}
	}

	public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap>() {

		public Bootstrap[] newArray(int size) {

			return new Bootstrap[size];
		}

		public Bootstrap createFromParcel(Parcel source) {

			return new Bootstrap(source);
		}
	};
	
	public ConditionFilters getConfiguration() {
		return configuration;
	}
	
}
