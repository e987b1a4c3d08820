/*
 * Holds the client's runtime switches in one shared instance, starting from built-in defaults that
 * load() can overwrite from a properties file packaged as the raw resource named garbero. load
 * first applies a MODE preset through setMode, which sets anonymousMode, allowFeedback and
 * ignoreUpdates together, and then reads individual keys, so explicit keys win over the preset.
 * Other code reads the values through the getters, a few setters change them afterwards, and
 * isConfigLoaded reports whether load has run.
 */
package com.garbero.android.logic;

import android.content.Context;

import com.garbero.android.Garbero;
import com.garbero.android.Log;
import com.garbero.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ClientConfig {
  private static final String TAG = ClientConfig.class.getSimpleName();
  private static final String STATIC_CONFIG_FILE = "garbero";
  /*
   * Default configuration values.
   */
  private static final boolean GARBERO_DISABLED = false;
  private static final boolean CLIENT_LOGGING = true;
  private static final boolean IGNORE_INSTRUMENTATION = false;
  private static final boolean CHECK_EMULATOR = true;
  private static final boolean ANONYMOUS_MODE = false;
  private static final boolean ALLOW_FEEDBACK = true;
  private static final boolean IGNORE_UPDATES = false;
  private static final boolean USE_ANDROID_RESOURCES = false;
  private static final boolean WITH_UTEST = false;
  /*
   * Values read from configuration.
   */
  private boolean garberoDisabled = GARBERO_DISABLED;
  private boolean clientLogging = CLIENT_LOGGING;
  private boolean checkEmulator = CHECK_EMULATOR;
  private boolean ignoreInstrumentation = IGNORE_INSTRUMENTATION;
  private boolean anonymousMode = ANONYMOUS_MODE;
  private boolean allowFeedback = ALLOW_FEEDBACK;
  private boolean ignoreUpdates = IGNORE_UPDATES;
  private boolean useAndroidResources = USE_ANDROID_RESOURCES;
  private boolean withUtest = WITH_UTEST;

  /**
   * Set to true at the end of load even when no resource exists or reading failed with an
   * IOException, so it shows that load ran, not that a file was read.
   */
  private boolean configLoaded = false;

  /*
   * Parameter getters.
   */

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
  }

  /**
   * Created on the first get() call; every later call returns this same object, so all callers see
   * and change one set of values.
   */
  private static ClientConfig instance = null;

  /**
   * Returns existing singleton or creates a new one.
   */
  public static ClientConfig get() {
    if (instance == null) {
      instance = new ClientConfig();
    }
    return instance;
  }

  /**
   * Loads the configuration.
   *
   * @param context context of the client application
   */
  public void load(final Context context) {
    LibLog.d(TAG, "Loading configuration");
    int configResId =
        context.getResources().getIdentifier(STATIC_CONFIG_FILE, "raw", context.getPackageName());
    // getIdentifier returns 0 when there is no res/raw/garbero resource. In that case every value
    // keeps its current setting.
    if (configResId > 0) {
      LibLog.d(TAG, "Reading configuration from raw resources using res id = " + configResId);
      try {
        InputStream is = context.getResources().openRawResource(configResId);
        try {
          Properties props = new Properties();
          props.load(is);
          LibLog.d(TAG, "Properties read: " + props);
          // The name must match an Garbero.Mode constant exactly, including case. Any other value
          // makes valueOf throw IllegalArgumentException, which the IOException handler below does
          // not catch.
          String mode = props.getProperty("MODE", "QA");

          Garbero.Mode aphMode = Garbero.Mode.valueOf(mode);
          setMode(aphMode);

          // Boolean.parseBoolean gives true only for the text true in any letter case; any other
          // text, such as yes or 1, gives false.
          garberoDisabled = Boolean.parseBoolean(props.getProperty("GARBERO_DISABLED", "false"));
          ignoreInstrumentation =
              Boolean.parseBoolean(props.getProperty("IGNORE_INSTRUMENTATION", "false"));
          // The key read here is ANDROID_RESOURCES, not USE_ANDROID_RESOURCES.
          useAndroidResources = Boolean.parseBoolean(props.getProperty("ANDROID_RESOURCES", "false"));

          // These three keys fall back to the field's current value, which setMode has just set,
          // so the preset holds unless a key overrides it: MODE=Silent with ALLOW_FEEDBACK=true
          // gives anonymousMode true, allowFeedback true and ignoreUpdates true.
          anonymousMode =
              Boolean.parseBoolean(props.getProperty("ANONYMOUS_MODE",
                  Boolean.toString(anonymousMode)));
          allowFeedback =
              Boolean.parseBoolean(props.getProperty("ALLOW_FEEDBACK",
                  Boolean.toString(allowFeedback)));
          ignoreUpdates =
              Boolean.parseBoolean(props.getProperty("IGNORE_UPDATES",
                  Boolean.toString(ignoreUpdates)));

          // These keys fall back to fixed strings rather than to the fields: a missing
          // CLIENT_LOGGING key gives false although the field starts as true, while a missing
          // CHECK_EMULATOR key gives true.
          clientLogging = Boolean.parseBoolean(props.getProperty("CLIENT_LOGGING", "false"));
          checkEmulator = Boolean.parseBoolean(props.getProperty("CHECK_EMULATOR", "true"));
          withUtest = Boolean.parseBoolean(props.getProperty("WITH_UTEST", "false"));

        } finally {
          // Closing in finally releases the stream also when props.load or valueOf throws.
          is.close();
        }
      } catch (IOException e) {
        // A read failure is only logged; execution continues and load still marks the
        // configuration as loaded.
        LibLog.d(TAG, "Exception while reading configuration." + e, e);
      }
    } else {
      LibLog.d(TAG, "Cannot read properties from raw resources: " + configResId);
    }
    configLoaded = true;
    LibLog.d(TAG, "Loaded configuration");
  }

  /**
   * Sets working mode for Garbero.
   *
   * @param mode working mode
   */
  public void setMode(final Garbero.Mode mode) {
    // A null mode throws NullPointerException at the switch.
    switch (mode) {
      case QA:
        setQaMode();
        break;
      case Silent:
        setSilentMode();
        break;
      case Market:
        // Market only logs a warning and leaves the three preset values as they were.
        Log.w(TAG, "Market mode is not yet implemented");
        break;
    }
  }

  /**
   * Enables QA mode for Garbero logging.
   */
  private void setQaMode() {
    this.anonymousMode = false;
    this.allowFeedback = true;
    this.ignoreUpdates = false;
  }

  /**
   * Enables silent mode for Garbero logging.
   */
  private void setSilentMode() {
    this.anonymousMode = true;
    this.allowFeedback = false;
    this.ignoreUpdates = true;
  }

  public void setAllowFeedback(final boolean feedback) {
    // Overwrites what load or setMode chose; a later setMode call for QA or Silent resets it
    // again.
    this.allowFeedback = feedback;
  }

  public void setWithUtest(final boolean withUtest) {
    this.withUtest = withUtest;
  }

  public boolean getWithUtest() {
    return this.withUtest;
  }

  public void setClientLoggingEnabled(boolean clientLogging) {
    this.clientLogging = clientLogging;
  }
}
