/*
 * Reports the device's last known cell tower and GPS position as a Tree. When built with a
 * locations array, it formats those entries immediately. When built with only a Context, the first
 * asTree call fetches the cell location and the last GPS fix, then formats them. Both paths go
 * through formatLocations, which sends each non-null entry to the cell or geo formatter by type,
 * all writing into one resultTree. A missing location permission is logged and just leaves the
 * matching keys out.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.garbero.android.Garbero;
import com.garbero.android.common.ConditionFilters;
import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.util.LibLog;
import com.garbero.android.variant.LibraryType;
import com.garbero.android.variant.Variant;

/**
 * Class representing mapping of last known location provider values
 */
public class LocationCondition extends Condition {

	private static final String TAG = LocationCondition.class.getSimpleName();
	
	/**
	 * Null means nothing has been fetched yet. asTree checks this so fetching and formatting
	 * happen at most once per instance.
	 */
	private Object[] locations = null;

	private LocationManager locationManager;
	private TelephonyManager telephonyManager;

	private Tree resultTree;

	public LocationCondition(Context context) {
		super(context);

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		resultTree = new Tree();
	}

	public LocationCondition(Context context, Object[] locations) {
		this(context);

		// The array is cloned so later writes to the caller's array cannot change it. The clone is
		// shallow, and a null array throws NullPointerException here.
		this.locations = locations.clone();
		formatLocations();
	}

	private void formatLocations() {
		for (Object loc : locations) {
			if (loc == null)
				continue;

			// The two checks are independent; an object of neither type is silently skipped.
			if (loc instanceof CellLocation)
				formatCellLocation((CellLocation) loc);

			if (loc instanceof Location)
				formatGeoLocation((Location) loc);
		}
	}

	private void formatCellLocation(CellLocation loc) {
		String cellLoc = null;

		if (loc instanceof GsmCellLocation) {
			GsmCellLocation gsmCell = (GsmCellLocation) loc;
			// A GSM cell is written as "cid:lac"; for example, cell 1234 in area 56 gives
			// "1234:56".
			cellLoc = gsmCell.getCid() + ":" + gsmCell.getLac();
		}

		// CDMA is handled only on API level 5 (ECLAIR) and above, and gives
		// "baseStation:network:system". On older levels a CDMA location leaves "cell" unset.
		if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)
				&& (loc instanceof CdmaCellLocation)) {
			CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;
			cellLoc = cdmaCell.getBaseStationId() // base station ID
					+ ":" + cdmaCell.getNetworkId() // network ID
					+ ":" + cdmaCell.getSystemId(); // system ID
		}

		if (cellLoc != null)
			resultTree.setValue("cell", cellLoc);
	}

	private void formatGeoLocation(Location loc) {
		if (Variant.type == LibraryType.PreProduction) {
			resultTree.setValue("geo/latitude", loc.getLatitude());
			resultTree.setValue("geo/longitude", loc.getLongitude());
		}
		else {
			// Outside PreProduction, coordinates are rounded to three decimals. For example,
			// 48.14567 becomes Math.round(48145.67) = 48146, divided by 1000.0 gives 48.146.
			resultTree.setValue("geo/latitude", Math.round(1000 * loc.getLatitude()) / 1000.0);
			resultTree.setValue("geo/longitude", Math.round(1000 * loc.getLongitude()) / 1000.0);
		}

		if (loc.hasAltitude())
			resultTree.setValue("geo/altitude", loc.getAltitude());

		if (loc.hasAccuracy()) {
			// One accuracy value is written under both the horizontal and the vertical key.
			float accuracy = loc.getAccuracy();
			resultTree.setValue("geo/accuracy/horizontal", accuracy);
			resultTree.setValue("geo/accuracy/vertical", accuracy);
		}
	}

	@Override
	public Tree asTree() {
		if (locations == null) {
			fetchLocations();
			formatLocations();
		}
		
		return resultTree;
	}

	private void fetchLocations() {
		CellLocation cellLocation = fetchCellLocation();
		Location geoLocation = fetchGeoLocation();

		// Either entry may be null, after a permission failure or when no fix is known;
		// formatLocations skips nulls.
		locations = new Object[] { cellLocation, geoLocation };
	}

	private CellLocation fetchCellLocation() {
		try {
			return telephonyManager.getCellLocation();
		}
		catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
			return null;
		}
	}

	private Location fetchGeoLocation() {
		try {
			if (Variant.type == LibraryType.PreProduction) {
				return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			else {
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// Outside PreProduction, once a GPS fix is found, the client's condition watcher
				// is told to unhook the Location filter.
				if (location != null) {
					Garbero.getClient().getConditionWatcher().unhook(ConditionFilters.Filter.Location);
				}
				return location;
			}
		}
		catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
			return null;
		}
	}
}
