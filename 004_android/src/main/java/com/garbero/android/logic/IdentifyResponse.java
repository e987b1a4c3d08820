/*
 * Carries the outcome of a device identify request (a result code, optional bootstrap and
 * configuration, and a user list) and flattens it into a Parcel so it can travel inside a Bundle.
 * writeToParcel and readFromParcel must keep the same field order: the result name as a string,
 * then bootstrap, then configuration, then the user list.
 */
package com.garbero.android.logic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.User;

import java.util.ArrayList;
import java.util.List;

public class IdentifyResponse implements Parcelable {
	public final static String TAG = IdentifyResponse.class.getSimpleName();

	private IdentifyResult result;
	private Bootstrap bootstrap;
	private Configuration configuration;
	private List<User> users;

	public IdentifyResult getResult() {
		return result;
	}

	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public List<User> getUsers() {
		return users;
	}

	public IdentifyResponse(IdentifyResult identifyResult, Bootstrap bootstrap, Configuration conf, List<User> users) {
		this.result = identifyResult;
		this.bootstrap = bootstrap;
		this.configuration = conf;

		// A null user list becomes an empty list, so getUsers and toString can call size without a
		// null check. The same holds after unparcelling, because readFromParcel builds a fresh
		// list.
		if (users == null) {
			users = new ArrayList<User>();
		}

		this.users = users;
	}

	public IdentifyResponse(Parcel src) {
		readFromParcel(src);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(result.toString()).append(", ").append(users.size()).append(" users>");
		return sb.toString();
	}

	public static final Parcelable.Creator<IdentifyResponse> CREATOR = new Parcelable.Creator<IdentifyResponse>() {
		@Override
		public IdentifyResponse[] newArray(int s) {
			return new IdentifyResponse[s];
		}

		@Override
		public IdentifyResponse createFromParcel(Parcel source) {
			return new IdentifyResponse(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum is written by its name, and readFromParcel turns it back with valueOf, so
		// renaming a constant breaks reading of parcels written under the old name.
		dest.writeString(result.toString());
		dest.writeParcelable(bootstrap, flags);
		dest.writeParcelable(configuration, flags);
		dest.writeList(users);
	}

	public final void readFromParcel(Parcel src) {
		result = IdentifyResult.valueOf(src.readString());
		bootstrap = src.readParcelable(Bootstrap.class.getClassLoader());
		configuration = src.readParcelable(Configuration.class.getClassLoader());

		users = new ArrayList<User>();
		src.readList(users, User.class.getClassLoader());
	}

}
