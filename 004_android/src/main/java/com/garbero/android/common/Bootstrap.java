/*
 * Holds what a bootstrap record grants: a two-bit permission mask and, when an update record was
 * present, the newer version with its link and changelog. fromJSONObject builds an instance from
 * JSON, and the getters read it back. The update getters return null whenever no update record was
 * set. Instances travel as Parcelables, and writeToParcel and readFromParcel must keep the same
 * field order.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.util.LibLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap implements Parcelable {
    private static final String TAG = Bootstrap.class.getSimpleName();

    /**
     * Parsed as binary: FULL is 3 (run and log bits), DONT_LOG is 1 (run bit only) and NONE is 0.
     * They are combinations of FLAG_RUN (1) and FLAG_LOG (2) below.
     */
    public static final int FULL = Integer.parseInt("11", 2);
    public static final int DONT_LOG = Integer.parseInt("01", 2);
    public static final int NONE = Integer.parseInt("00", 2);

    public static final int FLAG_RUN = Integer.parseInt("01", 2);
    public static final int FLAG_LOG = Integer.parseInt("10", 2);

    private int permissions = NONE;
    private boolean update = false;
    private Version currentVersion = null;
    private String updateLink = null;
    private String changelog = null;

    public int getPermissions() {
        return permissions;
    }

    /**
     * True when the low bit is set, so true for FULL and DONT_LOG and false for NONE.
     */
    public boolean allowsRunning() {
        return ((permissions & FLAG_RUN) != 0);
    }

    public boolean allowsLogging() {
        return ((permissions & FLAG_LOG) != 0);
    }

    public boolean hasUpdate() {
        return update;
    }

    /**
     * The update fields only count when update is true; otherwise callers get null even if a field
     * holds a value.
     */
    public Version getCurrentVersion() {
        return (hasUpdate() ? currentVersion : null);
    }

    public String getUpdateLink() {
        return (hasUpdate() ? updateLink : null);
    }

    public String getChangeLog() {
        return (hasUpdate() ? changelog : null);
    }

    /**
     * Returns null on any JSONException, such as a missing "permissions" key, or an update record
     * without "current_version" or "number". Any permissions string other than FULL or DONT_LOG
     * maps to NONE; for example, "RUN" gives 0. When an "update" key is present, the four-argument
     * constructor is used, so hasUpdate() becomes true, and link and changelog fall back to null
     * when absent.
     */
    @SuppressWarnings("boxing")
    public static Bootstrap fromJSONObject(JSONObject jsonBootstrap) {
        int perms;

        Version currVersion = null;
        String updateLink = null;
        String changelog = "";

        try {
            String jsonPerms = jsonBootstrap.getString("permissions");

            if (jsonPerms.equals("FULL")) {
                perms = FULL;
            } else if (jsonPerms.equals("DONT_LOG")) {
                perms = DONT_LOG;
            } else {
                perms = NONE;
            }
            LibLog.v(TAG, "Permissions: " + Boolean.toString((perms & FLAG_LOG) != 0) + ", " + Boolean.toString((perms & FLAG_RUN) != 0));

            if (jsonBootstrap.has("update")) {
                LibLog.v(TAG, "Update record found in bootstrap");

                JSONObject jsonUpdate = jsonBootstrap.getJSONObject("update");
                JSONObject jsonVersion = jsonUpdate.getJSONObject("current_version");
                currVersion = new Version(jsonVersion.getInt("number"), jsonVersion.optString("name"));
                updateLink = jsonUpdate.optString("link", null);
                changelog = jsonUpdate.optString("changelog", null);

                LibLog.v(TAG, "Update version=" + currVersion.getName() + " from " + updateLink);

                return new Bootstrap(perms, currVersion, updateLink, changelog);
            } else {
                return new Bootstrap(perms);
            }

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Only bootstrap with permissions.
     */
    public Bootstrap(int permissions) {
        this.permissions = permissions;
    }

    /**
     * Bootstrap with current version, without update link and changelog.
     */
    public Bootstrap(int permissions, Version currentVersion) {
        // Delegates to the full constructor, so update is still set to true, with a null link and
        // changelog.
        this(permissions, currentVersion, null, null);
    }

    /**
     * Bootstrap with update record.
     */
    public Bootstrap(int permissions, Version currentVersion, String updateLink, String changeLog) {
        this.permissions = permissions;
        this.update = true;
        this.currentVersion = currentVersion;
        this.updateLink = updateLink;
        this.changelog = changeLog;
    }

    /**
     * Leaves permissions at NONE and update false.
     */
    public Bootstrap() {
    }

    public Bootstrap(Parcel src) {
        readFromParcel(src);
    }

    /* Parcelable */

    public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap>() {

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
        // update is written boxed with writeValue and gates the optional fields, so the reader
        // must check it before reading them.
        dest.writeValue(update);
        if (update) {
            dest.writeValue(currentVersion);
            dest.writeString(updateLink);
            dest.writeString(changelog);
        }
    }

    public final void readFromParcel(Parcel src) {
        permissions = src.readInt();
        update = (Boolean) src.readValue(null);
        if (update) {
            // Version is read back as a generic value, so its class loader is passed to resolve
            // the type.
            currentVersion = (Version) src.readValue(Version.class.getClassLoader());
            updateLink = src.readString();
            changelog = src.readString();
        }
    }
}
