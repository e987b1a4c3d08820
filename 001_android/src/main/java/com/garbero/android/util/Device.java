/*
 * Gathers a snapshot of an Android device's state (screen, battery, location, Wi-Fi and Bluetooth
 * interfaces, telephony and system resources) into Tree objects, using static helpers that hold no
 * state between calls. Each get...Condition method reads one area through the system services of
 * the given Context and writes slash-separated keys into a fresh Tree. getFullCondition calls six
 * of them in turn and attaches each result under its own name. Calls that can fail for lack of a
 * permission are caught and leave their keys out. APIs that need API level 5 are gated by
 * supportsApiVersion.
 */
package com.garbero.android.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.garbero.android.common.Tree;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class Device {

	/**
	 * Log tag passed to LibLog for the permission warnings written below.
	 */
	private static final String TAG = Device.class.getSimpleName();
	
	/**
	 * All members are static, so the private constructor keeps callers from making instances.
	 */
	private Device() {
	}

	/**
	 * Returns true as soon as any one sign of an emulator is found: a known SDK product name, a
	 * null ANDROID_ID, or a null device software version. Because the product check runs first, a
	 * null context only throws when that check does not match.
	 */
	public static boolean isEmulator(Context context) {
		String[] buildProducts = { "google_sdk", "sdk", "generic" };
		for (String bp : buildProducts) {
			if (Build.PRODUCT.equals(bp)) {
				return true;
			}
		}
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return true;
		}
		TelephonyManager teleMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr.getDeviceSoftwareVersion() == null) {
			return true;
		}
		return false;
	}

	public static boolean supportsApiVersion(int version) {
		// Build.VERSION.SDK is a numeric string, so it is parsed before comparing; for example "8"
		// against version 5 gives true.
		return Integer.parseInt(Build.VERSION.SDK) >= version;
	}
	
	/**
	 * Prefers the configuration's orientation and derives one from the display size only when that
	 * is undefined. For example, a 480x800 display gives portrait, 800x480 gives landscape and
	 * 600x600 gives square.
	 */
	private static int getOrientationSmartly(Context context, Display display) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		if (display == null) {
			throw new IllegalArgumentException("Display must not be null.");
		}
		Configuration config = context.getResources().getConfiguration();
		int orientation = config.orientation;
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			if (display.getWidth() == display.getHeight()) {
				orientation = Configuration.ORIENTATION_SQUARE;
			}
			else if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}
			else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}
	
	/**
	 * Turns a Configuration orientation code into a label, or null for any other code so callers
	 * can leave the key out.
	 */
	private static String mapScreenOrientation(int or) {
		switch (or) {
			case Configuration.ORIENTATION_UNDEFINED:
				return "undefined";
			case Configuration.ORIENTATION_PORTRAIT:
				return "portrait";
			case Configuration.ORIENTATION_LANDSCAPE:
				return "landscape";
			case Configuration.ORIENTATION_SQUARE:
				return "square";
			default:
				return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static String getScreenOrientation(Context context, Display display) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		if (display == null) {
			throw new IllegalArgumentException("Display must not be null.");
		}
		// Zero is ORIENTATION_UNDEFINED, which getOrientationSmartly has already replaced from the
		// display size, so the first branch covers the usual case.
		int or = getOrientationSmartly(context, display);
		if (or != 0) {
			return mapScreenOrientation(or);
		}
		return mapScreenOrientation(getOrientationSmartly(context, display));
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenRotation(Context context, Display display) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		if (display == null) {
			display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		try {
			// getRotation is looked up by reflection so the same code runs where Display lacks
			// that method; its absence sends control to the NoSuchMethodException branch.
			Class<?> displayClass = display.getClass();
			Method getRotation = displayClass.getMethod("getRotation");
			int rot = (Integer)getRotation.invoke(display);
			switch (rot) {
				case Surface.ROTATION_0:
					return 0;
				case Surface.ROTATION_90:
					return 90;
				case Surface.ROTATION_180:
					return 180;
				case Surface.ROTATION_270:
					return 270;
			}
			// A rotation value outside the four Surface constants is reported as 0.
			return 0;
		}
		catch (NoSuchMethodException e) {
			// Fallback through the deprecated getOrientation. A 0 result is resolved through the
			// configuration, and only portrait maps to 0 degrees; every other value is reported as
			// 90.
			int orientation = display.getOrientation();
			if (orientation == 0) {
				orientation = getOrientationSmartly(context, display);
			}
			return (orientation == Configuration.ORIENTATION_PORTRAIT) ? 0 : 90;
		}
		catch (Exception e) {
			// Any other reflection failure, such as an invocation error, is reported as 0 degrees
			// rather than thrown.
			return 0;
		}
	}

	@SuppressWarnings("deprecation")
	public static Tree getScreenCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		Tree res = new Tree();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		PixelFormat pf = new PixelFormat();
		PixelFormat.getPixelFormatInfo(d.getPixelFormat(), pf);
		res.setValue("width", d.getWidth());
		res.setValue("height", d.getHeight());
		// getScreenOrientation returns null for unrecognized codes, so the orientation key is
		// written only when a label exists.
		String or = getScreenOrientation(context, d);
		if (or != null) {
			res.setValue("orientation", or);
		}
		res.setValue("rotation", getScreenRotation(context, d));
		res.setValue("density", dm.density);
		// Shift binds looser than minus, so this is 2 << (bpp - 1), which equals 2 to the power
		// bpp; for example 16 bits per pixel gives 2 << 15 = 65536 colors.
		res.setValue("colors", 2L << pf.bitsPerPixel - 1);
		return res;
	}

	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED intent. It throws for a null intent or any other
	 * action, and on API levels below 5 it returns an empty Tree because the extras are not read
	 * there.
	 */
	public static Tree parseBatteryIntentForPowerCondition(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException("Intent must not be null.");
		}
		if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			throw new IllegalArgumentException("Invalid intent action.");
		}
		Tree data = new Tree();
		if (Device.supportsApiVersion(5)) {
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			String state;
			// The -1 default marks a missing plugged extra and stores a null state. A value of 0
			// means running on battery. Any plugged value is "charging" while the level is below
			// the scale, so scale 100 with level 45 gives "charging" and level 100 gives
			// "charged".
			switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
				case -1:
					state = null;
					break;
				case 0:
					state = "battery";
					break;
				default:
					state = (scale > 0 && level < scale) ? "charging"
							: "charged";
					break;
			}
			data.setValue("state", state);
			// A missing present extra is treated as a present battery. The level is a percentage
			// when a scale exists (45 of 100 gives 45.0); with scale 0 the raw level is stored.
			if (intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) {
				data.setValue("battery/level",
						(scale > 0) ? (float) level / (float) scale * 100
								: (float) level);
			}
		}
		return data;
	}

	/**
	 * Only validates the intent; the Tree it returns never has any entries.
	 */
	public static Tree parseBatteryIntentForCustomCondition(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException("Intent must not be null.");
		}
		if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			throw new IllegalArgumentException("Invalid intent action.");
		}
		return new Tree();
	}

	public static Tree getPowerCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Registering a null receiver for the sticky battery broadcast returns the last such
		// intent without keeping a registration, so nothing needs to be unregistered. A null
		// result yields an empty Tree.
		Intent i = context
				.registerReceiver(null, new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED));
		return (i != null) ? parseBatteryIntentForPowerCondition(i)
				: new Tree();
	}

	/**
	 * Accepts a mixed array and skips null entries, so callers can pass lookups that failed. Cell
	 * and geo entries go under separate keys. If two cell locations are given, the later one
	 * overwrites "cell".
	 */
	public static Tree formatLocations(Object[] locs) {
		Tree res = new Tree();
		for (Object loc : locs) {
			if (loc != null) {
				if (loc instanceof CellLocation) {
					String cellLoc = null;
					if (loc instanceof GsmCellLocation) {
						GsmCellLocation gsmCell = (GsmCellLocation) loc;
						// A GSM cell is written as "cid:lac", and a CDMA cell, read only on API
						// level 5 and up, as "baseStation:network:system".
						cellLoc = gsmCell.getCid() + ":" + gsmCell.getLac();
					}
					if (Device.supportsApiVersion(5)) {
						if (loc instanceof CdmaCellLocation) {
							CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;
							cellLoc = cdmaCell.getBaseStationId() + ":"
									+ cdmaCell.getNetworkId() + ":"
									+ cdmaCell.getSystemId();
						}
					}
					if (cellLoc != null) {
						res.setValue("cell", cellLoc);
					}
				}
				if (loc instanceof Location) {
					Location geoLocation = (Location) loc;
					res.setValue("geo/latitude", geoLocation.getLatitude());
					res.setValue("geo/longitude", geoLocation.getLongitude());
					if (geoLocation.hasAltitude()) {
						res.setValue("geo/altitude", geoLocation.getAltitude());
					}
					if (geoLocation.hasAccuracy()) {
						float accuracy = geoLocation.getAccuracy();
						// Location has only one accuracy value, so the same figure is stored as
						// both horizontal and vertical accuracy.
						res.setValue("geo/accuracy/horizontal", accuracy);
						res.setValue("geo/accuracy/vertical", accuracy);
					}
				}
			}
		}
		return res;
	}

	public static Tree getLocationCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		LocationManager locationMgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location geoLocation;
		// Each lookup that fails for lack of permission becomes null, which formatLocations skips,
		// so the result holds whatever parts were allowed.
		try {
			geoLocation = locationMgr
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
			geoLocation = null;
		}
		TelephonyManager telephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cellLocation;
		try {
			cellLocation = telephonyMgr.getCellLocation();
		}
		catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
			cellLocation = null;
		}
		return formatLocations(new Object[] {cellLocation, geoLocation});
	}

	public static Tree getIpInformation(DhcpInfo dhcpInfo) {
		if (dhcpInfo == null) {
			throw new IllegalArgumentException("DHCP info must not be null.");
		}
		Tree res = new Tree();
		// DhcpInfo holds addresses as ints; Formatter.formatIpAddress renders each as dotted-quad
		// text.
		res.setValue("ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
		res.setValue("netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
		res.setValue("gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
		return res;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private static Tree getBluetoothInterfaceInfo(Context context) {
		if (!Device.supportsApiVersion(5)) {
			// Bluetooth API not available
			return null;
		}
		Tree bt = new Tree();
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null) {
			// bluetooth not supported by device
			return bt;
		}
		try {
			bt.setValue("medium/device-name", ba.getName());
		}
		catch (NullPointerException e) {
			// bluetooth turned off
			return bt;
		}
		if (ba.isEnabled()) {
			bt.setValue("mac", ba.getAddress());
			String state;
			switch (ba.getState()) {
				case BluetoothAdapter.STATE_OFF:
					state = "off";
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					state = "turning off";
					break;
				case BluetoothAdapter.STATE_ON:
					state = "on";
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					state = "turning on";
					break;
				default:
					state = "unknown";
			}
			bt.setValue("state", state);
			String availability;
			// Scan mode becomes the "medium/availability" label; any mode not listed is stored as
			// "unknown".
			switch (ba.getScanMode()) {
				case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
					availability = "connectable";
					break;
				case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
					availability = "discoverable";
					break;
				case BluetoothAdapter.SCAN_MODE_NONE:
					availability = "none";
					break;
				default:
					availability = "unknown";
			}
			bt.setValue("medium/availability", availability);
			List<Tree> devices = new ArrayList<Tree>();
			for (BluetoothDevice dev : ba.getBondedDevices()) {
				devices.add(describeBluetoothDevice(dev));
			}
			bt.setValue("medium/paired-devices", devices);
		}
		return bt;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static Tree describeBluetoothDevice(BluetoothDevice dev) {
		if (dev == null) {
			throw new IllegalArgumentException("Device can not be null.");
		}
		Tree res = new Tree();
		res.setValue("name", dev.getName());
		res.setValue("mac", dev.getAddress());
		BluetoothClass bc = dev.getBluetoothClass();
		String major;
		switch (bc.getMajorDeviceClass()) {
			case BluetoothClass.Device.Major.AUDIO_VIDEO:
				major = "audio/video";
				break;
			case BluetoothClass.Device.Major.COMPUTER:
				major = "computer";
				break;
			case BluetoothClass.Device.Major.HEALTH:
				major = "health";
				break;
			case BluetoothClass.Device.Major.IMAGING:
				major = "imaging";
				break;
			case BluetoothClass.Device.Major.MISC:
				major = "miscellanuous";
				break;
			case BluetoothClass.Device.Major.NETWORKING:
				major = "networking";
				break;
			case BluetoothClass.Device.Major.PERIPHERAL:
				major = "peripheral";
				break;
			case BluetoothClass.Device.Major.PHONE:
				major = "phone";
				break;
			case BluetoothClass.Device.Major.TOY:
				major = "toy";
				break;
			case BluetoothClass.Device.Major.UNCATEGORIZED:
				major = "uncategorized";
				break;
			case BluetoothClass.Device.Major.WEARABLE:
				major = "wearable";
				break;
			default:
				major = "unknown";
		}
		String minor;
		// getDeviceClass includes the major-class bits, so each major group's own UNCATEGORIZED
		// constant is a separate case, even though they all map to the same label.
		switch (bc.getDeviceClass()) {
		// Audio/Video
			case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
				minor = "uncategorized";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
				minor = "car audio";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
				minor = "camcorder";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
				minor = "hands-free";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
				minor = "headphones";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
				minor = "Hi-Fi audio";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
				minor = "loudspeaker";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
				minor = "microphone";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
				minor = "portable audio";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
				minor = "set top box (?)";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VCR:
				minor = "VCR";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
				minor = "video camera";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
				minor = "video conferencing";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
				minor = "video display & loudspeaker";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
				minor = "video gaming toy";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
				minor = "video monitor";
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
				minor = "wearable headset";
				break;
			// Computer
			case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
				minor = "uncategorized";
				break;
			case BluetoothClass.Device.COMPUTER_DESKTOP:
				minor = "desktop";
				break;
			case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
				minor = "handheld PC (PDA)";
				break;
			case BluetoothClass.Device.COMPUTER_LAPTOP:
				minor = "laptop";
				break;
			case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
				minor = "palm-size PC (PDA)";
				break;
			case BluetoothClass.Device.COMPUTER_SERVER:
				minor = "server";
				break;
			case BluetoothClass.Device.COMPUTER_WEARABLE:
				minor = "wearable";
				break;
			// Health
			case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
				minor = "blood pressure";
				break;
			case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
				minor = "data display";
				break;
			case BluetoothClass.Device.HEALTH_GLUCOSE:
				minor = "glucose";
				break;
			case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
				minor = "pulse oximeter";
				break;
			case BluetoothClass.Device.HEALTH_PULSE_RATE:
				minor = "pulse rate";
				break;
			case BluetoothClass.Device.HEALTH_THERMOMETER:
				minor = "thermometer";
				break;
			case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
				minor = "uncategorized";
				break;
			case BluetoothClass.Device.HEALTH_WEIGHING:
				minor = "weighing";
				break;
			// Phone
			case BluetoothClass.Device.PHONE_CELLULAR:
				minor = "cellular";
				break;
			case BluetoothClass.Device.PHONE_CORDLESS:
				minor = "cordless";
				break;
			case BluetoothClass.Device.PHONE_ISDN:
				minor = "ISDN";
				break;
			case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
				minor = "modem/gateway";
				break;
			case BluetoothClass.Device.PHONE_SMART:
				minor = "smartphone";
				break;
			case BluetoothClass.Device.PHONE_UNCATEGORIZED:
				minor = "uncategorized";
				break;
			// Toy
			case BluetoothClass.Device.TOY_CONTROLLER:
				minor = "controller";
				break;
			case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
				minor = "doll action figure";
				break;
			case BluetoothClass.Device.TOY_GAME:
				minor = "game";
				break;
			case BluetoothClass.Device.TOY_ROBOT:
				minor = "robot";
				break;
			case BluetoothClass.Device.TOY_UNCATEGORIZED:
				minor = "uncategorized";
				break;
			case BluetoothClass.Device.TOY_VEHICLE:
				minor = "vehicle";
				break;
			// Wearable
			case BluetoothClass.Device.WEARABLE_GLASSES:
				minor = "glasses";
				break;
			case BluetoothClass.Device.WEARABLE_HELMET:
				minor = "helmet";
				break;
			case BluetoothClass.Device.WEARABLE_JACKET:
				minor = "jacket";
				break;
			case BluetoothClass.Device.WEARABLE_PAGER:
				minor = "pager";
				break;
			case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
				minor = "uncategorized";
				break;
			case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
				minor = "wrist watch";
				break;
			default:
				minor = "unknown";
		}
		res.setValue("class/major", major);
		res.setValue("class/minor", minor);
		return res;
	}

	/**
	 * Returns null when the Bluetooth lookup throws SecurityException. On any other
	 * RuntimeException it prepares a Looper for the current thread and tries once more, and only a
	 * SecurityException from that second try is caught.
	 */
	public static Tree getBluetoothInterfaceInfoSafely(Context context) {
		try {
			return getBluetoothInterfaceInfo(context);
		}
		catch (SecurityException e) {
			// ignore
		}
		catch (RuntimeException e) {
			// no Looper is prepared for this thread, so calling
			// BluetoothAdapter#getDefaultAdapter() causes
			// RuntimeException -> "can't create handler inside thread that has
			// not called Looper.prepare()"
			Looper.prepare();
			try {
				return getBluetoothInterfaceInfo(context);
			}
			catch (SecurityException e1) {
			}
		}
		return null;
	}

	/**
	 * Builds an "interfaces" tree holding Wi-Fi and Bluetooth data, plus the active interface name
	 * when one is known. A permission failure in one part is logged and does not stop the others.
	 */
	public static Tree getNetworkingCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		Tree ifaces = new Tree();
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			int state = wifiMgr.getWifiState();
			// Wi-Fi data is gathered for every state except unknown. IP, SSID and security details
			// are read only while the Wi-Fi network is connected; otherwise the Tree holds just
			// the MAC address.
			if (state != WifiManager.WIFI_STATE_UNKNOWN) {
				Tree wifi = null;
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				NetworkInfo netInfo = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo.isConnected()) {
					DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
					wifi = getIpInformation(dhcpInfo);
					String ssid = wifiInfo.getSSID();
					wifi.setValue("medium/ssid", ssid);
					wifi.setValue("medium/bssid", wifiInfo.getBSSID());
					wifi.setValue("medium/hidden", wifiInfo.getHiddenSSID());
					wifi.setValue("medium/signal-level", wifiInfo.getRssi());
					wifi.setValue("medium/data-rate",
							Integer.toString(wifiInfo.getLinkSpeed()) + "Mbps");
					WifiConfiguration wifiCfg = null;
					// The configured network is matched by SSID either as given or wrapped in
					// double quotes, since the two sources can differ in quoting. The first match
					// wins.
					for (WifiConfiguration wc : wifiMgr.getConfiguredNetworks()) {
						if (wc.SSID.equals(ssid)
								|| wc.SSID.equals("\"" + ssid + "\"")) {
							wifiCfg = wc;
							break;
						}
					}
					if (wifiCfg != null) {
						List<String> algorithms = new ArrayList<String>();
						// Each bit index is read as the label added beside it. Labels within a
						// group are joined with "/", key management options with " or " inside
						// parentheses, and the non-empty groups with spaces. For example, OPEN
						// auth, WPA and WPA2 protocols and PSK key management give "OPEN WPA/WPA2
						// (WPA-PSK)".
						if (wifiCfg.allowedAuthAlgorithms.get(0)) {
							algorithms.add("OPEN");
						}
						if (wifiCfg.allowedAuthAlgorithms.get(1)) {
							algorithms.add("SHARED");
						}
						if (wifiCfg.allowedAuthAlgorithms.get(2)) {
							algorithms.add("LEAP");
						}
						String algos = Strings.join(algorithms, "/");
						List<String> protocols = new ArrayList<String>();
						if (wifiCfg.allowedProtocols.get(0)) {
							protocols.add("WPA");
						}
						if (wifiCfg.allowedProtocols.get(1)) {
							protocols.add("WPA2");
						}
						String protos = Strings.join(protocols, "/");
						List<String> keyMgts = new ArrayList<String>();
						if (wifiCfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
							keyMgts.add("WPA-EAP");
						}
						if (wifiCfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
							keyMgts.add("WPA-PSK");
						}
						if (wifiCfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
							keyMgts.add("IEEE 802.1X");
						}
						if (wifiCfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
							keyMgts.add("no key man.");
						}
						String keyMans = keyMgts.isEmpty() ? "" : "(" + Strings.join(keyMgts, " or ")
								+ ")";
						List<String> sec = new ArrayList<String>();
						if (!Strings.isEmptyString(algos)) {
							sec.add(algos);
						}
						if (!Strings.isEmptyString(protos)) {
							sec.add(protos);
						}
						if (!Strings.isEmptyString(keyMans)) {
							sec.add(keyMans);
						}
						String security = Strings.join(sec, " ");
						// The security key is left out when no group produced any text.
						if (!Strings.isEmptyString(security)) {
							wifi.setValue("medium/security", security);
						}
					}
				}
				else {
					wifi = new Tree();
				}
				wifi.setValue("mac", wifiInfo.getMacAddress()); // returned even
																// if not
																// connected
				ifaces.attachTree("wifi", wifi);
			}
		}
		catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for reading network state (ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE)", e);
		}
		// getBluetoothInterfaceInfoSafely may return null on an old API level or after a
		// permission failure, and then no "bluetooth" entry is attached.
		Tree bt = getBluetoothInterfaceInfoSafely(context);
		if (bt != null) {
			ifaces.attachTree("bluetooth", bt);
		}
		String activeInterface;
		try {
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			// The type name is lowercased with Locale.US so the result does not depend on the
			// default locale's case rules; for example "WIFI" becomes "wifi". No active network
			// leaves the key out.
			activeInterface = (netInfo == null) ? null : netInfo.getTypeName().toLowerCase(Locale.US);
		}
		catch (SecurityException e) {
			// missing permission
			LibLog.w(TAG, "Permission denied for getting active network info (ACCESS_NETWORK_STATE)");
			activeInterface = null;
		}
		Tree res = new Tree();
		res.attachTree("interfaces", ifaces);
		if (activeInterface != null) {
			res.setValue("active-interface", activeInterface);
		}
		return res;
	}

	public static Tree getTelephonyCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		Tree res = new Tree();
		TelephonyManager teleMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String medium;
		// Phone and network type codes map to fixed labels; any other code is kept visible as
		// "unidentified (n)" with its number.
		switch (teleMgr.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_GSM:
				medium = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				medium = "CDMA";
				break;
			default:
				medium = "unidentified (" + teleMgr.getPhoneType() + ")";
		}
		res.setValue("medium", medium);
		String networkType;
		switch (teleMgr.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
				networkType = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkType = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				networkType = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkType = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkType = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				networkType = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				networkType = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkType = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkType = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				networkType = "unknown";
				break;
			default:
				networkType = "unidentified (" + teleMgr.getNetworkType() + ")";
		}
		res.setValue("network-type", networkType);
		// SIM id, provider and country are read only when the SIM reports the ready state.
		if (teleMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
			res.setValue("sim/id", teleMgr.getSimSerialNumber());
			res.setValue("sim/provider", teleMgr.getSimOperatorName());
			res.setValue("sim/country", teleMgr.getSimCountryIso());
		}
		res.setValue("carrier", teleMgr.getNetworkOperatorName());
		res.setValue("roaming", teleMgr.isNetworkRoaming());
		res.setValue("device-id", teleMgr.getDeviceId());
		return res;
	}

	/**
	 * Tries the telephony device id first, then ANDROID_ID. The third fallback runs only when both
	 * of these are null.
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
		// fall back to a random identifier
		return Strings.randomString();
	}

	public static Tree getSystemCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		Tree res = new Tree();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		res.setValue("device/model", Build.MODEL);
		res.setValue("device/id", getDeviceId(context));
		// Builds one cpu string from the /proc/cpuinfo map: the Processor entry, then Hardware,
		// Features and BogoMIPS, each added only if present and separated by "; ".
		Map<String, String> cpu = Files.readMap(new File("/proc/cpuinfo"));
		StringBuilder sb = new StringBuilder();
		sb.append(cpu.get("Processor"));
		if (cpu.containsKey("Hardware")) {
			sb.append("; " + cpu.get("Hardware"));
		}
		if (cpu.containsKey("Features")) {
			sb.append("; " + cpu.get("Features"));
		}
		if (cpu.containsKey("BogoMIPS")) {
			sb.append("; " + cpu.get("BogoMIPS") + " bogoMIPS");
		}
		res.setValue("cpu", sb.toString());
		Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));
		// Total and free memory are stored as the text read from /proc/meminfo, while
		// "memory/available" comes from ActivityManager as a number.
		res.setValue("memory/total", mem.get("MemTotal"));
		res.setValue("memory/free", mem.get("MemFree"));
		res.setValue("memory/available", mi.availMem);
		StatFs sfs = new StatFs("/data");
		// Block counts are widened to long before multiplying so large volumes do not overflow
		// int. For example, 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes, well past the
		// int maximum of 2,147,483,647.
		res.setValue("storage/internal/capacity",
				(long) sfs.getBlockCount() * sfs.getBlockSize());
		res.setValue("storage/internal/free",
				(long) sfs.getAvailableBlocks() * sfs.getBlockSize());
		// External storage figures are added only while the storage reports itself mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			sfs = new StatFs("/sdcard");
			res.setValue("storage/external/capacity",
					(long) sfs.getBlockCount() * sfs.getBlockSize());
			res.setValue("storage/external/free",
					(long) sfs.getAvailableBlocks() * sfs.getBlockSize());
		}
		res.setValue("os/name", "Android");
		res.setValue("os/version", Build.VERSION.SDK);
		res.setValue("os/info", Build.VERSION.RELEASE + " ("
				+ Build.VERSION.INCREMENTAL + ")");
		// Each environment variable and system property becomes its own key, with the name
		// appended after the "environment/variables/" or "environment/properties/" prefix.
		for (Map.Entry<String, String> e : java.lang.System.getenv()
				.entrySet()) {
			res.setValue("environment/variables/" + e.getKey(), e.getValue());
		}
		Properties props = java.lang.System.getProperties();
		if (props != null) {
			for (Map.Entry<Object, Object> e : props.entrySet()) {
				res.setValue("environment/properties/" + e.getKey().toString(),
						e.getValue().toString());
			}
		}
		res.setValue("locale", Locale.getDefault().getDisplayName());
		return res;
	}

	/**
	 * Gathers the six sections in a fixed order and attaches each under its own name. A section
	 * that throws stops the whole call, because no call here is wrapped in a catch.
	 */
	public static Tree getFullCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		Tree cond = new Tree();
		cond.attachTree("screen", getScreenCondition(context));
		cond.attachTree("power", getPowerCondition(context));
		cond.attachTree("location", getLocationCondition(context));
		cond.attachTree("networking", getNetworkingCondition(context));
		cond.attachTree("telephony", getTelephonyCondition(context));
		cond.attachTree("system", getSystemCondition(context));
		return cond;
	}

}
