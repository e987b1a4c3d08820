/*
 * Static helpers that query the running device: an identifier with fallbacks, a system property
 * read through reflection, an emulator heuristic and an API level check. isEmulator builds on
 * getSystemProperty and reads the same Settings and telephony services that getDeviceId uses.
 */
package com.garbero.android.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garbero.android.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * Tries the telephony device id first, then the secure Android ID. Only when both are null
	 * does it fall back to Strings.randomString().
	 */
	public static String getDeviceId(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		TelephonyManager teleMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String devId = teleMgr.getDeviceId();
		if (devId != null) {
			return devId;
		}

		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId != null) {
			return androidId;
		}

		return Strings.randomString();
	}

	public static String getSystemProperty(Context context, String key) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		// the hidden SystemProperties class is reached through reflection
		try {
			ClassLoader cl = context.getClassLoader();
			Class<?> propClass = cl.loadClass("android.os.SystemProperties");
			Class<?>[] paramTypes = new Class<?>[] { String.class };
			Method getPropMethod = propClass.getMethod("get", paramTypes);
			// get is static, so invoke ignores the receiver passed to it. Every reflection failure
			// below collapses into a null result.
			return (String) getPropMethod.invoke(propClass, key);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}
	}

	/**
	 * Returns on the first check that matches, starting with Build constants, then the qemu
	 * property, the Android ID and telephony data. Because the Build checks run before the null
	 * check, a null context still yields true on a matching product, brand or fingerprint, and
	 * throws only when none of those match.
	 */
	public static boolean isEmulator(Context context) {
		// verify if build products are emulators
		String[] buildProducts = { "google_sdk", "sdk", "generic" };
		for (String bp : buildProducts) {
			if (Build.PRODUCT.equals(bp)) {
				return true;
			}

		}

		if (Build.BRAND != null && Build.BRAND.equals("generic")) {
			return true;
		}

		// SDK emulator
		if (Build.FINGERPRINT.startsWith("generic")) {
			return true;
		}

		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		// 1. Emulator info checks
		String qemu = DeviceUtils.getSystemProperty(context, "ro.kernel.qemu");
		// Only a value that parses to exactly 1 counts. Empty, non-numeric or other values fall
		// through to the next check.
		if (qemu != null && qemu.length() != 0) {
			try {
				int isEmu = Integer.parseInt(qemu);
				if (isEmu == 1) {
					return true;
				}
			} catch (NumberFormatException e) {
			}
		}

		// 2. Android ID
		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return true;
		}

		// 3. Telephony services only available in phones
		TelephonyManager teleMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr.getDeviceSoftwareVersion() == null) {
			return true;
		}

		// 4. Isn't network operator name "Android"?
		String operatorName = teleMgr.getNetworkOperatorName();
		if (operatorName != null && operatorName.equals("Android")) {
			return true;
		}

		return false;
	}

	public static boolean supportsApiVersion(int version) {
		// Build.VERSION.SDK is the API level as a string and is parsed on every call. For example,
		// on level 8 supportsApiVersion(5) is true.
		return Integer.parseInt(Build.VERSION.SDK) >= version;
	}

}
