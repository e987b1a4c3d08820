package com.garbero.android.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A View that stands in for a {@link GarberoView} while the screen is drawn to a canvas. The
 * wrapped view is taken out of its parent and the wrapper, laid out at the same place, draws it.
 */
public class CustomViewWrapper extends View {

	private GarberoView view;

	public CustomViewWrapper(Context context) {
		super(context);
	}

	/**
	 * setView must be called first; a null view fails on the first draw. The parent has already
	 * moved the canvas to the wrapper's position, which is the wrapped view's, so the view draws
	 * at the origin, shifted only by its own scroll.
	 */
	@Override
	public void draw(Canvas canvas) {
		View v = (View) view;
		int saveCount = canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		canvas.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	public GarberoView getView() {
		return view;
	}

	public void setView(GarberoView view) {
		this.view = view;
	}
}
