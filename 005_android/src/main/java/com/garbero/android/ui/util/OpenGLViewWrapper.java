package com.garbero.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.garbero.android.instrumentations.GLSurfaceViewWrapper;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A View that stands in for a GLSurfaceView when drawn to a canvas. It reads the GL pixels through
 * glWrapper, or draws a placeholder if that fails.
 */
public class OpenGLViewWrapper extends View  {
	private static final String TAG = OpenGLViewWrapper.class.getSimpleName();
	
	GLSurfaceViewWrapper glWrapper;
	private Paint borderPaint;
	private Paint watermarkPaint;

	private GLSurfaceView glView;
	
	public OpenGLViewWrapper(Context context) {
		super(context);

		// Cache parameters for drawing
		borderPaint = new Paint();
		borderPaint.setARGB(128, 0, 0, 0);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);

		watermarkPaint = new Paint();
		watermarkPaint.setTextAlign(Paint.Align.CENTER);
		watermarkPaint.setLinearText(true);
		watermarkPaint.setARGB(128, 64, 64, 64);
		watermarkPaint.setTypeface(Typeface.MONOSPACE);
		watermarkPaint.setTextSize(24);
	}

	/**
	 * setGlView must be called first; a null glView fails on its first use. Every draw leaves the
	 * GL view GONE, and nothing here makes it visible again.
	 */
	@Override
	public void draw(Canvas canvas) {
		drawGLView(glView, canvas);
		glView.setVisibility(GONE);
	}

	public GLSurfaceView getGlView() {
		return glView;
	}
	
	public void setGlView(GLSurfaceView view){
		glView = view;
	}

	public void setWrapper(GLSurfaceViewWrapper glSurfaceViewWrapper) {
		glWrapper = glSurfaceViewWrapper;
	}

	private void drawGLView(GLSurfaceView glView, Canvas canvas) {
		int[] location = new int[2];
		glView.getLocationOnScreen(location);

		LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
		boolean glCaptured = overlayGLSurfaceContent(glView, canvas);

		if (!glCaptured) {
			// Couldn't overlay OpenGL content
			// Draw placeholder instead
			overlayGLWatermark(canvas);
		}
	}

	private void overlayGLWatermark(Canvas canvas) {
		LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");

		// Example: for a 200x100 view the border spans (4,4) to (196,96), and the text baseline
		// sits at (100,50), so the text appears slightly above centre.
		Rect textRect = new Rect(0, 0, getWidth(), getHeight());
		textRect.inset(4, 4);
		canvas.drawRect(textRect, borderPaint);
		canvas.drawText("OpenGL",
				textRect.left + textRect.width() / 2,
				textRect.top + textRect.height() / 2,
				watermarkPaint);
	}

	/**
	 * Force {@link GLSurfaceView} to re-render and attempt to draw its
	 * most recent pixels in the provided {@link Canvas}.
	 * 
	 * @param glView GLSurfaceView whose content to overlay in provided {@link Canvas}.
	 * @param canvas Canvas that the GLSurfaceView content will be drawn onto.
	 * @return True if the action was successful, false otherwise
	 */
	private boolean overlayGLSurfaceContent(GLSurfaceView glView, Canvas canvas) {
		if (glView == null) {
			throw new IllegalArgumentException("GLSurfaceView must not be null");
		}

		if (canvas == null) {
			throw new IllegalArgumentException("Canvas must not be null");
		}

		// The field is copied into a local, so the GL-thread task uses the value read here even if
		// setWrapper runs in between.
		GLSurfaceViewWrapper wrapper = glWrapper;
		if (wrapper == null) {
			LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
			return false;
		}

		LibLog.v(TAG, "Waiting for GL rendering pass...");
		
		// Pause and resume the view to make it render again
		glView.onPause();
		glView.onResume();

		// We will use this to wait for the renderer thread to finish
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean screenshotTaken = new AtomicBoolean();
		
		// Read the pixels on the GL thread
		glView.queueEvent(new Runnable() {
			public void run() {
				LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
				
				// Save the pixels and draw them to the canvas.
				Bitmap buff = wrapper.savePixels();

				if (buff != null) {
					LibLog.v(TAG, "OpenGL pixels read successfully");
					canvas.drawBitmap(buff, 
							new Rect(0, 0, buff.getWidth(), buff.getHeight()), 
							new Rect(0, 0, buff.getWidth(), buff.getHeight()), 
							null);
					screenshotTaken.set(true);
				} else {
					LibLog.i(TAG, "Could not read OpenGL pixels");
					screenshotTaken.set(false);
				}

				// We are done, so tell the waiting thread to continue
				latch.countDown();
			}
		});

		// Wait for renderer thread to finish updating the bitmap
		Common.waitOnLatch(latch);

		// Safe to read after the latch: countDown happens-before the await returns, and the flag
		// defaults to false.
		return screenshotTaken.get();
	}
}
