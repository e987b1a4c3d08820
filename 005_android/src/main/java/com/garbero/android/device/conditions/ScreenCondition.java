package com.garbero.android.device.conditions;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;

/**
 * Screen facts: size, orientation, rotation, density and colour count. The values are read from
 * the default display each time asTree or a getter is called, so they follow rotations.
 */
public class ScreenCondition extends Condition {

	private Display display;

	@SuppressWarnings("deprecation")
	public ScreenCondition(Context context) {
		super(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Tree asTree() {
		Tree res = new Tree();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		PixelFormat pf = new PixelFormat();
		PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pf);
		res.setValue("width", display.getWidth());
		res.setValue("height", display.getHeight());
		// An orientation that has no name is left out.
		String or = getScreenOrientation();
		if (or != null) {
			res.setValue("orientation", or);
		}
		res.setValue("rotation", getScreenRotation());
		res.setValue("density", dm.density);
		// 2 to the power bitsPerPixel, e.g. 16 bpp gives 65536. A long, so 32 bpp does not
		// overflow to 0.
		res.setValue("colors", 1L << pf.bitsPerPixel);
		return res;
	}

	/**
	 * Returns "portrait", "landscape" or "square", or null for any other value.
	 */
	@SuppressWarnings("deprecation")
	public String getScreenOrientation() {
		switch (getOrientation()) {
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

	/**
	 * Returns the rotation of the screen from its natural position in degrees: 0, 90, 180 or 270.
	 */
	public int getScreenRotation() {
		if (!DeviceUtils.supportsApiVersion(Build.VERSION_CODES.FROYO)) {
			// Display.getRotation does not exist yet: portrait is reported as 0 degrees and every
			// other orientation as 90.
			return (getOrientation() == Configuration.ORIENTATION_PORTRAIT) ? 0 : 90;
		}
		// Converts Surface constants to degrees. Any value not listed is reported as 0.
		switch (display.getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The configuration's orientation. When it reports none, the shape of the display decides:
	 * equal sides give square, narrower-than-tall gives portrait, anything else landscape.
	 */
	@SuppressWarnings("deprecation")
	private int getOrientation() {
		int orientation = getContext().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			if (display.getWidth() == display.getHeight()) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

}
