/*
 * Describes an application by name, version and Garbero api key, all fixed at construction.
 */
package com.garbero.android.common;

import com.garbero.android.variant.Version;

/**
 * This class describes application. Uniquely identifies it by garbero api key
 */
public final class AppInfo {

	
	private String name;
	private Version version;
	private String apiKey;
	
	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}
	
	public String getApiKey() {
		return apiKey;
	}

	public AppInfo(String name, Version version, String apiKey) {
		this.name = name;
		this.version = version;
		this.apiKey = apiKey;
	}

	/**
	 * Appends the version name only when it is non-empty: "App" with "1.2" gives "App 1.2", and
	 * with "" stays "App". The version must not be null.
	 */
	public String getFullName() {
		String res = name;
		if (version.getName().length() > 0) {
			res += " " + version.getName();
		}
		return res;
	}
	
}
