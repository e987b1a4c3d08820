package com.garbero.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garbero.android.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * Utility functions for gathering device info
 */
public final class DeviceUtils {
	/**
	 * There are no instances; this class only holds static helpers.
	 */
	private DeviceUtils() {}
	
	/**
	 * Returns device identifier based on Telephony device ID (IMEI) or in case 
	 * it is not available, Settings.Secure ANDROID_ID field. If none, a random string
	 * is returned.
	 */
	public static String getInternalDeviceId(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null.");
	
		// firstly, try IMEI
		TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String devId;

		// A null device ID falls through to ANDROID_ID, and a null ANDROID_ID falls through to a
		// random string.
		devId = teleMgr.getDeviceId();
		if (devId != null)
			return devId;

		// secondly, ANDROID_ID field
		devId = Settings.Secure.getString(context.getContentResolver(),
			Settings.Secure.ANDROID_ID);

		if (devId != null) 
			return devId;
	
		// thirdly, generate random string
		return Strings.randomString();
	}
	
	/**
	 * The ID is computed once and kept in the "GarberoDeviceID" preferences. Later calls return
	 * the stored value and ignore internalDeviceId.
	 */
	public static String getDeviceId(Context context, String internalDeviceId) {
		String deviceId = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("GarberoDeviceID", Context.MODE_PRIVATE);
		if (sharedPreferences.contains("deviceID")) {
			deviceId = sharedPreferences.getString("deviceID", null);
		} else {
			try {
				byte[] plainText = internalDeviceId.getBytes("UTF8");
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(plainText);
				byte[] mdbytes = messageDigest.digest();
		        StringBuffer sb = new StringBuffer();
		        for (int i = 0; i < mdbytes.length; i++) {
		          // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1.
		          // Each byte therefore yields exactly two lowercase digits: 0x0a becomes "10a",
		          // then "0a". The 16 MD5 bytes give 32 characters.
		          sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		        }
		        deviceId = sb.toString();
			} catch (Exception e) {
				// Any failure here, including a null internalDeviceId, falls back to a random
				// string. That string is still stored, so later calls return the same ID.
				deviceId = Strings.randomString();
			}
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString("deviceID", deviceId);
			edit.commit();
			
		}
		// The stored value is always returned with an "A" prefix, e.g. "0a1b..." becomes
		// "A0a1b...".
		return "A"+deviceId;
	}
	
	/**
	 * Returns arbitrarily selected system property
	 */
	@SuppressWarnings("unchecked")
	public static String getSystemProperty(Context context, String key) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");
		
		try {
			ClassLoader cl = context.getClassLoader();
			
			Class cls = cl.loadClass("android.os.SystemProperties");
			Class[] paramTypes = new Class[1];
			paramTypes[0] = String.class;
			
			Method getPropMethod = cls.getMethod("get", paramTypes);
			
			// get is static, so the receiver argument is not used. Any reflection failure below
			// ends in a null return.
			return (String) getPropMethod.invoke(cls, key);
		}
		catch (SecurityException e) {}
		catch (IllegalArgumentException e) {}
		catch (ClassNotFoundException e) {}
		catch (NoSuchMethodException e) {}
		catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {}
		
		return null;
	}
	
	/**
	 * Returns true if application is probably running in emulator, false if it is running on real device
	 */
	public static boolean isEmulator(Context context) {
		// check various build signs
		String[] buildProducts = {"google_sdk", "sdk", "generic"};
		// The build checks need no context, so a null context only throws if none of them match.
		for (String bp : buildProducts) {
			if (Build.PRODUCT.equals(bp))
				return true;
		}
		
		if (Build.BRAND != null && Build.BRAND.equals("generic"))
			return true;

		if (Build.FINGERPRINT.startsWith("generic"))
			return true;
		
		if (context == null)
			throw new IllegalArgumentException("Context must not be null.");
		
		String qemu = getSystemProperty(context, "ro.kernel.qemu"); 
		
		if (qemu != null && qemu.length() != 0) {
			try {
				// A non-numeric value is ignored rather than counted as an emulator.
				int isEmu = Integer.parseInt(qemu);
				if (isEmu == 1)
					return true;
			}
			catch (NumberFormatException e) {}
		}
		
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
			return true;
		
		TelephonyManager teleMgr = (TelephonyManager)
			context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String swVersion = teleMgr.getDeviceSoftwareVersion();
		if (swVersion == null) 
			return true;
	
		String devOpName = teleMgr.getNetworkOperatorName();
		if (devOpName != null && devOpName.equals("Android"))
			return true;
		
		return false;
	}

	/**
	 * Returns if the commands of API at specified minimal API level are supported
	 */
	public static boolean supportsApiVersion(int minimalVersion) {
		// SDK is a string here, and a non-numeric value would make parseInt throw.
		return Integer.parseInt(Build.VERSION.SDK) >= minimalVersion;
	}
}
