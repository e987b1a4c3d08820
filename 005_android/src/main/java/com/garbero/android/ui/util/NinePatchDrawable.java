package com.garbero.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A nine-patch drawn from a raw ".9.png" image that still has its 1-pixel frame (the library's
 * images are not compiled by aapt). Black pixels in the top row and left column mark the parts
 * that stretch, those in the bottom row and right column the content area that gives the padding.
 * The unmarked parts keep their size; the marked ones share the rest of the bounds.
 */
public class NinePatchDrawable extends Drawable {

	/** The image without its frame. */
	private final Bitmap bitmap;

	/** Segment edges across and down the image; segment i stretches when stretchX/Y[i] is set. */
	private final int[] edgesX, edgesY;
	private final boolean[] stretchX, stretchY;

	private final Rect padding;

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public NinePatchDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			throw new IllegalArgumentException("Bitmap must not be null");
		}
		int w = bitmap.getWidth() - 2;
		int h = bitmap.getHeight() - 2;
		if (w < 1 || h < 1) {
			throw new IllegalArgumentException("Bitmap is too small for a nine-patch");
		}
		boolean[] top = marks(bitmap, 1, 0, 1, 0, w);
		boolean[] left = marks(bitmap, 0, 1, 0, 1, h);
		boolean[] bottom = marks(bitmap, 1, h + 1, 1, 0, w);
		boolean[] right = marks(bitmap, w + 1, 1, 0, 1, h);

		this.bitmap = Bitmap.createBitmap(bitmap, 1, 1, w, h);

		edgesX = edges(top);
		stretchX = stretches(top, edgesX);
		edgesY = edges(left);
		stretchY = stretches(left, edgesY);

		// Without content marks the padding follows the stretched part, as aapt does.
		int[] contentX = span(bottom);
		if (contentX == null) {
			contentX = span(top);
		}
		int[] contentY = span(right);
		if (contentY == null) {
			contentY = span(left);
		}
		padding = new Rect(0, 0, 0, 0);
		if (contentX != null) {
			padding.left = contentX[0];
			padding.right = w - contentX[1];
		}
		if (contentY != null) {
			padding.top = contentY[0];
			padding.bottom = h - contentY[1];
		}
	}

	/**
	 * Reads count frame pixels from (x, y) on in steps of (dx, dy); true where a pixel is black.
	 */
	private static boolean[] marks(Bitmap b, int x, int y, int dx, int dy, int count) {
		boolean[] res = new boolean[count];
		for (int i = 0; i < count; i++) {
			res[i] = b.getPixel(x + i * dx, y + i * dy) == Color.BLACK;
		}
		return res;
	}

	/**
	 * Cuts 0..length into runs of equal marks. With no mark at all the whole line stretches.
	 */
	private static int[] edges(boolean[] marks) {
		int n = 1;
		for (int i = 1; i < marks.length; i++) {
			if (marks[i] != marks[i - 1]) {
				n++;
			}
		}
		int[] res = new int[n + 1];
		n = 1;
		for (int i = 1; i < marks.length; i++) {
			if (marks[i] != marks[i - 1]) {
				res[n++] = i;
			}
		}
		res[n] = marks.length;
		return res;
	}

	private static boolean[] stretches(boolean[] marks, int[] edges) {
		boolean none = span(marks) == null;
		boolean[] res = new boolean[edges.length - 1];
		for (int i = 0; i < res.length; i++) {
			res[i] = none || marks[edges[i]];
		}
		return res;
	}

	/**
	 * First marked pixel and one past the last, or null when nothing is marked.
	 */
	private static int[] span(boolean[] marks) {
		int first = -1, last = -1;
		for (int i = 0; i < marks.length; i++) {
			if (marks[i]) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		return first < 0 ? null : new int[] { first, last + 1 };
	}

	/**
	 * Places the segment edges into a length of the bounds. Fixed segments keep their size (they
	 * shrink evenly when the length is smaller than all of them); stretched ones share the rest
	 * in proportion to their size in the image.
	 */
	private static int[] scale(int[] edges, boolean[] stretch, int length) {
		int fixed = 0;
		for (int i = 0; i < stretch.length; i++) {
			if (!stretch[i]) {
				fixed += edges[i + 1] - edges[i];
			}
		}
		int stretchable = edges[edges.length - 1] - fixed;
		int extra = Math.max(0, length - fixed);
		float fixedScale = (fixed > length) ? (float) length / fixed : 1f;

		int[] res = new int[edges.length];
		int fixedSum = 0, stretchSum = 0;
		for (int i = 0; i < stretch.length; i++) {
			if (stretch[i]) {
				stretchSum += edges[i + 1] - edges[i];
			} else {
				fixedSum += edges[i + 1] - edges[i];
			}
			res[i + 1] = Math.round(fixedSum * fixedScale)
					+ (stretchable > 0 ? (int) ((long) extra * stretchSum / stretchable) : 0);
		}
		return res;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int[] toX = scale(edgesX, stretchX, bounds.width());
		int[] toY = scale(edgesY, stretchY, bounds.height());
		Rect src = new Rect();
		Rect dst = new Rect();
		for (int j = 0; j < toY.length - 1; j++) {
			for (int i = 0; i < toX.length - 1; i++) {
				if (toX[i] == toX[i + 1] || toY[j] == toY[j + 1]) {
					continue;
				}
				src.set(edgesX[i], edgesY[j], edgesX[i + 1], edgesY[j + 1]);
				dst.set(bounds.left + toX[i], bounds.top + toY[j], bounds.left + toX[i + 1],
						bounds.top + toY[j + 1]);
				canvas.drawBitmap(bitmap, src, dst, paint);
			}
		}
	}

	@Override
	public boolean getPadding(Rect padding) {
		padding.set(this.padding);
		return true;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return (bitmap.hasAlpha() || paint.getAlpha() < 255) ? PixelFormat.TRANSLUCENT
				: PixelFormat.OPAQUE;
	}
}
