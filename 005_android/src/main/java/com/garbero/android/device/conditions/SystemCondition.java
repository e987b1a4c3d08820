package com.garbero.android.device.conditions;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.util.Files;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The data is collected once, in the constructor. asTree() returns that same snapshot every time
 * and never refreshes it.
 */
public class SystemCondition extends Condition {

	private Tree resultTree = new Tree();

	public SystemCondition(Context context) {
		super(context);
		fetchSystemConditionInfo();

	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	private void fetchSystemConditionInfo() {
		fetchDeviceData();
		fetchCpuString();
		fetchMemoryState();
		fetchStorageState();
		fetchOperatingSystemInfo();
	}

	/**
	 * Fetches model/device ids (if available)
	 */
	private void fetchDeviceData() {
		String deviceId = DeviceUtils.getDeviceId(getContext());

		resultTree.setValue("device/model", android.os.Build.MODEL);
		resultTree.setValue("device/id", deviceId);
	}

	/**
	 * Fetches CPU info: processor's name, hardware verion, supported hardware
	 * features and bMIPS from /proc/cpuinfo map.
	 */
	private void fetchCpuString() {
		// Each key is added only when present, the ones after "Processor" each after "; ".
		Map<String, String> cpu = Files.readMap(new File("/proc/cpuinfo"));
		StringBuilder sb = new StringBuilder();
		if (cpu.containsKey("Processor"))
			sb.append(cpu.get("Processor"));
		if (cpu.containsKey("Hardware"))
			sb.append("; " + cpu.get("Hardware"));
		if (cpu.containsKey("Features"))
			sb.append("; " + cpu.get("Features"));
		if (cpu.containsKey("BogoMIPS"))
			sb.append("; " + cpu.get("BogoMIPS") + " bogoMIPS");
		resultTree.setValue("cpu", sb.toString());

	}

	/**
	 * Fetches current memory info from the activity manager and /proc/meminfo
	 */
	private void fetchMemoryState() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));

		// These mix two sources: the raw /proc/meminfo strings for total and free, and
		// ActivityManager byte counts for available memory and the low threshold.
		resultTree.setValue("memory/total", mem.get("MemTotal"));
		resultTree.setValue("memory/free", mem.get("MemFree"));
		resultTree.setValue("memory/available", mi.availMem);

		resultTree.setValue("memory/is-low", mi.lowMemory);
		resultTree.setValue("memory/low-threshold", mi.threshold);

		resultTree.setValue("memory/class", am.getMemoryClass());

		resultTree.setValue("memory/app-used", Debug.getGlobalAllocSize());
	}

	/**
	 * Fetches current storage (internal and, if connected/mounted, external)
	 * space data
	 */
	private void fetchStorageState() {
		fetchStorageState("internal", "/data");
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			// External storage is measured at the fixed "/sdcard" path, and only when the state is
			// MEDIA_MOUNTED. Otherwise no external keys are written.
			fetchStorageState("external", "/sdcard");
		}
	}

	/**
	 * Fetches storage parameters (i.e.: total/available space)
	 * 
	 * @param type
	 *            - type of storage (used to name JSON fields)
	 * @param path
	 *            - path to file that should be monitored serving as a base to
	 *            get data from
	 */
	private void fetchStorageState(String type, String path) {
		StatFs sfs = new StatFs(path);
		// The cast to long comes before the multiplication so the int product cannot overflow. For
		// example, 1,000,000 blocks * 4096 = 4,096,000,000, which is above Integer.MAX_VALUE
		// (2,147,483,647).
		long capacityInBytes = (long) sfs.getBlockCount()
				* sfs.getBlockSize();
		// Counts the available blocks, not all free blocks.
		long freeBytes = (long) sfs.getAvailableBlocks() * sfs.getBlockSize();

		resultTree.setValue("storage/" + type + "/capacity", capacityInBytes);
		resultTree.setValue("storage/" + type + "/free", freeBytes);
	}

	/**
	 * Fetches OS version, environment variables, system properties and locale
	 */
	private void fetchOperatingSystemInfo() {
		fetchOperatingSystemVersion();
		fetchEnvironmentVariables();
		fetchSystemProperties();
		fetchLocale();
	}

	/**
	 * Fetches information about OS version
	 */
	private void fetchOperatingSystemVersion() {
		resultTree.setValue("os/name", "Android");
		// VERSION.SDK is the API level as a string. The release name and build number go into
		// "os/info".
		resultTree.setValue("os/version", android.os.Build.VERSION.SDK);
		resultTree.setValue(
				"os/info",
				android.os.Build.VERSION.RELEASE + " ("
						+ android.os.Build.VERSION.INCREMENTAL + ")");
	}

	private void fetchEnvironmentVariables() {
		Map<String, String> env = System.getenv();
		for (Map.Entry<String, String> e : env.entrySet())
			resultTree.setValue("environment/variables/" + e.getKey(),
					e.getValue());
	}

	/**
	 * Fetches system properties
	 */
	private void fetchSystemProperties() {
		Properties properties = System.getProperties();
		if (properties != null) {
			Enumeration<?> names = properties.propertyNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement().toString();
				String value = properties.getProperty(name);
				resultTree.setValue("environment/properties/" + name, value);
			}
		}
	}

	private void fetchLocale() {
		String localeName = Locale.getDefault().getDisplayName();
		resultTree.setValue("locale", localeName);
	}
}
