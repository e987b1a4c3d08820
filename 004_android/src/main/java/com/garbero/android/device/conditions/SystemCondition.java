/*
 * Snapshots system details into a Tree when constructed. It records the device model and id, a CPU
 * summary from /proc/cpuinfo, memory figures from /proc/meminfo and ActivityManager, and storage
 * capacity and free space. It also records the OS version, environment variables, Java system
 * properties and the default locale. asTree returns that tree unchanged, so the values reflect the
 * moment of construction.
 */
package com.garbero.android.device.conditions;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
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

public class SystemCondition extends Condition {

	private Tree resultTree;

	public SystemCondition(Context context) {
		super(context);
		this.resultTree = new Tree();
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

	private void fetchDeviceData() {
		// getDeviceId falls back to Strings.randomString() when neither system id is available.
		String deviceId = DeviceUtils.getDeviceId(getContext());
		resultTree.setValue("device/model", Build.MODEL);
		resultTree.setValue("device/id", deviceId);
	}

	private void fetchCpuString() {
		Map<String, String> cpu = Files.readMap(new File("/proc/cpuinfo"));
		// Absent keys are skipped. For example, with only Processor and BogoMIPS present the
		// result is "<processor>; <value> bogoMIPS". If Processor is missing the string begins
		// with "; ", and with no keys at all an empty string is written.
		StringBuilder sb = new StringBuilder();
		if (cpu.containsKey("Processor")) {
			sb.append(cpu.get("Processor"));
		}
		if (cpu.containsKey("Hardware")) {
			sb.append("; " + cpu.get("Hardware"));
		}
		if (cpu.containsKey("Features")) {
			sb.append("; " + cpu.get("Features"));
		}
		if (cpu.containsKey("BogoMIPS")) {
			sb.append("; " + cpu.get("BogoMIPS") + " bogoMIPS");
		}
		resultTree.setValue("cpu", sb.toString());
	}

	private void fetchMemoryState() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));

		// Total and free are the strings Files.readMap produced, or null when a key is absent.
		// Available and the threshold are numbers from ActivityManager.MemoryInfo, so these
		// entries need not share a unit or type.
		resultTree.setValue("memory/total", mem.get("MemTotal"));
		resultTree.setValue("memory/free", mem.get("MemFree"));
		resultTree.setValue("memory/available", mi.availMem);
		resultTree.setValue("memory/is-low", mi.lowMemory);
		resultTree.setValue("memory/low-threshold", mi.threshold);
	}

	private void fetchStorageState() {
		fetchStorageState("internal", "/data");

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// External storage is measured only when its state reports mounted; otherwise no
			// storage/external keys are written.
			fetchStorageState("external", "/sdcard");
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchStorageState(String type, String path) {
		StatFs sfs = new StatFs(path);
		// The block count is widened to long before multiplying so large volumes do not overflow
		// int. For example, 2,000,000 blocks of 4096 bytes give 8,192,000,000, which is beyond int
		// range.
		long capacityInBytes = (long) sfs.getBlockCount()
				* sfs.getBlockSize();
		long freeBytes = (long) sfs.getAvailableBlocks() * sfs.getBlockSize();
		resultTree.setValue("storage/" + type + "/capacity", capacityInBytes);
		resultTree.setValue("storage/" + type + "/free", freeBytes);
	}

	private void fetchOperatingSystemInfo() {
		fetchOperatingSystemVersion();
		fetchEnvironmentVariables();
		fetchSystemProperties();
		fetchLocale();
	}

	private void fetchOperatingSystemVersion() {
		resultTree.setValue("os/name", "Android");
		resultTree.setValue("os/version", Build.VERSION.SDK);
		// For example, release 2.2 with incremental 12345 gives "2.2 (12345)".
		resultTree.setValue("os/info", Build.VERSION.RELEASE + " ("+ Build.VERSION.INCREMENTAL + ")");
	}

	private void fetchEnvironmentVariables() {
		Map<String, String> env = System.getenv();
		for (Map.Entry<String, String> e : env.entrySet()) {
			// Each variable gets its own path, so the tree grows with the size of the environment.
			resultTree.setValue("environment/variables/" + e.getKey(),
					e.getValue());
		}
	}

	private void fetchSystemProperties() {
		Properties properties = System.getProperties();
		if (properties == null) {
			return;
		}

		for (Enumeration<?> names = properties.propertyNames(); names
				.hasMoreElements();) {
			// propertyNames also lists names that exist only in the defaults, and getProperty
			// falls back to those defaults as well.
			String name = names.nextElement().toString();
			String value = properties.getProperty(name);
			resultTree.setValue("environment/properties/" + name, value);
		}
	}

	private void fetchLocale() {
		// getDisplayName is localized in the default locale, so a device set to French reports
		// "français (France)" rather than a code.
		String localeName = Locale.getDefault().getDisplayName();
		resultTree.setValue("locale", localeName);
	}

}
