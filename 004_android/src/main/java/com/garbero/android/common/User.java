/*
 * Holds a user's email, name and avatar address, and can download and decode the avatar image. A
 * User is built either from a JSON object through fromJSONObject or from a Parcel through CREATOR
 * and the Parcel constructor. writeToParcel and readFromParcel must keep the same field order
 * (email, name, avatar), or fields are swapped when a User passes through a Parcel.
 */
package com.garbero.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

	private static final String TAG = User.class.getSimpleName();

	private String email;

	private String name;

	private String avatarUrl;

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/**
	 * Returns null both for a null argument and when any of the keys "email", "name" or "avatar"
	 * is missing, so callers cannot tell the two cases apart.
	 */
	public static User fromJSONObject(JSONObject jsonUser) {
		if (jsonUser == null) {
			return null;
		}

		try {
			String email = jsonUser.getString("email");
			String name = jsonUser.getString("name");
			String avatarUrl = jsonUser.getString("avatar");
			return new User(email, name, avatarUrl);
		} catch (JSONException e) {
			return null;
		}
	}

	public User(String email, String name, String avatarUrl) {
		this.email = email;
		this.name = name;
		this.avatarUrl = avatarUrl;
	}

	public User(Parcel src) {
		readFromParcel(src);
	}

	/**
	 * Opens the connection and decodes the stream on the calling thread. It returns null for a
	 * null or empty address, a malformed URL, a read failure, or a stream BitmapFactory cannot
	 * decode.
	 */
	public Bitmap retrieveAvatar() {
		if (avatarUrl == null || avatarUrl.length() == 0) {
			return null;
		}

		URL url = null;
		try {
			url = new URL(this.avatarUrl);
		} catch (MalformedURLException e) {
			LibLog.e(TAG, "Invalid URL to retrieve the avatar of user " + name);
			return null;
		}

		InputStream is = null;
		try {
			URLConnection conn = url.openConnection();
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			LibLog.e(TAG, "Unable to retrieve avatar for user " + name);
			return null;
		} finally {
			// The stream is closed whether decoding succeeded or failed. A failure to close is
			// only logged, so the decoded bitmap or null is still returned.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LibLog.e(TAG, "Unable to close avatar stream for user " + name);
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.email);
		dest.writeString(this.name);
		dest.writeString(this.avatarUrl);
	}

	/**
	 * Reads the strings in the order writeToParcel writes them, which is what lets the Parcel
	 * constructor rebuild the fields correctly.
	 */
	public final void readFromParcel(Parcel src) {
		this.email = src.readString();
		this.name = src.readString();
		this.avatarUrl = src.readString();
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}
	};

}
