/*
 * Paints a screenshot with a drawable overlay layer on top and turns touches into pen strokes or
 * spray noise on that layer. A bitmap larger than the view is scaled down and centred. draw and
 * onTouchEvent apply that geometry in opposite directions, so each touch lands on the matching
 * bitmap pixel. A pen stroke grows in a Path that draws live and is committed to the bitmap on
 * release, while spray stamps go straight into the bitmap.
 */
package com.garbero.android.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class OverlayView extends View {
	private OverlayLayout overlayLayout;

	public void setOverlayLayout(OverlayLayout overlayLayout) {
		this.overlayLayout = overlayLayout;
	}

	/**
	 * The overlay layer, which bitmapCanvas draws into.
	 */
	Bitmap bitmap;
	private Canvas bitmapCanvas;
	/**
	 * The pen stroke in progress, in bitmap coordinates.
	 */
	private Path path;
	private Paint mPaint;
	/**
	 * The touched area in view pixels. clearBounds inverts it so that the first touch's min and
	 * max replace it.
	 */
	Rect touchBounds;

	public OverlayView(Context c) {
		super(c);
		_constructor(c);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_constructor(context);
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_constructor(context);
	}

	private void _constructor(Context c) {
		noiseBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

		path = new Path();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFF0000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(5);

		touchBounds = new Rect();
		clearBounds();

		setDrawingCacheEnabled(false);
	}

	public void init(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
	}

	public void setOverlayBitmap(Bitmap newBitmap) {
		if (overlayLayout.screenshot == null)
			return;
		if (newBitmap == null)
			bitmap = Bitmap.createBitmap(overlayLayout.screenshot.getWidth(), overlayLayout.screenshot.getHeight(), Bitmap.Config.ARGB_8888);
		else
			bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmapCanvas = new Canvas(bitmap);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		canvas.save();

		// A bitmap wider than the view is fitted to the view's width and centred vertically. For a
		// 1000x1000 bitmap in a 500x1000 view, the scale is 0.5 and the offset is (1000 - 500) / 2
		// = 250. The width case wins when both sides overflow, and a bitmap that fits is drawn
		// unscaled at the top left.
		if (bitmap.getWidth() > getWidth()) {
			canvas.translate(0, (getHeight() - (float) getWidth() / bitmap.getWidth() * bitmap.getHeight()) / 2);
			canvas.scale((float) getWidth() / bitmap.getWidth(), (float) getWidth() / bitmap.getWidth());
		} else if (bitmap.getHeight() > getHeight()) {
			canvas.translate((getWidth() - (float) getHeight() / bitmap.getHeight() * bitmap.getWidth()) / 2, 0);
			canvas.scale((float) getHeight() / bitmap.getHeight(), (float) getHeight() / bitmap.getHeight());
		}

		canvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), Region.Op.INTERSECT);
		// Layers from bottom to top: the screenshot, the committed overlay, then the live stroke.
		canvas.drawBitmap(overlayLayout.screenshot, 0, 0, null);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawPath(path, mPaint);
		canvas.restore();
	}

	private float mX, mY;
	private Paint paint = new Paint();
	private Bitmap noiseBitmap;
	/**
	 * Minimum movement in bitmap pixels, on either axis, before a pen point is added.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private void touchStart(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves to the midpoint with the last accepted point as the control point, which
			// smooths the stroke.
			path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touchUp(float x, float y) {
		// A tap with no movement leaves the path with no segments, so nothing is drawn.
		if (Math.hypot(mX - x, mY - y) < TOUCH_TOLERANCE && path.isEmpty()) {
			return;
		}

		path.lineTo(mX, mY);

		// Commits the stroke to the overlay bitmap; the reset then removes it from the live layer.
		bitmapCanvas.drawPath(path, mPaint);

		path.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		overlayLayout.gestureDetector.onTouchEvent(event);

		float x = event.getX();
		float y = event.getY();

		touchBounds.left = Math.min(touchBounds.left, (int) x);
		touchBounds.top = Math.min(touchBounds.top, (int) y);
		touchBounds.right = Math.max(touchBounds.right, (int) x);
		touchBounds.bottom = Math.max(touchBounds.bottom, (int) y);

		// Map view coordinates back onto the scaled bitmap
		Matrix matrix = new Matrix();
		// Inverts the draw transform by translating the point back and then scaling it up. With
		// the 500x1000 view and 1000x1000 bitmap, a touch at (100, 300) becomes (100, 50) and then
		// (200, 100).
		if (bitmap.getWidth() > getWidth()) {
			matrix.preScale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getWidth() / getWidth());
			matrix.preTranslate(0, -(getHeight() - (float) getWidth() / bitmap.getWidth() * bitmap.getHeight()) / 2);
		} else if (bitmap.getHeight() > getHeight()) {
			matrix.preScale((float) bitmap.getHeight() / getHeight(), (float) bitmap.getHeight() / getHeight());
			matrix.preTranslate(-(getWidth() - (float) getHeight() / bitmap.getHeight() * bitmap.getWidth()) / 2, 0);
		}

		float[] points = new float[]{x, y};
		matrix.mapPoints(points);

		if (overlayLayout.currentTool == OverlayLayout.DrawingTool.PEN)
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStart(points[0], points[1]);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touchMove(points[0], points[1]);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					touchUp(points[0], points[1]);
					invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					touchUp(points[0], points[1]);
					invalidate();
					break;
			}
		else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Random random = new Random(System.currentTimeMillis());

				int noiseSize = 30;

				paint.setAntiAlias(false);

				// Measured from the previous spray point. mX and mY update after each spray event,
				// so the first move after a down measures from the down point.
				float dist = (float) Math.hypot(mX - points[0], mY - points[1]);

				// One stamp per 30 pixels, with at least one. A distance of 75 gives ceil(2.5) = 3
				// stamps, at 0, 1/3 and 2/3 of the way from the current point toward the previous
				// one.
				float step = (float) Math.ceil(Math.max(1, dist / noiseSize));

				for (int i = 0; i < step; i++) {
					for (int xx = 0; xx < 5; xx++)
						for (int yy = 0; yy < 5; yy++) {
							int gray = random.nextInt(150) + 100;
							noiseBitmap.setPixel(xx, yy, Color.rgb(gray, gray, gray));
						}
					int lerpX = (int) ((points[0] + i / step * (mX - points[0])));
					int lerpY = (int) ((points[1] + i / step * (mY - points[1])));
					// Each 5x5 tile of grays from 100 to 249 is stretched to a 60x60 square
					// centred on the interpolated point.
					bitmapCanvas.drawBitmap(noiseBitmap,
							new Rect(0, 0, noiseBitmap.getWidth(), noiseBitmap.getHeight()),
							new RectF(lerpX - noiseSize, lerpY - noiseSize, lerpX + noiseSize, lerpY + noiseSize), paint);
				}

				invalidate();
			}
			mX = points[0];
			mY = points[1];
		}
		return true;
	}

	public void clearBounds() {
		touchBounds.left = Integer.MAX_VALUE;
		touchBounds.top = Integer.MAX_VALUE;
		touchBounds.right = Integer.MIN_VALUE;
		touchBounds.bottom = Integer.MIN_VALUE;
	}

	public void clear() {
		clearBounds();
		// CLEAR mode wipes the layer to transparent, and postInvalidate schedules the redraw from
		// any thread.
		bitmapCanvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
		path.reset();
		postInvalidate();
	}
}
