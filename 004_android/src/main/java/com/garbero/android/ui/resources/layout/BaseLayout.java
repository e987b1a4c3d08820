package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garbero.android.ui.resources.ResourceManager;

/**
 * The purpose of this class is to generate dynamic layout for different screens
 */
public abstract class BaseLayout {
	/** Display metrics which is used for calculating pixel densities */
	private DisplayMetrics displayMetrics;

	/** Context */
	protected Context context;

	/**
	 * Every name given to id, string, color and drawable is resolved through this manager. It is
	 * never null after construction.
	 */
	private ResourceManager resMan;

	protected ResourceManager getResourceManager() {
		return this.resMan;
	}

	/** The root of the view being built, set as soon as it exists */
	protected View root;

	/**
	 * @return the root view, also while the content is still being filled
	 */
	public View get() {
		return root;
	}

	/**
	 * Create a new instance of the layout builder
	 * 
	 * @param context
	 *            context
	 * @param resourceManager
	 *            resource manager
	 */
	public BaseLayout(Context context, ResourceManager resourceManager) {
		// Nulls are rejected up front, so the helpers below use context and resMan without checks.
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (resourceManager == null) {
			throw new IllegalArgumentException("Resource manager must not be null");
		}

		this.resMan = resourceManager;
		// Density is read once here. dip() uses this snapshot for the whole life of the builder.
		this.displayMetrics = context.getResources().getDisplayMetrics();
		this.context = context;
	}

	/**
	 * Converts dp units to pixel units.
	 * 
	 * @param dip
	 *            dip value
	 * @return pixel value for given dip
	 */
	protected int dip(float dip) {
		// Rounds to the nearest pixel instead of truncating. At density 1.5, 45 dip gives 67.5 +
		// 0.5 = 68. At 0.75, 10 dip gives 8. A negative input rounds toward zero: -10 at 1.5 gives
		// -14.
		return (int) (dip * displayMetrics.density + 0.5f);
	}

	/**
	 * @param name
	 *            resource name
	 * @return resource id generated from the resource name
	 */
	public int id(final String name) {
		// Layouts set an id by name and later find the view by the same name. That only works if
		// generateId returns the same value for the same name.
		return resMan.generateId(name);
	}

	/**
	 * @param name
	 *            resource name
	 * @return string for given resource
	 */
	protected String string(final String name) {
		return resMan.getString(name);
	}

	/**
	 * @param name
	 *            resource name
	 * @return color for given resource
	 */
	protected int color(final String name) {
		// Color.parseColor throws IllegalArgumentException when the stored value is not a form it
		// accepts, such as "#RRGGBB" or "#AARRGGBB".
		return Color.parseColor(resMan.getValue("color", name));
	}

	/**
	 * @param name
	 *            resource name
	 * @return drawable for given resource
	 */
	protected Drawable drawable(final String name) {
		return resMan.getDrawable(name);
	}

	/**
	 * @param name
	 *            resource name
	 * @return bitmap for given resource
	 */
	protected Bitmap bitmap(final String name) {
		return resMan.getBitmap(name);
	}

	/**
	 * Simplify creation of LinearLayout.LayoutParams
	 * 
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @return layout params
	 */
	protected LinearLayout.LayoutParams lp(final int width, final int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	/**
	 * Simplify creation of LinearLayout.LayoutParams
	 * 
	 * @param width
	 *            layout width
	 * @param height
	 *            layout height
	 * @param weight
	 *            weight
	 * @return layout params
	 */
	protected LinearLayout.LayoutParams lp(final int width, final int height, final float weight) {
		return new LinearLayout.LayoutParams(width, height, weight);
	}

	/**
	 * Create LayoutParams with specified margins
	 * 
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param marginLeft
	 *            left margin
	 * @param marginTop
	 *            top margin
	 * @param marginRight
	 *            right margin
	 * @param marginBottom
	 *            bottom margin
	 * @return layout params
	 */
	protected LinearLayout.LayoutParams lp(final int width, final int height, final int marginLeft,
			final int marginTop, final int marginRight, final int marginBottom) {
		// Margins are taken as raw pixels, so convert them with dip() before passing them in.
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height);
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}

	/**
	 * Create LayoutParams with specified margins
	 * 
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param weight
	 *            weight
	 * @param marginLeft
	 *            left margin
	 * @param marginTop
	 *            top margin
	 * @param marginRight
	 *            right margin
	 * @param marginBottom
	 *            bottom margin
	 * @return layout params
	 */
	protected LinearLayout.LayoutParams lp(final int width, final int height, final float weight,
			final int marginLeft, final int marginTop, final int marginRight, final int marginBottom) {
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height, weight);
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}

	/**
	 * Apply the specified margins to ViewGroup.LayoutParams
	 * (ViewGroup.MarginLayoutParams)
	 * 
	 * @param mlp
	 *            layout params
	 * @param margin
	 *            margin size
	 * @return the same layout params
	 */
	protected ViewGroup.MarginLayoutParams margins(final ViewGroup.MarginLayoutParams mlp, final int margin) {
		// Puts the same margin on all four sides, in pixels.
		return margins(mlp, margin, margin, margin, margin);
	}

	/**
	 * Apply the specified margins to ViewGroup.LayoutParams
	 * (ViewGroup.MarginLayoutParams)
	 * 
	 * @param mlp
	 *            layout params
	 * @param left
	 *            left margin
	 * @param top
	 *            top margin
	 * @param right
	 *            right margin
	 * @param bottom
	 *            bottom margin
	 * @return the same layout params
	 */
	protected ViewGroup.MarginLayoutParams margins(final ViewGroup.MarginLayoutParams mlp, final int left,
			final int top, final int right, final int bottom) {
		// Changes the passed object and returns it, so callers can wrap a factory call or reassign
		// the result.
		mlp.leftMargin = left;
		mlp.topMargin = top;
		mlp.rightMargin = right;
		mlp.bottomMargin = bottom;
		return mlp;
	}

	/**
	 * Create RelativeLayout.LayoutParams looking towards parent positioning
	 * 
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param left
	 *            true if align to the left parent
	 * @param top
	 *            true if align to the top of the parent
	 * @param right
	 *            true if align to the right of the parent
	 * @param bottom
	 *            true if align to the bottom of the parent
	 * @return layout params
	 */
	protected RelativeLayout.LayoutParams rlpParent(final int width, final int height, final boolean left,
			final boolean top, final boolean right, final boolean bottom) {
		// -1 is RelativeLayout.TRUE, the anchor that verb rules such as ALIGN_PARENT_LEFT expect.
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (left) {
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		}
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		}
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		}
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		}
		return res;
	}

	/**
	 * Create RelativeLayout.LayoutParams with centering
	 * 
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param horz
	 *            true if center horizontally
	 * @param vert
	 *            true if center vertically
	 * @return layout params
	 */
	protected RelativeLayout.LayoutParams rlpCenter(final int width, final int height, final boolean horz,
			final boolean vert) {
		// When horz is false, CENTER_VERTICAL is added whatever vert says. No combination leaves
		// out a centering rule.
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (horz) {
			if (vert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		}
		return res;
	}

	/**
	 * Generic layout params fabric
	 * 
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param left
	 *            true if align to the left of the parent
	 * @param top
	 *            true if align to the top of the parent
	 * @param right
	 *            true if align to the right of the parent
	 * @param bottom
	 *            true if align to the bottom of the parent
	 * @param centerVert
	 *            true if vertical centering is needed
	 * @param centerHorz
	 *            true if horizontal centering is needed
	 * @return layout params
	 */
	protected RelativeLayout.LayoutParams rlp(final int width, final int height, final boolean left,
			final boolean top, final boolean right, final boolean bottom, final boolean centerVert,
			final boolean centerHorz) {
		// Parent alignment rules and one centering rule can both be set. A false centerHorz always
		// adds CENTER_VERTICAL, ignoring centerVert.
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (left) {
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		}
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		}
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		}
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		}
		if (centerHorz) {
			if (centerVert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		}
		return res;
	}

	/**
	 * Build the view
	 * 
	 * @return view generated using layout builder (non null)
	 */
	public abstract View getContentView();
}
