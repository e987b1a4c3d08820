package com.garbero.android.ui.resources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

/**
 * <b>All public methods in this class must return {@link Drawable}
 * instance. Their names will be mapped to drawable names according to following
 * name-to-method mapping rule:</b>
 * <ul>
 * <li>from: <code>get<i>DrawablePath</i>()</code></li>
 * <li>to: Name that can be found by converting <i>DrawablePath</i> from
 * underscores case to hump case</li>
 * </ul>
 * 
 * E.g.: drawable "green_button" will be created by method getGreenButton() in
 * this class.
 */
public final class DrawableFactory {

    /**
     * Used only by dip() to convert density-independent sizes to pixels.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Corner radius in pixels. Unlike the stroke widths, it is not passed through dip().
     */
    private static final float RADIUS = 4;

    private ResourceManager resMan;

    private int color(final String name) {
        // The name must be defined as a "color" value in the resource manager, in a form
        // Color.parseColor accepts, such as "#RRGGBB".
        return Color.parseColor(resMan.getValue("color", name));
    }

    private int dip(final float dips) {
        // Rounds to the nearest pixel. 1 dip at density 1.5 gives 1.5 + 0.5 = 2 px, and at density
        // 0.75 it gives 1.25, which truncates to 1 px.
        return (int) (dips * displayMetrics.density + 0.5f);
    }

    /**
     * Create drawable factory for the provided context. Context is used to get
     * its resources.
     * 
     * @param context a context with the resources
     * @param resourceManager resource manager used to look up colors
     * @throws IllegalArgumentException if context or resource manager is
     *             <code>null</code>
     */
    public DrawableFactory(Context context, ResourceManager resourceManager) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null");
        if (resourceManager == null)
            throw new IllegalArgumentException(
                    "Resource manager must not be null");
        displayMetrics = context.getResources().getDisplayMetrics();
        resMan = resourceManager;
    }

    // public methods correspond to drawables, private methods are helpers and
    // not drawables themselves

    /**
     * Creates rounded rectangle drawable.
     * 
     * @return drawable
     */
    public Drawable getRoundedRect() {
        PaintDrawable inside = new PaintDrawable();
        inside.setCornerRadius(RADIUS);
        inside.getPaint().setColor(Color.WHITE);
        inside.getPaint().setStyle(Paint.Style.FILL);

        PaintDrawable outline = new PaintDrawable(Color.WHITE);
        outline.setCornerRadius(RADIUS);
        outline.getPaint().setStyle(Paint.Style.STROKE);
        outline.getPaint().setStrokeWidth(dip(1.0f));
        outline.getPaint().setColor(color("outline_color"));

        // Layers draw in array order, so the white fill is painted first and the outline stroke on
        // top of it.
        return new LayerDrawable(new Drawable[] { inside, outline });

    }

    /**
     * Only for building drawables. It stays private so that reflection does not expose it under a
     * drawable name.
     */
    private Drawable createGradientButtonDrawable(final int fromColor,
            final int toColor) {
        GradientDrawable gbd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] { fromColor,
                        toColor });
        gbd.setCornerRadius(RADIUS);
        gbd.setStroke(dip(1.0f), color("outline_color"));
        return gbd;
    }

    private Drawable createGradientButton(final int darkerColor,
            final int lighterColor) {
        // Both gradient ends get the same color, so each state is drawn as a solid fill.
        Drawable normal = createGradientButtonDrawable(lighterColor,
                lighterColor);
        Drawable pressed = createGradientButtonDrawable(darkerColor,
                darkerColor);
        StateListDrawable sld = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, so the pressed state must be
        // added before the enabled one.
        sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
        sld.addState(new int[] { android.R.attr.state_enabled }, normal);
        return sld;
    }

    public Drawable getGrayButton() {
        final int darker = Color.parseColor("#3a3a3a");
        final int lighter = Color.parseColor("#a8a8a8");
        return createGradientButton(darker, lighter);
    }

    public Drawable getGreenButton() {
        final int darker = Color.parseColor("#676667");
        final int lighter = Color.parseColor("#5D7A8C");

        StateListDrawable sld = (StateListDrawable) createGradientButton(
                darker, lighter);
        Drawable disabled = createGradientButtonDrawable(
                Color.parseColor("#a8a8a8"), Color.parseColor("#3a3a3a"));
        // An empty state set matches any state. Added last, it is used only when neither pressed
        // nor enabled matched, which means the button is disabled.
        sld.addState(new int[] {}, disabled);

        return sld;
    }

    public Drawable getUsersListItemBackground() {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#10b000")));
        // Empty state set as the fallback after pressed. Reordering it first would hide the
        // pressed color.
        sld.addState(new int[] {}, new ColorDrawable(Color.parseColor("white")));
        return sld;
        
    }
}
