/*
 * Builds the overlay screen from the garbero_overlay layout and serves as the controller that its
 * OverlayView reads: it holds the screenshot, the current drawing tool and the gesture detector
 * that receives every touch. Set a screenshot with setScreenshotBitmap before calling
 * setOverlayBitmap, because a fresh overlay layer takes the screenshot's size. Callers then read
 * the drawn layer and the touched area through getOverlayBitmap and getOverlayBounds.
 */
package com.garbero.android.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.garbero.android.R;

public class OverlayLayout implements GestureDetector.OnGestureListener {

	private OverlayView overlayView;
	private ImageButton eraser;
	private ViewGroup content;
	/**
	 * OverlayView.onTouchEvent passes it every MotionEvent, and of this listener's methods only
	 * onSingleTapUp acts.
	 */
	GestureDetector gestureDetector;
	ViewGroup header;
	private ImageButton pen;
	private ImageButton spray;

	/**
	 * Bottom layer painted by OverlayView.draw; its size also sizes a blank overlay layer.
	 */
	Bitmap screenshot;

	public OverlayLayout(Context context) {
		gestureDetector = new GestureDetector(this);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content = (ViewGroup) inflater.inflate(R.layout.garbero_overlay, null);

		overlayView = (OverlayView) content.findViewById(R.id.overlay);
		// The view reads screenshot, currentTool and gestureDetector through this reference, so it
		// must be set before any draw or touch.
		overlayView.setOverlayLayout(this);

		header = (ViewGroup) content.findViewById(R.id.header);

		eraser = (ImageButton) content.findViewById(R.id.eraser);
		eraser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clear();
			}
		});

		pen = (ImageButton) content.findViewById(R.id.pencil);
		// Pen and spray stay mutually exclusive. The selected state drives the buttons' look, and
		// currentTool drives OverlayView's touch handling.
		pen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pen.setSelected(true);
				spray.setSelected(false);
				currentTool = DrawingTool.PEN;
			}
		});
		pen.setSelected(true);
		currentTool = DrawingTool.PEN;

		spray = (ImageButton) content.findViewById(R.id.spray);
		spray.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pen.setSelected(false);
				spray.setSelected(true);
				currentTool = DrawingTool.SPRAY;
			}
		});
	}

	public void setScreenshotBitmap(Bitmap screenshot) {
		this.screenshot = screenshot;
		// Redraw, because the screenshot is the bottom layer the view paints.
		overlayView.invalidate();
	}

	public View getContentView() {
		return content;
	}

	public Bitmap getOverlayBitmap() {
		// Holds the committed pen strokes and spray, but not a stroke that is still in progress.
		return overlayView.bitmap;
	}

	public void setOverlayBitmap(Bitmap bitmap) {
		// The view copies a non-null bitmap into a mutable one, so later drawing leaves the
		// caller's bitmap untouched.
		overlayView.setOverlayBitmap(bitmap);

		if (bitmap == null)
			overlayView.init(screenshot.getWidth(), screenshot.getHeight());

		overlayView.invalidate();
	}

	public Rect getTouchBounds() {
		return this.overlayView.touchBounds;
	}

	public String getOverlayBounds() {
		// A left edge still at Integer.MAX_VALUE means no touch has arrived since the bounds were
		// last cleared.
		if (overlayView.touchBounds.left == Integer.MAX_VALUE)
			return null;
		else {
			// The format is left_top_width_height in view pixels: bounds 10,20 to 110,70 give
			// "10_20_100_50".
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

	enum DrawingTool {
		PEN, SPRAY
	}

	/**
	 * OverlayView.onTouchEvent reads this on every touch to choose between pen and spray.
	 */
	DrawingTool currentTool = DrawingTool.PEN;

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// A fade still running leaves an animation on the header, so taps are ignored until
		// onAnimationEnd clears it.
		if (header.getAnimation() != null)
			return false;
		if (header.getVisibility() == View.GONE) {
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
			fadeInAnimation.setDuration(500);
			fadeInAnimation.setFillEnabled(true);
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// The views are made visible as the fade-in starts, so the fade has something
					// to show.
					header.setVisibility(View.VISIBLE);
					eraser.setVisibility(View.VISIBLE);
					pen.setVisibility(View.VISIBLE);
					spray.setVisibility(View.VISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					header.setAnimation(null);
					eraser.setAnimation(null);
					pen.setAnimation(null);
					spray.setAnimation(null);
				}
			});
			eraser.startAnimation(fadeInAnimation);
			header.startAnimation(fadeInAnimation);
			pen.startAnimation(fadeInAnimation);
			spray.startAnimation(fadeInAnimation);
		}
		if (header.getVisibility() == View.VISIBLE) {
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
			fadeOutAnimation.setDuration(500);
			fadeOutAnimation.setFillEnabled(true);
			fadeOutAnimation.setFillAfter(true);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// The views go GONE only after the fade-out finishes, so they stay visible
					// while fading.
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
			header.startAnimation(fadeOutAnimation);
			eraser.startAnimation(fadeOutAnimation);
			spray.startAnimation(fadeOutAnimation);
			pen.startAnimation(fadeOutAnimation);
		}

		// The tap is never consumed, and OverlayView ignores the return value anyway.
		return false;
	}

	public Bitmap getScreenshotBitmap() {
		return screenshot;
	}

}
