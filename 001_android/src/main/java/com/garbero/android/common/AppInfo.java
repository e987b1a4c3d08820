package com.garbero.android.common;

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
	
	public AppInfo(final String name, final Version version, final String apiKey) {
		this.name = name;
		this.version = version;
		this.apiKey = apiKey;
	}
	
	/**
	 * Create string containing full name of the application (name + version
	 * number and tag, if present).
	 * 
	 * @return full name of the application
	 */
	public String getFullName() {
		String res = name;
		// version must not be null. An empty version name leaves just the name, e.g. "App" with
		// "1.2" gives "App 1.2".
		if (version.getName().length() > 0)
			res += " " + version.getName();
		return res;
	}
}
