/*
 * Lets the user draw red freehand marks over a captured screenshot, and shows or hides a header
 * bar and an eraser button above the drawing. The screenshot set through setScreenshotBitmap is
 * drawn scaled to fit the view. An offscreen overlay bitmap and the stroke in progress are painted
 * on top of it, and touch points are mapped back into bitmap pixels so strokes land on the overlay
 * at full resolution. Every touch on the drawing view also feeds a gesture detector, whose single
 * taps fade the header and eraser in or out. The screenshot must be set before setOverlayBitmap,
 * and the overlay must exist before the view first draws or is touched.
 */
package com.garbero.android.ui.resources.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.garbero.android.ui.ProblemActivity;
import com.garbero.android.ui.resources.ResourceManager;

public class OverlayLayout extends BaseLayout implements GestureDetector.OnGestureListener {

    /**
     * Gray backdrop holding the drawing view, with the header and then the eraser layered above it
     * in the order they are added.
     */
    private FrameLayout content;
    private LinearLayout header;
    private ImageButton eraser;
    /**
     * Gets events only because OverlayView.onTouchEvent forwards each one to it; this layout is
     * its listener, and only onSingleTapUp acts on them.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private ImageView garberoLogo;
    private ImageButton reportButton;
    /**
     * Transparent outer frame returned by getContentView; content is its only child.
     */
    private FrameLayout contentHack;
    private OverlayView overlayView;
    /**
     * Image under the strokes, held as given; a null overlay is sized from it, so it has to be set
     * first.
     */
    private Bitmap screenshot;

    public OverlayLayout(final Context context, ResourceManager resouceManager) {
        super(context, resouceManager);

        content = new FrameLayout(context);
        content.setBackgroundColor(Color.GRAY);

        contentHack = new FrameLayout(context);
        contentHack.addView(content);
        contentHack.setBackgroundColor(Color.TRANSPARENT);

        overlayView = new OverlayView(context);
        content.addView(overlayView);

        header = new LinearLayout(context);
        // Left padding only, so the report button sits flush against the right edge.
        header.setPadding(dip(10), 0, 0, 0);

        garberoLogo = new ImageView(context);
        LinearLayout.LayoutParams garberoLogoLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 0);
        garberoLogo.setLayoutParams(garberoLogoLP);
        garberoLogo.setScaleType(ScaleType.CENTER_INSIDE);
        garberoLogo.setImageBitmap(bitmap("actionbar_logo"));
        header.addView(garberoLogo);

        // Tapping the logo discards the report and finishes the host, so the context passed in
        // must be the ProblemActivity or this cast fails.
        garberoLogo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ProblemActivity) context).discardReport();
                ((Activity) context).finish();
            }
        });

        LinearLayout filler = new LinearLayout(context);
        // Weight 1, with zero weight on the logo and the button, makes this filler take all spare
        // width and pushes the report button to the right end.
        header.addView(filler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(48), 1));

        reportButton = new ImageButton(context);
        LinearLayout.LayoutParams reportButtonLP = new LinearLayout.LayoutParams(dip(48), dip(48), 0);
        reportButton.setLayoutParams(reportButtonLP);

        reportButton.setImageDrawable(drawable("actionbar_done"));

        StateListDrawable stateList = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so pressed and focused come
        // first and the empty state set, which matches anything, must come last.
        stateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xc04fd94d));
        stateList.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.TRANSPARENT));
        stateList.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        reportButton.setBackgroundDrawable(stateList);
        // Nothing in this class sets a click listener on the button; the id is its only handle
        // here.
        reportButton.setId(id("go_report"));
        header.addView(reportButton);

        header.setBackgroundDrawable(drawable("actionbar_bg.9"));
        content.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP));

        eraser = new ImageButton(context);
        StateListDrawable eraserStateList = new StateListDrawable();
        // Same first-match ordering as the report button, with the stateless default last.
        eraserStateList.addState(new int[] { android.R.attr.state_pressed }, drawable("eraser_pressed"));
        eraserStateList.addState(new int[] { android.R.attr.state_focused }, drawable("eraser_focused"));
        eraserStateList.addState(new int[] {}, drawable("eraser_normal"));
        eraser.setImageDrawable(eraserStateList);
        eraser.setBackgroundColor(Color.TRANSPARENT);
        eraser.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clear();
            }
        });
        FrameLayout.LayoutParams eraserLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        eraserLP.setMargins(0, 0, dip(5), dip(5));
        content.addView(eraser, eraserLP);
    }

    /**
     * Only repaints. The overlay is not resized, and draw takes its scaling and clip from the
     * overlay's size, not the screenshot's.
     */
    public void setScreenshotBitmap(Bitmap screenshot) {
        this.screenshot = screenshot;
        overlayView.invalidate();
    }

    @Override
    public View getContentView() {
        return contentHack;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Shows or hides the header and eraser together with 500 ms fades. While a fade runs the
     * header keeps its animation, so taps are ignored until onAnimationEnd clears it. A fade-in
     * makes the views visible at its start; a fade-out sets GONE only at its end, and fillAfter
     * holds the final alpha in between. Returns false, so the tap is not reported as consumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (header.getAnimation() != null) {
            return false;
        }
        if (header.getVisibility() == View.GONE) {
            AlphaAnimation headerAnimation = new AlphaAnimation(0, 1);
            headerAnimation.setDuration(500);
            headerAnimation.setFillEnabled(true);
            headerAnimation.setFillAfter(true);
            headerAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    header.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the animation reopens the guard at the top of onSingleTapUp for the
                    // next tap.
                    header.setAnimation(null);
                }
            });
            header.startAnimation(headerAnimation);

            AlphaAnimation eraserAnimation = new AlphaAnimation(0, 1);
            eraserAnimation.setDuration(500);
            eraserAnimation.setFillEnabled(true);
            eraserAnimation.setFillAfter(true);
            eraserAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    eraser.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    eraser.setAnimation(null);
                }
            });
            eraser.startAnimation(eraserAnimation);

        }
        if (header.getVisibility() == View.VISIBLE) {
            AlphaAnimation headerAnimation = new AlphaAnimation(1, 0);
            headerAnimation.setDuration(500);
            headerAnimation.setFillEnabled(true);
            headerAnimation.setFillAfter(true);
            headerAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden before the animation is cleared, so the guard stays closed until the
                    // header is already gone.
                    header.setVisibility(View.GONE);
                    header.setAnimation(null);
                }
            });
            header.startAnimation(headerAnimation);

            AlphaAnimation eraserAnimation = new AlphaAnimation(1, 0);
            eraserAnimation.setDuration(500);
            eraserAnimation.setFillEnabled(true);
            eraserAnimation.setFillAfter(true);
            eraserAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    eraser.setVisibility(View.GONE);
                    eraser.setAnimation(null);
                }
            });
            eraser.startAnimation(eraserAnimation);
        }

        return false;
    }

    /**
     * Drawing surface that shows the screenshot and overlay fitted to the view and turns touches
     * into strokes committed to the overlay bitmap.
     */
    private class OverlayView extends View {

        /**
         * Offscreen overlay in screenshot pixels; null until init or setOverlayBitmap runs, and
         * both draw and onTouchEvent read its size.
         */
        private Bitmap bitmap;
        private Canvas bitmapCanvas;
        private Path path = new Path();
        private Paint mPaint = new Paint();
        /**
         * Extent of the raw touch points in view coordinates, not bitmap pixels; clearBounds puts
         * it in an empty state where left is Integer.MAX_VALUE.
         */
        private Rect touchBounds;
        /**
         * Last accepted point of the current stroke, in bitmap pixels.
         */
        private float mX, mY;
        /**
         * Minimum movement in bitmap pixels, along either axis, before a new segment is added.
         */
        private static final float TOUCH_TOLERANCE = 4;

        public OverlayView(Context context) {
            super(context);

            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // Width in bitmap pixels, since strokes are committed to the overlay; on screen it
            // scales with the fit.
            mPaint.setStrokeWidth(5);

            touchBounds = new Rect();
            clearBounds();
            setDrawingCacheEnabled(false);
        }

        /**
         * Replaces the overlay with a blank transparent bitmap of the given size and points the
         * drawing canvas at it, dropping earlier strokes.
         */
        public void init(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }

        /**
         * Does nothing while no screenshot is set. A null argument gives a blank overlay the size
         * of the screenshot; otherwise the overlay becomes a mutable ARGB_8888 copy, so strokes do
         * not alter the caller's bitmap.
         */
        public void setOverlayBitmap(Bitmap newBitmap) {
            if (screenshot == null) {
                return;
            }
            if (newBitmap == null) {
                bitmap = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            bitmapCanvas = new Canvas(bitmap);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // Fits the overlay to the view. If it is wider than the view it is scaled to the
            // view's width and centered vertically; else if it is taller it is scaled to the
            // view's height and centered horizontally; else it is drawn at 1:1 from the top-left.
            // Example: a 480x800 view and a 960x1280 overlay give scale 0.5, a drawn height of 640
            // and a vertical offset of (800 - 640) / 2 = 80.
            canvas.save();
            if (bitmap.getWidth() > getWidth()) {
                canvas.translate(0, (getHeight() - getWidth() / (float) bitmap.getWidth() * bitmap.getHeight()) / 2.0f);
                canvas.scale(getWidth() / (float) bitmap.getWidth(), getWidth() / (float) bitmap.getWidth());
            } else if (bitmap.getHeight() > getHeight()) {
                canvas.translate((getWidth() - getHeight() / (float) bitmap.getHeight() * bitmap.getWidth()) / 2.0f, 0);
                canvas.scale(getHeight() / (float) bitmap.getHeight(), getHeight() / (float) bitmap.getHeight());
            }
            // The clip is in bitmap pixels after the transform, so nothing spills outside the
            // fitted image; any part of a larger screenshot falls outside it.
            canvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), Region.Op.INTERSECT);
            canvas.drawBitmap(screenshot, 0, 0, null);
            // The drawing order sets the stacking: screenshot, then committed strokes, then the
            // stroke still in progress.
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawPath(path, mPaint);
            canvas.restore();
        }

        private void touchStart(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touchMove(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // A quad curve with the previous point as control and the midpoint as end smooths the
            // stroke. Moves under the tolerance leave mX and mY unchanged, so small moves add up
            // until one crosses it.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        private void touchUp(float x, float y) {
            // A release within tolerance of the last point, on a path that reports empty, commits
            // nothing.
            if (Math.hypot(mX - x, mY - y) < TOUCH_TOLERANCE && path.isEmpty()) {
                return;
            }
            // Ends the stroke at the last accepted point rather than the release point, closing
            // the gap left by the midpoint ends of quadTo.
            path.lineTo(mX, mY);

            // commit the path to our offscreen
            bitmapCanvas.drawPath(path, mPaint);

            // kill this so we don't double draw
            path.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Forwarded first, so every event, whether or not it draws, also reaches onSingleTapUp
            // in the outer layout.
            gestureDetector.onTouchEvent(event);
            float x = event.getX();
            float y = event.getY();
            // Bounds grow with the unmapped view coordinate.
            touchBounds.left = Math.min(touchBounds.left, (int) x);
            touchBounds.top = Math.min(touchBounds.top, (int) y);
            touchBounds.right = Math.max(touchBounds.right, (int) x);
            touchBounds.bottom = Math.max(touchBounds.bottom, (int) y);
            // Inverse of the transform in draw: shift back by the centering offset, then scale by
            // bitmap size over view size. With the 480x800 view and 960x1280 overlay above, a
            // touch at (100, 180) becomes (100, 100) and then (200, 200).
            Matrix matrix = new Matrix();
            if (bitmap.getWidth() > getWidth()) {
                matrix.preScale(bitmap.getWidth() / (float) getWidth(), bitmap.getWidth() / (float) getWidth());
                matrix.preTranslate(0, -(getHeight() - getWidth() / (float) bitmap.getWidth() * bitmap.getHeight()) / 2.0f);
            } else if (bitmap.getHeight() > getHeight()) {
                matrix.preScale(bitmap.getHeight() / (float) getHeight(), bitmap.getHeight() / (float) getHeight());
                matrix.preTranslate(-(getWidth() - getHeight() / (float) bitmap.getHeight() * bitmap.getWidth()) / 2.0f, 0);
            }
            float[] pts = new float[] { x, y };
            matrix.mapPoints(pts);
            // Only these actions reach the stroke methods, while other action codes still widen
            // the bounds above. Returning true keeps the view receiving the rest of the gesture.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(pts[0], pts[1]);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(pts[0], pts[1]);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchUp(pts[0], pts[1]);
                invalidate();
                break;
            }
            return true;
        }

        /**
         * The sentinels make the first touch set all four edges through min and max, and
         * getOverlayBounds checks left against MAX_VALUE to tell that nothing has been touched.
         */
        public void clearBounds() {
            touchBounds.left = Integer.MAX_VALUE;
            touchBounds.top = Integer.MAX_VALUE;
            touchBounds.right = Integer.MIN_VALUE;
            touchBounds.bottom = Integer.MIN_VALUE;
        }

        /**
         * CLEAR mode ignores the color and sets every overlay pixel to transparent; postInvalidate
         * can be called from any thread.
         */
        public void clear() {
            clearBounds();
            bitmapCanvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
            path.reset();
            postInvalidate();
        }
    }

    public Bitmap getScreenshotBitmap() {
        return screenshot;
    }

    /**
     * Localized label read from resources; this class adds no menu item itself.
     */
    public String getClearOverlayMenuName() {
        return string("clear_overlay");
    }

    /**
     * Returns the live overlay bitmap, not a copy, so later strokes change it.
     */
    public Bitmap getOverlayBitmap() {
        return overlayView.bitmap;
    }

    /**
     * For null, init then builds a blank overlay from the screenshot's size, so the screenshot
     * must already be set.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        overlayView.setOverlayBitmap(bitmap);
        if (bitmap == null) {
            overlayView.init(screenshot.getWidth(), screenshot.getHeight());
        }
        overlayView.invalidate();
    }

    /**
     * Returns the view's own Rect, so later touches and clears show through to the caller.
     */
    public Rect getTouchBounds() {
        return overlayView.touchBounds;
    }

    /**
     * Null when nothing has been touched since the last clear; otherwise left_top_width_height in
     * view coordinates. Example: touches at (10, 20) and (50, 80) give "10_20_40_60".
     */
    public String getOverlayBounds() {
        if (overlayView.touchBounds.left == Integer.MAX_VALUE) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(overlayView.touchBounds.left);
        sb.append("_");
        sb.append(overlayView.touchBounds.top);
        sb.append("_");
        sb.append(overlayView.touchBounds.width());
        sb.append("_");
        sb.append(overlayView.touchBounds.height());
        return sb.toString();
    }

    public void clear() {
        overlayView.clear();
    }
}
