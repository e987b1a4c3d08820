/*
 * Builds a full-screen annotation screen over a captured screenshot: a drawing surface shows the
 * screenshot, and a red pen or grey noise spray draws onto a separate overlay bitmap, with a top
 * bar and tool buttons floating above. Callers pass the screenshot to setScreenshotBitmap, then
 * create or restore the overlay with setOverlayBitmap; the surface must not draw or take touches
 * before both are set, because draw reads both bitmaps. Touches are mapped from view pixels into
 * bitmap pixels with the inverse of the fit-to-view transform used for drawing. The touched area
 * is also recorded in raw view pixels for getOverlayBounds. A single tap, caught by the shared
 * gesture detector, fades the bar and tool buttons out or back in.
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
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.garbero.android.R;
import com.garbero.android.ui.resources.ResourceManager;

import java.util.Random;

/**
 * Acts as its own gesture listener and handles only single taps; every boolean callback returns
 * false.
 */
public class OverlayLayout extends BaseLayout implements OnGestureListener {

	private enum DrawingTool {
		PEN, SPRAY
	};

	/**
	 * Read by OverlayView.onTouchEvent on each event; the pen and spray clicks switch it together
	 * with the buttons' selected states, so the highlighted button always matches the tool.
	 */
	private DrawingTool currentTool = DrawingTool.PEN;

	private OverlayView overlayView;

	private ImageButton reportButton;
	private ImageButton eraser;
	private ImageButton pen;
	private ImageButton spray;
	private ImageView garberoLogo;
	private LinearLayout header;
	private FrameLayout content;
	/**
	 * Fed every touch by OverlayView.onTouchEvent before any drawing happens, so the same tap can
	 * draw with the pen and also toggle the controls.
	 */
	private GestureDetector gestureDetector = new GestureDetector(this);

	private Bitmap screenshot;

	/**
	 * Transparent outer frame around the grey content frame; getContentView returns this wrapper
	 * rather than content.
	 */
	private FrameLayout contentHack;

	public OverlayLayout(final Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
		content = new FrameLayout(context);
		content.setBackgroundColor(Color.GRAY);
		contentHack = new FrameLayout(context);
		contentHack.addView(content);
		contentHack.setBackgroundColor(Color.TRANSPARENT);

		overlayView = new OverlayView(context);
		content.addView(overlayView);

		header = new LinearLayout(context);
		header.setPadding(dip(10), 0, 0, 0);
		garberoLogo = new ImageView(context);
		final LinearLayout.LayoutParams garberoLogoLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0f);
		garberoLogo.setLayoutParams(garberoLogoLP);
		garberoLogo.setScaleType(ScaleType.CENTER_INSIDE);
		garberoLogo.setImageResource(R.drawable.actionbar_logo);
		header.addView(garberoLogo);
		// The listener casts the context to Activity, so this layout must be built with an
		// Activity context or a click throws ClassCastException.
		garberoLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).finish();
			}
		});
		// Weight 1 gives the filler all spare width, which pushes the report button to the right
		// end of the bar.
		LinearLayout filler = new LinearLayout(context);
		header.addView(filler, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip(48), 1f));

		reportButton = new ImageButton(context);
		final LinearLayout.LayoutParams reportButtonLP = new LinearLayout.LayoutParams(dip(48), dip(48), 0);
		reportButton.setLayoutParams(reportButtonLP);
		reportButton.setImageResource(R.drawable.actionbar_done);
		// A state list uses the first entry whose states match, so the empty default entry must
		// stay last; only the pressed state shows a colour.
		StateListDrawable s = new StateListDrawable();
		s.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xc04fd94d));
		s.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.TRANSPARENT));
		s.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		reportButton.setBackgroundDrawable(s);
		reportButton.setId(id("go_report"));
		header.addView(reportButton);

		header.setBackgroundResource(R.drawable.actionbar_bg);

		// A FrameLayout draws its children in the order they were added, so the bar, added after
		// overlayView, is drawn on top of the drawing surface.
		content.addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

		eraser = new ImageButton(context);
		final StateListDrawable eraserStates = new StateListDrawable();
		eraserStates.addState(new int[] { android.R.attr.state_pressed }, drawable(R.drawable.eraser_pressed));
		eraserStates.addState(new int[] { android.R.attr.state_focused }, drawable(R.drawable.eraser_focused));
		eraserStates.addState(new int[] {}, drawable(R.drawable.eraser_normal));
		eraser.setImageDrawable(eraserStates);
		eraser.setBackgroundColor(Color.TRANSPARENT);
		eraser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		// Eraser sits in the bottom-right corner, inset 5 dip from both edges.
		FrameLayout.LayoutParams hugeLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
		hugeLP.setMargins(0, 0, dip(5), dip(5));
		content.addView(eraser, hugeLP);

		pen = new ImageButton(context);
		final StateListDrawable penStates = new StateListDrawable();
		penStates.addState(new int[] { android.R.attr.state_pressed }, drawable(R.drawable.pencil_pressed));
		// The selected state reuses the pressed image, so the active tool stays highlighted after
		// the finger lifts.
		penStates.addState(new int[] { android.R.attr.state_selected }, drawable(R.drawable.pencil_pressed));
		penStates.addState(new int[] { android.R.attr.state_focused }, drawable(R.drawable.pencil_focused));
		penStates.addState(new int[] {}, drawable(R.drawable.pencil_normal));
		pen.setImageDrawable(penStates);
		pen.setBackgroundColor(Color.TRANSPARENT);
		pen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pen.setSelected(true);
				spray.setSelected(false);
				currentTool = DrawingTool.PEN;
			}
		});
		FrameLayout.LayoutParams smallLeft = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
		smallLeft.setMargins(dip(5), dip(5), dip(5), dip(5));
		content.addView(pen, smallLeft);
		// Pen starts selected to match currentTool's initial PEN value.
		pen.setSelected(true);

		spray = new ImageButton(context);
		final StateListDrawable sprayStates = new StateListDrawable();
		sprayStates.addState(new int[] { android.R.attr.state_pressed }, drawable(R.drawable.spray_pressed));
		sprayStates.addState(new int[] { android.R.attr.state_selected }, drawable(R.drawable.spray_pressed));
		sprayStates.addState(new int[] { android.R.attr.state_focused }, drawable(R.drawable.spray_focused));
		sprayStates.addState(new int[] {}, drawable(R.drawable.spray_normal));
		spray.setImageDrawable(sprayStates);
		spray.setBackgroundColor(Color.TRANSPARENT);
		spray.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pen.setSelected(false);
				spray.setSelected(true);
				currentTool = DrawingTool.SPRAY;
			}
		});
		FrameLayout.LayoutParams sprayLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
		// The 45 dip left margin places spray beside pen in the same bottom-left corner.
		sprayLP.setMargins(dip(45), dip(5), dip(5), dip(5));
		content.addView(spray, sprayLP);
	}

	/**
	 * The screenshot is drawn beneath the overlay and also sizes a blank overlay in
	 * setOverlayBitmap, so set it first.
	 */
	public void setScreenshotBitmap(Bitmap b) {
		this.screenshot = b;
		overlayView.invalidate();
	}

	public View getContentView() {
		return contentHack;
	}

	/**
	 * Returns the overlay bitmap itself, not a copy, so later strokes and clear() keep changing
	 * the object the caller holds.
	 */
	public Bitmap getOverlayBitmap() {
		return overlayView.bitmap;
	}

	/**
	 * Null starts a blank overlay the size of the screenshot; otherwise drawing happens on a
	 * mutable copy of b, and b itself is not edited.
	 */
	public void setOverlayBitmap(Bitmap b) {
		overlayView.setOverlayBitmap(b);
		if (b == null) {
			overlayView.init(screenshot.getWidth(), screenshot.getHeight());
		}
		overlayView.invalidate();
	}

	public Rect getTouchBounds() {
		return overlayView.touchBounds;
	}

	/**
	 * Returns null before any touch, otherwise "left_top_width_height": left 10, right 110, top
	 * 20, bottom 70 gives "10_20_100_50".
	 */
	public String getOverlayBounds() {
		// Bounds are in view pixels, not bitmap pixels. left remains Integer.MAX_VALUE from
		// clearBounds until a touch arrives, because each touch keeps only the minimum.
		if (overlayView.touchBounds.left == Integer.MAX_VALUE) {
			return null;
		} else {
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
	}

	public void clear() {
		overlayView.clear();
	}

	private class OverlayView extends View {

		/**
		 * Stroke in progress, in bitmap pixels; it is drawn live on each frame and moved into
		 * bitmap when the finger lifts.
		 */
		private Path path;
		private Paint mPaint;
		/**
		 * Overlay holding committed strokes and spray, normally the screenshot's size;
		 * bitmapCanvas always targets the current instance.
		 */
		private Bitmap bitmap;
		private Canvas bitmapCanvas;
		/**
		 * Box around every touch point since the last clearBounds. It counts as empty while left
		 * and top are MAX_VALUE and right and bottom are MIN_VALUE, so the first point sets all
		 * four sides.
		 */
		private Rect touchBounds;

		public OverlayView(final Context c) {
			super(c);

			path = new Path();

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(5);

			touchBounds = new Rect();
			clearBounds();

			setDrawingCacheEnabled(false);
		}

		/**
		 * Replaces the overlay with a new transparent ARGB_8888 bitmap and a canvas on it, which
		 * drops all earlier strokes.
		 */
		public void init(final int width, final int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
		}

		public void setOverlayBitmap(final Bitmap b) {
			// With no screenshot there is no size to use, so the current overlay and canvas stay
			// as they are.
			if (screenshot == null) {
				return;
			}
			if (b == null) {
				bitmap = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
			} else {
				// Passing true to copy yields a mutable bitmap, which a Canvas needs to draw into.
				bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			}
			bitmapCanvas = new Canvas(bitmap);
		}

		/**
		 * If the bitmap is wider than the view, it is scaled by view width over bitmap width and
		 * centred vertically; else if it is taller, it is scaled by height and centred
		 * horizontally; otherwise it is drawn 1:1 from the top-left. Example: a 480x800 view and a
		 * 960x1280 bitmap give scale 0.5 and drawn height 640, so the vertical offset is
		 * (800-640)/2 = 80. The screenshot, the overlay and the live path are then drawn in that
		 * order.
		 */
		@Override
		public void draw(final Canvas canvas) {
			super.draw(canvas);
			canvas.save();
			if (bitmap.getWidth() > getWidth()) {
				canvas.translate(0, (float) (getHeight() - (float) getWidth() / bitmap.getWidth() * bitmap.getHeight()) / 2);
				canvas.scale((float) getWidth() / bitmap.getWidth(), (float) getWidth() / bitmap.getWidth());
			} else if (bitmap.getHeight() > getHeight()) {
				canvas.translate((float) ((getWidth() - (float) getHeight() / bitmap.getHeight() * bitmap.getWidth())) / 2, 0);
				canvas.scale((float) getHeight() / bitmap.getHeight(), (float) getHeight() / bitmap.getHeight());
			}
			// The clip is in bitmap pixels after the transform, so the live path never paints
			// outside the screenshot area.
			canvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), Region.Op.INTERSECT);
			canvas.drawBitmap(screenshot, 0, 0, null);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawPath(path, mPaint);
			canvas.restore();
		}

		/**
		 * Used only for spray stamps.
		 */
		private Paint paint = new Paint();

		/**
		 * A 5x5 tile, refilled with random greys before each spray stamp.
		 */
		private Bitmap noiseBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

		private float mX, mY;
		/**
		 * Minimum pen movement, in bitmap pixels on either axis, before a new segment is added;
		 * also the distance limit in touchUp's early return.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		/**
		 * Starts a new stroke at the mapped point and discards any stroke that was not committed.
		 */
		private void touchStart(final float x, final float y) {
			path.reset();
			path.moveTo(x, y);
			mX = x;
			mY = y;
		}

		/**
		 * Curves to the midpoint between the last accepted point and this one, using the last
		 * point as the control, which smooths the stroke. Moves under 4 on both axes leave mX and
		 * mY unchanged, so slow drags accumulate until one axis reaches 4.
		 */
		private void touchMove(final float x, final float y) {
			final float dx = Math.abs(x - mX);
			final float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		/**
		 * Returns early, committing nothing, when the lift is within 4 pixels of the last accepted
		 * point and path is empty. Otherwise the stroke ends with a line to the last accepted
		 * point, not to the lift point.
		 */
		private void touchUp(final float x, final float y) {
			if (Math.hypot(mX - x, mY - y) < TOUCH_TOLERANCE && path.isEmpty()) {
				return;
			}
			path.lineTo(mX, mY);

			// commit the path to our offscreen
			bitmapCanvas.drawPath(path, mPaint);
			// kill this so we don't double draw
			path.reset();
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			// The detector sees every event whatever the tool is, so taps toggle the controls in
			// both pen and spray mode.
			gestureDetector.onTouchEvent(event);
			final float x = event.getX();
			final float y = event.getY();
			// Bounds take raw view coordinates before mapping, and down, move, up and cancel
			// events all widen them.
			touchBounds.left = Math.min(touchBounds.left, (int) x);
			touchBounds.top = Math.min(touchBounds.top, (int) y);
			touchBounds.right = Math.max(touchBounds.right, (int) x);
			touchBounds.bottom = Math.max(touchBounds.bottom, (int) y);

			// This is the inverse of draw's transform. preTranslate after preScale means the shift
			// is applied before the scale. Example with the 480x800 view and 960x1280 bitmap:
			// touch (240, 400) shifts to (240, 320), then scales by 2 to (480, 640), the bitmap
			// centre.
			final Matrix matrix = new Matrix();
			if (bitmap.getWidth() > getWidth()) {
				matrix.preScale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getWidth() / getWidth());
				matrix.preTranslate(0, -(float) (getHeight() - (float) getWidth() / bitmap.getWidth() * bitmap.getHeight()) / 2);
			} else if (bitmap.getHeight() > getHeight()) {
				matrix.preScale((float) bitmap.getHeight() / getHeight(), (float) bitmap.getHeight() / getHeight());
				matrix.preTranslate(-(float) ((getWidth() - (float) getHeight() / bitmap.getHeight() * bitmap.getWidth())) / 2, 0);
			}
			final float[] points = new float[] { x, y };
			matrix.mapPoints(points);

			// Every pen event triggers a redraw so the live path follows the finger; up and cancel
			// both commit the stroke.
			if (currentTool == DrawingTool.PEN) {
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
				case MotionEvent.ACTION_CANCEL:
					touchUp(points[0], points[1]);
					invalidate();
					break;
				}
			} else {
				// Only move events stamp noise. The segment back to the previous point is split
				// into ceil(max(1, dist/30)) stamps; for example, dist 75 gives 3 stamps, at 0,
				// 1/3 and 2/3 of the way from the current point toward the previous one. Each
				// stamp refills the tile with greys from 100 to 249 and stretches it over a 60x60
				// square centred on that spot.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Seeded from the clock on each move event, so two moves in the same
					// millisecond produce the same grey pattern.
					final Random random = new Random(System.currentTimeMillis());
					final int noiseSize = 30;

					paint.setAntiAlias(false);
					final float dist = (float) Math.hypot(mX - points[0], mY - points[1]);
					float step = (float) Math.ceil(Math.max(1, dist / noiseSize));

					for (int j = 0; j < step; j++) {
						for (int i = 0; i < 5; i++) {
							for (int k = 0; k < 5; k++) {
								final int rgb = random.nextInt(150) + 100;
								noiseBitmap.setPixel(i, k, Color.rgb(rgb, rgb, rgb));
							}
						}
						final int lerpX = (int) (j / step * (mX - points[0]) + points[0]);
						final int lerpY = (int) (j / step * (mY - points[1]) + points[1]);
						bitmapCanvas.drawBitmap(noiseBitmap, new Rect(0, 0, noiseBitmap.getWidth(), noiseBitmap.getHeight()), new RectF(lerpX - noiseSize,
								lerpY - noiseSize, lerpX + noiseSize, lerpY + noiseSize), paint);
					}
					invalidate();
				}
				// In spray mode every event's point is recorded, down included, so the first move
				// measures its distance from the touch-down point.
				mX = points[0];
				mY = points[1];

			}
			// Returning true claims the gesture, so the view keeps receiving the move and up
			// events that follow a down.
			return true;
		}

		/**
		 * Restores the empty marker that getOverlayBounds tests for.
		 */
		public void clearBounds() {
			touchBounds.left = Integer.MAX_VALUE;
			touchBounds.top = Integer.MAX_VALUE;
			touchBounds.right = Integer.MIN_VALUE;
			touchBounds.bottom = Integer.MIN_VALUE;
		}

		/**
		 * CLEAR mode ignores the colour given and wipes the overlay to transparent. postInvalidate
		 * may be called from threads other than the UI thread.
		 */
		public void clear() {
			clearBounds();
			bitmapCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			path.reset();
			postInvalidate();
		}

	}

	/**
	 * This and the following gesture callbacks ignore their events.
	 */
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
	 * Toggles the bar and the three tool buttons with a 500 ms fade. A tap during a running fade
	 * is ignored, because header keeps its animation until an onAnimationEnd sets it back to null.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (header.getAnimation() != null) {
			return false;
		}
		if (header.getVisibility() == View.GONE) {
			final AlphaAnimation showAnimation = new AlphaAnimation(0f, 1f);
			showAnimation.setDuration(500);
			showAnimation.setFillEnabled(true);
			// Fill-after holds the final alpha until the end listener removes the animations.
			showAnimation.setFillAfter(true);
			showAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					header.setVisibility(View.VISIBLE);
					eraser.setVisibility(View.VISIBLE);
					pen.setVisibility(View.VISIBLE);
					spray.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					header.setAnimation(null);
					eraser.setAnimation(null);
					pen.setAnimation(null);
					spray.setAnimation(null);
				}
			});
			eraser.startAnimation(showAnimation);
			header.startAnimation(showAnimation);
			pen.startAnimation(showAnimation);
			spray.startAnimation(showAnimation);
		}
		// The views become GONE only when the fade ends, so they stay visible while fading out.
		if (header.getVisibility() == View.VISIBLE) {
			final AlphaAnimation hideAnimation = new AlphaAnimation(1f, 0f);
			hideAnimation.setDuration(500);
			hideAnimation.setFillEnabled(true);
			hideAnimation.setFillAfter(true);
			hideAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					header.setVisibility(View.GONE);
					header.setAnimation(null);
					eraser.setVisibility(View.GONE);
					eraser.setAnimation(null);
					spray.setVisibility(View.GONE);
					spray.setAnimation(null);
					pen.setVisibility(View.GONE);
					pen.setAnimation(null);
				}
			});
			header.startAnimation(hideAnimation);
			eraser.startAnimation(hideAnimation);
			spray.startAnimation(hideAnimation);
			pen.startAnimation(hideAnimation);
		}
		return false;
	}

	/**
	 * Returns the screenshot as stored by setScreenshotBitmap, or null before that call.
	 */
	public Bitmap getScreenshotBitmap() {
		return screenshot;
	}

}
