package com.garbero.android.instrumentations;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.garbero.android.Garbero;
import com.garbero.android.logic.ScreenShotCallback;
import com.garbero.android.ui.util.GarberoView;
import com.garbero.android.ui.util.CustomViewWrapper;
import com.garbero.android.ui.util.OpenGLViewWrapper;
import com.garbero.android.util.Common;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.System;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class implementing mechanism for screenshot capturing.
 */
public class ScreenshotHelper {
	private static final String TAG = ScreenshotHelper.class.getSimpleName();
	public static final Object SCREENSHOT_TAG = "screenshot";
	public static final Object OVERLAY_TAG = "overlay";
	public static final Object NEXT_TAG = "next";
	private boolean screenshotCacheEnabled = false;
	private Bitmap screenshotCache = null;
	private Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
	private Map<GLSurfaceView, GLSurfaceViewWrapper> customWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
	private Map<GLSurfaceView, GLSurfaceViewWrapper> openGLWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
	private Map<GLSurfaceView, Integer> glViewVisibilities = new HashMap<GLSurfaceView, Integer>();
	private Paint borderPaint;
	private Paint watermarkPaint;
	private WindowManager windowManager;
	private PackageManager packageManager;
	private String appPackageName;
	protected boolean appHasActivities;
	protected boolean appHasServices;

	private boolean allocateScreenshotCache() {
		LibLog.v(TAG, "Preparing cache for screenshots");
		try {
			Display d = windowManager.getDefaultDisplay();
			screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(),
					Bitmap.Config.RGB_565);
			LibLog.d(TAG, "Prepared cache for screenshots (width="
					+ d.getWidth() + " height=" + d.getHeight() + ")");
			return true;
		} catch (OutOfMemoryError e) {
			LibLog.w(TAG, "Failed to allocate screenshot cache -- out of memory");
			return false;
		}
	}

	public ScreenshotHelper() {
		borderPaint = new Paint();
		// Alpha 128 of 255 gives a roughly half-transparent outline over the captured content.
		borderPaint.setARGB(128, 0, 0, 0);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1.0f);

		watermarkPaint = new Paint();
		watermarkPaint.setTextAlign(Paint.Align.CENTER);
		watermarkPaint.setLinearText(true);
		watermarkPaint.setARGB(128, 64, 64, 64);
		watermarkPaint.setTypeface(Typeface.MONOSPACE);
		watermarkPaint.setTextSize(24.0f);

		// A current activity is required here. packageManager and appPackageName must be set
		// before parseApplicationManifest runs.
		windowManager = (WindowManager) Garbero.getInstrumentation().getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
		packageManager = Garbero.getInstrumentation().getCurrentActivity().getPackageManager();
		appPackageName = Garbero.getInstrumentation().getCurrentActivity().getApplicationContext().getPackageName();

		prepareGLWrappers();

		parseApplicationManifest();
	}

	private void parseApplicationManifest() {
		LibLog.v(TAG, "Analyzing application's manifest...");
		try {
			// Without these flags the activities and services arrays are not populated. On
			// NameNotFoundException both flags stay false.
			PackageInfo pi = packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES|PackageManager.GET_SERVICES);
			appHasActivities = pi.activities != null && pi.activities.length > 0;
			appHasServices = pi.services != null && pi.services.length > 0;

			if (!appHasActivities && !appHasServices) {
				LibLog.w(TAG, "Application has neither activities nor services");
			} else {
				String activitiesLogPart = appHasActivities ? " activities" : "";
				String servicesLogPart = appHasServices ? " services" : "";
				LibLog.d(TAG, "Application has" + activitiesLogPart + servicesLogPart);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LibLog.e(TAG, "Could not find package info for application");
		}
	}

	/**
	 * Enable/disable cache of screen image to speed up screenshot capturing. On
	 * disable, cached image is discarded.
	 * 
	 * @param enabled
	 *            If true, use screenshot cache to speed up screenshot capturing
	 */
	public void setScreenshotCacheEnabled(boolean enabled) {
		if (enabled != screenshotCacheEnabled) {
			if (enabled) {
				// If allocation fails, enabled is forced to false, so both the flag and the GL
				// wrappers end up disabled.
				if (!allocateScreenshotCache()) {
					enabled = false;
				}
			} else {
				// Any bitmap previously returned by captureScreenBitmap is this same object and
				// becomes unusable after recycle.
				screenshotCache.recycle();
				screenshotCache = null;
			}

			for (GLSurfaceViewWrapper glWrapper : glWrappers.values()) {
				glWrapper.setScreenshotCacheEnabled(enabled);
			}
		}

		screenshotCacheEnabled = enabled;
	}

	/**
	 * Checks if cache of screen image to speed up screen shot capturing is enabled.
	 * 
	 * @return true if the screenshot cache is enabled
	 */
	public boolean isScreenshotCacheEnabled() {
		return screenshotCacheEnabled;
	}

	/**
	 * Find all GLSurfaceViews in current activity and install helpers that
	 * allow reading current rendered OpenGL texture
	 */
	private void prepareGLWrappers() {
		glWrappers.clear();

		List<View> glSurfaceViews = System.findViewsByClass(getScreenView(), GLSurfaceView.class);
		for (View v : glSurfaceViews) {
			final GLSurfaceView glSurfaceView = (GLSurfaceView) v;
			prepareGLSurfaceViewWrapper(glSurfaceView);
		}
	}

	private void prepareCustomWrappers() {
		customWrappers.clear();

		List<View> customViews = System.findViewsByClass(getScreenView(), GarberoView.class);
		for (View v : customViews) {
			final GarberoView garberoView = (GarberoView) v;
			prepareGarberoViewWrapper(garberoView);
		}
	}

	private void prepareGarberoViewWrapper(GarberoView garberoView) {
		final View view = (View) garberoView;
		final CustomViewWrapper viewWrapper = new CustomViewWrapper(view.getContext());
		viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View childView = viewGroup.getChildAt(i);
			// The view is detached and the wrapper takes its exact index, keeping sibling order
			// for layout and drawing. If no child matches, the hierarchy is left unchanged. The
			// parent must be a ViewGroup.
			if (childView.equals(view)) {
				viewGroup.removeView(view);
				viewWrapper.setView(garberoView);
				viewGroup.addView(viewWrapper, i);
				break;
			}
		}

	}

	private void prepareOpenGLViewWrappers() {
		openGLWrappers.clear();

		List<View> customViews = System.findViewsByClass(getScreenView(), GLSurfaceView.class);
		for (View v : customViews) {
			final GLSurfaceView glSurfaceView = (GLSurfaceView) v;
			prepareOpenGLViewWrapper(glSurfaceView);
		}
	}

	private void prepareOpenGLViewWrapper(GLSurfaceView glSurfaceView) {
		final View view = glSurfaceView;
		final OpenGLViewWrapper viewWrapper = new OpenGLViewWrapper(view.getContext());
		viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View childView = viewGroup.getChildAt(i);
			// The wrapper is inserted at the GL view's index without removing the GL view, which
			// shifts the GL view to i + 1. glWrappers.get may return null if the layout pass has
			// not run yet.
			if (childView.equals(view)) {
				glViewVisibilities.put(glSurfaceView, glSurfaceView.getVisibility());
				viewWrapper.setGlView(glSurfaceView);
				viewWrapper.setWrapper(glWrappers.get(glSurfaceView));
				viewGroup.addView(viewWrapper, i);
				break;
			}
		}

	}

	/**
	 * Install OpenGL helper(s) to a GLSurfaceView
	 * 
	 * @param glSurfaceView
	 *            The GLSurfaceView to attach helpers to
	 */
	private void prepareGLSurfaceViewWrapper(final GLSurfaceView glSurfaceView) {
		// We need to wait until GLSurfaceView is properly laid out
		final ViewTreeObserver vto = glSurfaceView.getViewTreeObserver();
		// The wrapper is created lazily because the GLSurfaceView must be laid out first. The
		// listener removes itself, so each view gets exactly one wrapper per prepareGLWrappers
		// call.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + glSurfaceView.getId() + ")");
				final GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
				glSurfaceView.setGLWrapper(wrapper);
				glWrappers.put(glSurfaceView, wrapper);

				glSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		// This forces a layout pass when none is pending, so the listener above is guaranteed to
		// fire.
		if (!glSurfaceView.isLayoutRequested()) {
			glSurfaceView.requestLayout();
		}

		LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
	}

	public void removeGLWrappers() {
		for (GLSurfaceView gls : glWrappers.keySet()) {
			gls.setGLWrapper(null);
		}
		glWrappers.clear();
	}

	public interface OnActivityChangedListener {
		void onActivityChanged(Activity current, Activity previous);
	}

	private List<WeakReference<OnActivityChangedListener>> activityChangedListeners = new ArrayList<WeakReference<OnActivityChangedListener>>();

	public void addOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}

		// Only a weak reference is held, so callers must keep their own strong reference or the
		// listener is silently dropped.
		activityChangedListeners.add(new WeakReference<OnActivityChangedListener>(acl));
	}

	public boolean removeOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}

		return Common.removeFromReferencesList(activityChangedListeners, acl);
	}

	void dispatchOnActivityChanged(Activity current, Activity previous) {
		Iterator<WeakReference<OnActivityChangedListener>> it = activityChangedListeners.iterator();
		while (it.hasNext()) {
			OnActivityChangedListener acl = it.next().get();
			if (acl != null) {
				acl.onActivityChanged(current, previous);
			} else {
				// Listener was garbage collected; remove it from the list
				it.remove();
			}
		}
	}

	/**
	 * @return View object of the screen
	 */
	private View getScreenView() {
		Activity currActivity = Garbero.getInstrumentation().getCurrentActivity();
		if (currActivity == null) {
			LibLog.d(TAG, "No activity found when trying to obtain current screen view");
			return null;
		}
		View view = currActivity.getWindow().getDecorView();
		if (view == null) {
			LibLog.i(TAG, "Current activity has no content view");
			return null;
		}

		view = view.getRootView();

		return view;
	}

	/**
	 * @param bmp
	 *            Bitmap image to save (must not be null)
	 * @param filename
	 *            Name of the file to save to
	 * @return The saved file, or {@code null} on error
	 */
	private File saveBitmap(Bitmap bmp, String filename) {
		if (bmp == null) {
			throw new IllegalArgumentException("Bitmap must not be null");
		}
		if (filename == null || filename.length() == 0) {
			throw new IllegalArgumentException("Filename must not be null or empty");
		}

		// openFileOutput writes into getFilesDir, so this File points at the same location. The
		// filename must not contain path separators.
		File file = new File(Garbero.getInstrumentation().getCurrentActivity().getApplicationContext().getFilesDir(), filename);
		FileOutputStream fos = null;
		try {
			fos = Garbero.getInstrumentation().getCurrentActivity().getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect. I/O failures are swallowed
			// and reported as a null return.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return file;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return null;
	}

	public static final String SCREENSHOT_FILENAME_PREFIX = "garbero_screen_";
	public static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

	/**
	 * Save screenshot of the current screen to a file under a random name and
	 * pass its path to the callback.
	 * 
	 * @param screenShotCallback
	 *            Callback notified with the path of the stored screenshot
	 * @return Always {@code null}
	 */
	public String takeScreenshot(ScreenShotCallback screenShotCallback) {
		Bitmap screen = captureScreenBitmap();
		if (screen == null) {
			return null;
		}

		final String screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
		final File screenFile = saveBitmap(screen, screenFilename);
		if (screenFile == null) {
			return null;
		}

		// notify callback with the callback object (and through it, to the
		// caller)
		screenShotCallback.screenShotTaken(screenFile.getAbsolutePath());

		// The path is delivered only through the callback; the return value is always null.
		return null;
	}

	public Bitmap captureScreenBitmap() {

		// Wrappers are inserted before drawing and removed right after, so they exist in the
		// hierarchy only for the duration of view.draw.
		prepareCustomWrappers();
		prepareOpenGLViewWrappers();


		ViewGroup view = (ViewGroup) getScreenView();
		if (view == null) {
			LibLog.w(TAG, "Could not take screenshot -- unable to get root view of the screen");
			return null;
		}


		Bitmap screen;

		Display d = windowManager.getDefaultDisplay();
		// The buffer is allocated here whenever it is missing or its size differs from the display
		// (for example after rotation), even while screenshotCacheEnabled is false. RGB_565 drops
		// alpha and uses 2 bytes per pixel, so 720x1280 takes about 1.8 MB.
		if ((screenshotCache == null)
				|| (screenshotCache.getWidth() != d.getWidth())
				|| (screenshotCache.getHeight() != d.getHeight())) {
			// No cache yet or screen dimensions changed; reallocate screenshot buffer
			LibLog.v(TAG, "Reallocating screenshot cache due to orientation change");
			if (screenshotCache != null) {
				screenshotCache.recycle();
			}
			screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.RGB_565);
		}
		LibLog.v(TAG, "Drawing screen view...");
			// The returned bitmap is the shared screenshotCache itself, not a copy, so the next
			// capture overwrites it and disabling the cache recycles it. Callers that keep the
			// image must copy or save it first.
			screen = screenshotCache;
			Canvas canvas = new Canvas(screen);
			view.draw(canvas);
			LibLog.d(TAG, "Screen view drawn");

		removeOpenGLWrappers();
		removeCustomWrappers();

		return screen;
	}

	private void removeCustomWrappers() {
		customWrappers.clear();

		List<View> customViews = System.findViewsByClass(getScreenView(), CustomViewWrapper.class);
		for (View v : customViews) {
			final CustomViewWrapper customViewWrapper = (CustomViewWrapper) v;
			removeGarberoViewWrapper(customViewWrapper);
		}
	}

	private void removeGarberoViewWrapper(final CustomViewWrapper viewWrapper) {
		final View view = viewWrapper;
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View childView = viewGroup.getChildAt(i);
			if (childView.equals(view)) {
				viewGroup.removeView(view);
				// This puts the wrapped view back at the wrapper's index, undoing
				// prepareGarberoViewWrapper.
				viewGroup.addView((View) viewWrapper.getView(), i);
				break;
			}
		}

	}

	private void removeOpenGLWrappers() {
		openGLWrappers.clear();

		List<View> customViews = System.findViewsByClass(getScreenView(), OpenGLViewWrapper.class);
		for (View v : customViews) {
			final OpenGLViewWrapper openGLViewWrapper = (OpenGLViewWrapper) v;
			removeOpenGLViewWrapper(openGLViewWrapper);
		}
	}

	private void removeOpenGLViewWrapper(final OpenGLViewWrapper viewWrapper) {
		final View view = viewWrapper;
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View childView = viewGroup.getChildAt(i);
			if (childView.equals(view)) {
				viewGroup.removeView(view);
				// The GL view gets back the visibility it had before the capture.
				final Integer previousVisibility = glViewVisibilities.remove(viewWrapper.getGlView());
				viewWrapper.getGlView().setVisibility(previousVisibility != null ? previousVisibility : View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Overlay OpenGL screen contents on canvas given as argument. Depending on
	 * whether the content can be read there might actually be overlayed image
	 * or just a "OpenGL" sign in its place.
	 * 
	 * @param rootView
	 *            View object of which contents are to be captured
	 * @param canvas
	 *            Canvas to draw the OpenGL content on
	 */
	private void drawGLViews(View rootView, Canvas canvas) {
		if (rootView == null) {
			throw new IllegalArgumentException("Root view must not be null");
		}
		if (canvas == null) {
			throw new IllegalArgumentException("Canvas must not be null");
		}

		List<View> glSurfaceViews = System.findViewsByClass(rootView, GLSurfaceView.class);
		LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");
		for (View v : glSurfaceViews) {
			// Filter out invisible GLViews
			if (v.getVisibility() != View.VISIBLE) {
				continue;
			}

			final GLSurfaceView glView = (GLSurfaceView) v;
			drawGLView(glView, canvas);
		}
	}

	private void drawGLView(GLSurfaceView glView, Canvas canvas) {
		// Caution: this must be taken relative to screen coordinates, not view
		// coordinates
		int[] pos = new int[2];
		glView.getLocationOnScreen(pos);
		final int left = pos[0];
		final int top = pos[1];
		final Rect glViewRect = new Rect(left, top, left + glView.getWidth(), top + glView.getHeight());

		LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
		final boolean glCaptured = overlayGLSurfaceContent(glView, glViewRect, canvas);
		if (!glCaptured) {
			overlayGLWatermark(canvas, glViewRect);
		}
	}

	private void overlayGLWatermark(Canvas canvas, Rect glViewRect) {
		LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");

		Rect textRect = new Rect(glViewRect);
		// Example: a view rect (0,0,200,100) insets to (4,4,196,96), and the text is anchored at
		// x=100, y=50. The y value is the baseline, so the text sits slightly above center.
		textRect.inset(4, 4);
		canvas.drawRect(textRect, borderPaint);
		canvas.drawText("OpenGL", textRect.left + textRect.width() / 2,
				textRect.top + textRect.height() / 2, watermarkPaint);
	}

	/**
	 * Overlay OpenGL screen contents on canvas given as argument.
	 * 
	 * @param glView
	 *            GLSurfaceView to get contents from
	 * @param glViewRect
	 *            Coordinates of the image of OpenGL content on canvas
	 * @param canvas
	 *            Canvas to overlay view contents on
	 * @return true if OpenGL content was successfully captured and overlaid;
	 *         false otherwise
	 */
	private boolean overlayGLSurfaceContent(final GLSurfaceView glView,
			final Rect glViewRect, final Canvas canvas) {
		if (glView == null) {
			throw new IllegalArgumentException("GLSurfaceView must not be null");
		}
		if (glViewRect == null) {
			throw new IllegalArgumentException("Rect must not be null");
		}
		if (canvas == null) {
			throw new IllegalArgumentException("Canvas must not be null");
		}

		// The wrapper is only registered after the view's first layout pass. Until then this
		// returns false and the placeholder is drawn instead.
		final GLSurfaceViewWrapper wrapper = glWrappers.get(glView);
		if (wrapper == null) {
			LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
			return false;
		}

		LibLog.v(TAG, "Waiting for GL rendering pass...");
		// force the render to draw one frame
		final int previousRenderMode = glView.getRenderMode();
		// WHEN_DIRTY plus requestRender forces exactly one fresh frame. The previous mode is
		// captured first so the GL thread can restore it once the frame is read.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glView.requestRender();
		// wait for the render thread to finish the frame.
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean screenshotTaken = new AtomicBoolean();
		// The event runs on the GL thread, so the canvas is drawn from that thread while the
		// calling thread waits on the latch. The AtomicBoolean carries the result back across
		// threads, and it stays false unless the event sets it.
		glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				// we're on the GL thread now (we've waited for the frame to
				// be drawn)
				LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
				glView.setRenderMode(previousRenderMode);
				final Bitmap pixels = wrapper.savePixels();
				if (pixels != null) {
					LibLog.v(TAG, "OpenGL pixels read successfully");
					// The whole GL bitmap is scaled into glViewRect, so a size mismatch between
					// the read pixels and the view stretches rather than crops.
					canvas.drawBitmap(
							pixels,
							new Rect(0, 0, pixels.getWidth(), pixels.getHeight()),
							glViewRect, null);
					screenshotTaken.set(true);
				} else {
					LibLog.i(TAG, "Could not read OpenGL pixels");
					screenshotTaken.set(false);
				}
				latch.countDown();
			}
		});
		Common.waitOnLatch(latch);
		return screenshotTaken.get();
	}

}
