package com.garbero.android.logic;

import android.content.Context;

import com.garbero.android.Garbero;
import com.garbero.android.Log;
import com.garbero.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Process-wide set of client flags. Fields start from the defaults below and keep them until
 * load() finds a raw resource named "garbero".
 */
public final class ClientConfig {

	private static final String TAG = ClientConfig.class.getSimpleName();

	private static final String STATIC_CONFIG_FILE = "garbero";

	// default values for the client configuration parameters

	private static final boolean GARBERO_DISABLED = false;

	private static final boolean CLIENT_LOGGING = true;

	private static final boolean IGNORE_INSTRUMENTATION = false;

	private static final boolean CHECK_EMULATOR = true;

	private static final boolean ANONYMOUS_MODE = false;

	private static final boolean ALLOW_FEEDBACK = true;

	private static final boolean IGNORE_UPDATES = false;

	private static final boolean USE_ANDROID_RESOURCES = false;

	private static final boolean WITH_UTEST = false;

	// the configuration values
	private boolean garberoDisabled = GARBERO_DISABLED;

	private boolean clientLogging = CLIENT_LOGGING;

	private boolean checkEmulator = CHECK_EMULATOR;

	private boolean ignoreInstrumentation = IGNORE_INSTRUMENTATION;

	private boolean anonymousMode = ANONYMOUS_MODE;

	private boolean allowFeedback = ALLOW_FEEDBACK;

	private boolean ignoreUpdates = IGNORE_UPDATES;

	private boolean useAndroidResources = USE_ANDROID_RESOURCES;

	private boolean withUtest = WITH_UTEST;

	private boolean configLoaded = false;

	// the singleton instance
	private static ClientConfig instance = null;

	public boolean isGarberoDisabled() {
		return garberoDisabled;
	}

	public boolean isClientLoggingEnabled() {
		return clientLogging;
	}

	public boolean checkForEmulator() {
		return checkEmulator;
	}

	public boolean ignoresInstrumentation() {
		return ignoreInstrumentation;
	}

	public boolean isInAnonymousMode() {
		return anonymousMode;
	}

	public boolean allowsFeedback() {
		return allowFeedback;
	}

	public boolean ignoresUpdates() {
		return ignoreUpdates;
	}

	public boolean usesAndroidResources() {
		return useAndroidResources;
	}

	public boolean isConfigLoaded() {
		return configLoaded;
	}

	private ClientConfig() {
		// singleton, use get()
	}

	/**
	 * The instance is created lazily on the first call, and every later caller gets the same
	 * object.
	 */
	public static ClientConfig get() {
		if (instance == null) {
			instance = new ClientConfig();
		}
		return instance;
	}

	/**
	 * Reads res/raw/garbero as a Java properties file. If the resource is missing or reading
	 * throws IOException, the flags set before that point stay as they are.
	 */
	public void load(Context context) {
		LibLog.d(TAG, "Loading configuration");

		// try loading the properties from the raw resources
		int configResId = context.getResources().getIdentifier(
				STATIC_CONFIG_FILE, "raw", context.getPackageName());
		// getIdentifier returns 0 when no such resource exists.
		if (configResId > 0) {
			LibLog.d(TAG,
					"Reading configuration from raw resources using res id = "
							+ configResId);
			try {
				InputStream is = context.getResources().openRawResource(
						configResId);
				try {
					Properties props = new Properties();
					props.load(is);
					LibLog.d(TAG, "Properties read: " + props);
					String mode = props.getProperty("MODE", "QA");
					// MODE must match an Garbero.Mode constant name exactly, including case. Any
					// other value throws IllegalArgumentException, which the IOException handler
					// does not catch. With no MODE key, the file is read as QA.
					Garbero.Mode configMode = Garbero.Mode.valueOf(mode);
					// This must run before the three override reads below, because their fallbacks
					// are the values the mode preset has just written.
					setMode(configMode);
					// parseBoolean gives true only for "true" in any letter case. Any other text
					// gives false.
					garberoDisabled = Boolean.parseBoolean(props
							.getProperty("GARBERO_DISABLED",
									Boolean.toString(GARBERO_DISABLED)));
					ignoreInstrumentation = Boolean
							.parseBoolean(props.getProperty(
									"IGNORE_INSTRUMENTATION",
									Boolean.toString(IGNORE_INSTRUMENTATION)));
					useAndroidResources = Boolean.parseBoolean(props
							.getProperty("ANDROID_RESOURCES",
									Boolean.toString(USE_ANDROID_RESOURCES)));

					// following properties can override mode-specific
					// parameters
					anonymousMode = Boolean.parseBoolean(props.getProperty(
							"ANONYMOUS_MODE", Boolean.toString(anonymousMode)));
					allowFeedback = Boolean.parseBoolean(props.getProperty(
							"ALLOW_FEEDBACK", Boolean.toString(allowFeedback)));
					ignoreUpdates = Boolean.parseBoolean(props.getProperty(
							"IGNORE_UPDATES", Boolean.toString(ignoreUpdates)));

					// Once a file is read, logging is off unless CLIENT_LOGGING is set. The field
					// default of true applies only when there is no file.
					clientLogging = Boolean.parseBoolean(props.getProperty(
							"CLIENT_LOGGING", "false"));
					checkEmulator = Boolean.parseBoolean(props.getProperty(
							"CHECK_EMULATOR", Boolean.toString(CHECK_EMULATOR)));
                    withUtest = Boolean.parseBoolean(props.getProperty("WITH_UTEST", Boolean.toString(WITH_UTEST)));
				} finally {
					is.close();
				}
			} catch (IOException e) {
				LibLog.d(TAG, "Exception while reading configuration."
						+ e, e);
			}
		} else {
			LibLog.d(TAG,
					"Cannot read properties from raw resources: "
							+ configResId);
		}
		configLoaded = true;
		LibLog.d(TAG, "Loaded configuration");
	}

	/**
	 * Market leaves every flag unchanged. A null mode throws NullPointerException from the switch.
	 */
	public void setMode(Garbero.Mode mode) {
		switch (mode) {
		case QA:
			setQaMode();
			break;
		case Market:
            Log.w(TAG, "Market mode is not yet implemented");
			break;
		case Silent:
			setSilentMode();
			break;
		}
	}

	private void setQaMode() {
		anonymousMode = false;
		allowFeedback = true;
		ignoreUpdates = false;
	}

	private void setSilentMode() {
		anonymousMode = true;
		allowFeedback = false;
		ignoreUpdates = true;
	}

	public void setAllowFeedback(boolean feedback) {
		this.allowFeedback = feedback;
	}

    public void setWithUtest(boolean withUtest) {
        this.withUtest = withUtest;
    }

    public boolean getWithUtest() {
        return this.withUtest;
    }
}
