/*
 * Describes the device location as a Tree, with an optional cell identifier under "cell" and GPS
 * coordinates under "geo/...". Locations are either given by the caller through the array
 * constructor, which formats them at once, or fetched as the last known cell and GPS fixes on the
 * first asTree call. A missing permission is logged and leaves the matching entries out.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.util.LibLog;

public class LocationCondition extends Condition {

	private static final String TAG = LocationCondition.class.getSimpleName();

	private LocationManager locationManager;
	private TelephonyManager telephonyManager;

	/**
	 * Stays null until locations are supplied or fetched. asTree treats null as the signal that a
	 * fetch is still needed.
	 */
	private Object[] locations = null;

	private Tree resultTree;

	public LocationCondition(Context context) {
		super(context);

		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.resultTree = new Tree();
	}

	public LocationCondition(Context context, Object[] locations) {
		this(context);
		// A null array throws NullPointerException here. The clone is shallow: later changes to
		// the caller's array do not reach this condition, but the location objects themselves are
		// shared.
		this.locations = locations.clone();
		formatLocations();
	}

	private void formatLocations() {
		// Null entries are skipped and entries of neither type are ignored. A later entry of the
		// same kind overwrites the earlier value in the tree.
		for (Object loc : locations) {
			if (loc != null) {
				if (loc instanceof CellLocation) {
					formatCellLocation((CellLocation) loc);
				}

				if (loc instanceof Location) {
					formatGeoLocation((Location) loc);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void formatCellLocation(CellLocation loc) {
		String cellLoc = null;

		// For example, cid 1234 and lac 56 give "1234:56". A CDMA cell joins its base station,
		// network and system ids the same way, and other cell types write nothing.
		if (loc instanceof GsmCellLocation) {
			GsmCellLocation gsmCell = (GsmCellLocation) loc;
			cellLoc = gsmCell.getCid() + ":" + gsmCell.getLac();
		}

		// The API level test runs first, so the CDMA class is only checked when the device reports
		// level 5 or higher.
		if (DeviceUtils.supportsApiVersion(5)
				&& loc instanceof CdmaCellLocation) {
			CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;
			cellLoc = cdmaCell.getBaseStationId() + ":"
					+ cdmaCell.getNetworkId() + ":" + cdmaCell.getSystemId();
		}

		if (cellLoc != null) {
			resultTree.setValue("cell", cellLoc);
		}
	}

	private void formatGeoLocation(Location loc) {
		resultTree.setValue("geo/latitude", loc.getLatitude());
		resultTree.setValue("geo/longitude", loc.getLongitude());

		if (loc.hasAltitude()) {
			resultTree.setValue("geo/altitude", loc.getAltitude());
		}

		if (loc.hasAccuracy()) {
			float accuracy = loc.getAccuracy();
			// Location supplies a single accuracy figure, so the same value is written for both
			// horizontal and vertical.
			resultTree.setValue("geo/accuracy/horizontal", accuracy);
			resultTree.setValue("geo/accuracy/vertical", accuracy);
		}
	}

	@Override
	public Tree asTree() {
		// Fetching happens at most once per instance, and later calls return the same tree. An
		// instance built with explicit locations never fetches.
		if (locations == null) {
			fetchLocations();
			formatLocations();
		}

		return resultTree;
	}

	private void fetchLocations() {
		CellLocation cellLocation = fetchCellLocation();
		Location geoLocation = fetchGeoLocation();
		// Either element may be null, because a permission failure returns null; formatLocations
		// skips null entries.
		locations = new Object[] { cellLocation, geoLocation };
	}

	private CellLocation fetchCellLocation() {
		try {
			return telephonyManager.getCellLocation();
		} catch (SecurityException e) {
			LibLog.w(TAG,
					"Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
			return null;
		}
	}

	private Location fetchGeoLocation() {
		try {
			return locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			LibLog.w(TAG,
					"Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
			return null;
		}
	}

}
