/*
 * Captures the current activity's screen into a PNG in the target app's private files directory
 * and hands its path to a callback. On resume it finds the GLSurfaceViews and, after each one's
 * next layout pass, attaches a GLSurfaceViewWrapper recorded in glWrappers; on pause those are
 * detached and the map cleared. takeScreenshot swaps each GarberoView into a CustomViewWrapper and
 * puts an OpenGLViewWrapper before each GLSurfaceView, draws the root view into a display-sized
 * bitmap, saves it, then undoes both swaps. GL pixels are read by queueing work on the GL thread
 * and blocking on a latch, and a labelled placeholder box is drawn when no pixels come back.
 */
package com.garbero.android.instrumentations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.garbero.android.logic.ScreenShotCallback;
import com.garbero.android.ui.util.GarberoView;
import com.garbero.android.ui.util.CustomViewWrapper;
import com.garbero.android.ui.util.OpenGLViewWrapper;
import com.garbero.android.util.Common;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenshotInstrumentation extends  BaseInstrumentation{

	private static final String TAG = ScreenshotInstrumentation.class.getSimpleName();
	
	/**
	 * Assigned in onCreate, so display-size lookups in allocateScreenshotCache and takeScreenshot
	 * need onCreate to have run first.
	 */
	private WindowManager windowManager; 
	
	/**
	 * GL wrappers created later by the layout listener read this flag, so they match the state set
	 * through setScreenshotCacheEnabled.
	 */
	private boolean screenshotCacheEnabled = false;
	
	/**
	 * Reused between screenshots; takeScreenshot reallocates it whenever its size no longer
	 * matches the display.
	 */
	private Bitmap screenshotCache = null;
	
	/**
	 * Filled from layout listeners, so entries appear some time after prepareGLWrappers returns;
	 * cleared on pause and at the start of each resume scan.
	 */
	private Map <GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
	
	private Paint borderPaint; // for OpenGL watermarks
	
	private Paint watermarkPaint;
	private Map <GLSurfaceView, GLSurfaceViewWrapper> customWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
	private Map <GLSurfaceView, GLSurfaceViewWrapper> openGLWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
	/**
	 * Holds each GL view's visibility from when its OpenGLViewWrapper went in; the entry is taken
	 * out again when that wrapper is removed.
	 */
	private Map <GLSurfaceView, Integer> glViewVisibilities = new HashMap<GLSurfaceView, Integer>();
	
	private static final String SCREENSHOT_FILENAME_PREFIX    = "garbero_screen_";
	private static final String SCREENSHOT_FILENAME_EXTENSION = ".png";
	
	/**
	 * RGB_565 stores two bytes per pixel, so a 480x800 display needs 768,000 bytes; running out of
	 * memory is reported as false rather than thrown.
	 */
	private boolean allocateScreenshotCache(){
		LibLog.v(TAG, "Preparing cache for screenshots");
		try {
			Display d = windowManager.getDefaultDisplay();
			screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.RGB_565);
			LibLog.d(TAG, "Prepared cache for screenshots (width=" + d.getWidth() + " height=" + d.getHeight() + ")");
			return true;
		} catch (OutOfMemoryError e) {
			LibLog.w(TAG, "Failed to allocate screenshot cache -- out of memory");
			return false;
		}
	}
	
	public ScreenshotInstrumentation(){
		// Alpha 128 of 255 draws the placeholder border and text at about half opacity.
		borderPaint = new Paint();
		borderPaint.setARGB(128, 0, 0, 0);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1f);
		
	
		watermarkPaint = new Paint();
		watermarkPaint.setTextAlign(Paint.Align.CENTER);
	
		watermarkPaint.setLinearText(true);
		watermarkPaint.setARGB(128, 64, 64, 64); 
		watermarkPaint.setTypeface(Typeface.MONOSPACE);
		watermarkPaint.setTextSize(24);
	}
	
	@Override
	public void onCreate(Bundle arguments) {
		super.onCreate(arguments);
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	/**
	 * Only a real change of state does any work; if allocation fails, enable is forced to false so
	 * the wrappers and the stored flag both show the cache as off.
	 */
	public void setScreenshotCacheEnabled(boolean enable){
		if(enable != screenshotCacheEnabled){
			
			// create or destroy screenshot cache as needed
			if(enable){
				if(!allocateScreenshotCache()) enable = false;
			}else{
				screenshotCache.recycle();
				screenshotCache = null;
			}
			
			// propagate screenshot cache state to GL wrappers
			for(GLSurfaceViewWrapper w : glWrappers.values()){
				w.setScreenshotCacheEnabled(enable);
			}
			
		}
		
		// Set after the branch so a failed allocation leaves the flag false instead of the
		// requested value.
		screenshotCacheEnabled = enable;
	}
	
	public boolean isScreenshotCacheEnabled(){
		return screenshotCacheEnabled;
	}
	
	@Override
	public void callActivityOnResume(Activity activity) {
		super.callActivityOnResume(activity);
		// Until a host activity is current there is no screen to search.
		if (getScreenView() != null)
			prepareGLWrappers();
	}
	
	/**
	 * Clearing first drops wrappers keyed by views of an earlier screen; new entries arrive only
	 * once each view's layout listener fires.
	 */
	private void prepareGLWrappers(){
		glWrappers.clear();
		List <View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(getScreenView(), GLSurfaceView.class);
		
		for(View v : glSurfaceViews){
			GLSurfaceView glSurfaceView = (GLSurfaceView)v;
			prepareGLSurfaceViewWrapper(glSurfaceView);
		}
	}
	
	private void prepareCustomWrappers() {
		customWrappers.clear();
		List <View> customViews =  com.garbero.android.util.System.findViewsByClass(getScreenView(), GarberoView.class);
		for(View v: customViews){
			GarberoView garberoView = (GarberoView) v;
			prepareGarberoViewWrapper(garberoView);
		}
	}
	
	/**
	 * Replaces the view with a wrapper at the same child index, so sibling order stays the same;
	 * laying the wrapper out at the view's old bounds lets it occupy the same rectangle before any
	 * new layout pass.
	 */
	private void prepareGarberoViewWrapper(GarberoView garberoView) {
		
		View view = (View)garberoView;
		CustomViewWrapper viewWrapper = new CustomViewWrapper(view.getContext());
		viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		ViewGroup viewGroup = (ViewGroup)view.getParent();
		for (int i=0; i < viewGroup.getChildCount(); i++){
			if (viewGroup.getChildAt(i).equals(view)){
				// The view is detached before being handed to the wrapper, since Android's addView
				// throws for a child that still has a parent.
				viewGroup.removeView(view);
				viewWrapper.setView(garberoView);
				viewGroup.addView(viewWrapper,i);
				break;
			}
		}
	}

	
	private void prepareOpenGLViewWrappers() {
		openGLWrappers.clear();
		List <View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(getScreenView(), GLSurfaceView.class);
		
		for(View v : glSurfaceViews){
			GLSurfaceView glSurfaceView = (GLSurfaceView)v;
			prepareOpenGLViewWrapper(glSurfaceView);
		}
	}


	/**
	 * Unlike the custom case, the GL view stays in its parent; inserting the wrapper at the GL
	 * view's index pushes the GL view one slot later, so the wrapper comes directly before it.
	 */
	private void prepareOpenGLViewWrapper(GLSurfaceView glSurfaceView) {
		
		View view = glSurfaceView;
		OpenGLViewWrapper viewWrapper = new OpenGLViewWrapper(view.getContext());
		viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		ViewGroup viewGroup = (ViewGroup)view.getParent();
		for (int i=0; i < viewGroup.getChildCount(); i++){
			if (viewGroup.getChildAt(i).equals(view)){
				glViewVisibilities.put(glSurfaceView, glSurfaceView.getVisibility());
				viewWrapper.setGlView(glSurfaceView);
				// May pass null when the layout listener for this view has not yet put an entry in
				// glWrappers.
				viewWrapper.setWrapper(glWrappers.get(glSurfaceView));
				viewGroup.addView(viewWrapper,i);
				break;
			}
		}
	}

	
	/**
	 * Waits for a layout pass so the view has real width and height before its wrapper is built;
	 * the listener removes itself, so each registration yields one wrapper.
	 */
	private void prepareGLSurfaceViewWrapper(final GLSurfaceView glSurfaceView){
		ViewTreeObserver vto = glSurfaceView.getViewTreeObserver(); 
		//the ViewTreeObserver is alive as it is used to register the 
		//layout observer itself (so you can wait for getWidth() and 
		//getHeight() to update):
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + glSurfaceView.getId() + ")");
				GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
				// A wrapper created while the cache is on must be switched on here, because
				// setScreenshotCacheEnabled only updates wrappers already in the map.
				if(screenshotCacheEnabled) wrapper.setScreenshotCacheEnabled(true);
				glSurfaceView.setGLWrapper(wrapper);		
				glWrappers.put(glSurfaceView, wrapper);
				
				// very important: do NOT leak orphaned ViewTreeObservers in order to avoid leaking resources
				glSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
			}
		});
		// A view already laid out may see no further layout pass, and the listener would then
		// never fire; requesting one makes sure it does.
		if(!glSurfaceView.isLayoutRequested()) glSurfaceView.requestLayout(); // in case it was laid out before we started waiting on it 
		LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
	}
	
	@Override
	public void callActivityOnPause(Activity activity) {
		// Wrappers are detached before the base pause handling runs.
		removeGLWrappers();
		super.callActivityOnPause(activity);
	}
	
	private void removeGLWrappers() {
		for(GLSurfaceView gls : glWrappers.keySet()){
			gls.setGLWrapper(null);
		}
		glWrappers.clear();
	}
	
	/**
	 * Returns the root of the current activity's decor view, or null when no activity is current
	 * or it has no decor view.
	 */
	private View getScreenView() {
		Activity currActivity = currentActivity.get();
		if(currActivity == null){
			LibLog.d(TAG, "No activity found when trying to obtain current screen view");
			return null;
		}
		View view = currActivity.getWindow().getDecorView();
		if(view == null){
			LibLog.i(TAG, "Current activity has no content view");
			return null;
		}
		view = view.getRootView();
		return view;
	}
	
	/**
	 * Writes through openFileOutput in private mode and returns a File built on the same files
	 * directory and name, so the path matches the written file; I/O failures give null, while bad
	 * arguments throw.
	 */
	private File saveBitmap(Bitmap bmp, String filename){
		if(bmp == null){
			throw new IllegalArgumentException("Bitmap must not be null");
		}
		if(filename == null || filename.length() == 0){
			throw new IllegalArgumentException("Filename must not be null or empty");
		}
		File file = new File(getTargetContext().getFilesDir(), filename);
		try{
			FileOutputStream fos = getTargetContext().openFileOutput(filename, Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}catch(FileNotFoundException e){
			return null;
		}catch(IOException e){
			return null;
		}
		return file;
	}
	
	/**
	 * Wrappers go in, the screen is drawn and saved, and the wrappers come out before the save
	 * result is checked, so the view tree is restored even when saving fails; the path is
	 * delivered only through the callback.
	 */
	public String takeScreenshot( final ScreenShotCallback screenShotCallback) {
		ViewGroup v = (ViewGroup)getScreenView();
		
		if(v == null){
			LibLog.w(TAG, "Could not take screenshot -- unable to get root view of the screen");
			return null;
		}
		prepareCustomWrappers();
		prepareOpenGLViewWrappers();
		Display d = windowManager.getDefaultDisplay();
		// Also covers rotation: a 480x800 cache no longer fits an 800x480 display because the
		// widths differ, so it is recycled and replaced.
		if(screenshotCache == null || screenshotCache.getWidth() != d.getWidth() || screenshotCache.getHeight() != d.getHeight()){
			LibLog.v(TAG, "Reallocating screenshot cache due to orientation change");
			if(screenshotCache != null) screenshotCache.recycle();
			screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.RGB_565);
		}
		LibLog.v(TAG, "Drawing screen view...");
		Bitmap screen = screenshotCache;
		// Drawing goes straight into the shared cache, so the file is written before this bitmap
		// can be reused by another call.
		Canvas c = new Canvas(screen);
		v.draw(c);
		LibLog.d(TAG, "Screen view drawn");
		LibLog.v(TAG, "Proceeding to include OpenGL content...");
		String screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
		File screenFile = saveBitmap(screen, screenFilename);
		// Both removals search the live view tree from the root for wrapper instances instead of
		// relying on the cleared maps.
		removeOpenGLWrappers();
		removeCustomWrappers();
		if(screenFile == null){
			LibLog.w(TAG, "Could not take screenshot -- unable to save screen image");
			return null;
		}
		screenShotCallback.screenShotTaken(screenFile.getAbsolutePath());
		return null;
	}

	private void removeCustomWrappers() {
		customWrappers.clear();
		List <View> customViews =  com.garbero.android.util.System.findViewsByClass(getScreenView(), CustomViewWrapper.class);
		for(View v: customViews){
			CustomViewWrapper customViewWrapper = (CustomViewWrapper) v;
			removeGarberoViewWrapper(customViewWrapper);
		}
		
	}
	
	/**
	 * Reverses prepareGarberoViewWrapper by putting the wrapped view back at the wrapper's index.
	 */
	private void removeGarberoViewWrapper(CustomViewWrapper  viewWrapper) {
		
		View view = viewWrapper;
		ViewGroup viewGroup = (ViewGroup)view.getParent();
		for (int i=0; i < viewGroup.getChildCount(); i++){
			if (viewGroup.getChildAt(i).equals(view)){
				viewGroup.removeView(view);
				viewGroup.addView((View)viewWrapper.getView(),i);
				break;
			}
		}
	}

	
	private void removeOpenGLWrappers() {
		openGLWrappers.clear();
		List <View> customViews =  com.garbero.android.util.System.findViewsByClass(getScreenView(), OpenGLViewWrapper.class);
		
		for(View v: customViews){
			OpenGLViewWrapper openGLViewWrapper = (OpenGLViewWrapper) v;
			removeOpenGLViewWrapper(openGLViewWrapper);
		}
	}


	/**
	 * Only the wrapper leaves the parent; the GL view was never moved, so it needs only its
	 * visibility restored.
	 */
	private void removeOpenGLViewWrapper(OpenGLViewWrapper viewWrapper) {
		
		// Only the wrapper is removed, and the GL view gets back the visibility it had before.
		// This undoes prepareOpenGLViewWrapper.
		View view = viewWrapper;
		ViewGroup viewGroup = (ViewGroup)view.getParent();
		for (int i=0; i < viewGroup.getChildCount(); i++){
			if (viewGroup.getChildAt(i).equals(view)){
				viewGroup.removeView(view);
				Integer visibility = glViewVisibilities.remove(viewWrapper.getGlView());
				// Falls back to VISIBLE when no visibility was recorded for this GL view.
				viewWrapper.getGlView().setVisibility(visibility != null ? visibility : View.VISIBLE);
				break;
			}
		}
	}
	/**
	 * Hidden or gone GL views are skipped; each visible one is overlaid at its on-screen position.
	 */
	private void drawGLViews(View rootView, Canvas canvas){
		if(rootView == null) throw new IllegalArgumentException("Root view must not be null");
		if(canvas == null) throw new IllegalArgumentException("Canvas must not be null");
		
		List <View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(rootView, GLSurfaceView.class);
		LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");
		
		for(View v : glSurfaceViews){
			if(v.getVisibility() != View.VISIBLE) continue;
			GLSurfaceView glView = (GLSurfaceView)v;
			drawGLView(glView, canvas);
		}
	}
	
	
	/**
	 * Screen coordinates are used as canvas coordinates, which lines up with a display-sized
	 * canvas such as the cache: a 480x300 view at (0,100) maps to Rect(0,100,480,400).
	 */
	private void drawGLView(GLSurfaceView glView, Canvas canvas) {
		int[] pos = new int[2];
		glView.getLocationOnScreen(pos);
		int left = pos[0], top = pos[1];;
		Rect glViewRect = new Rect(left, top, left + glView.getWidth(), top + glView.getHeight());
		
		
		LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
		boolean glCaptured = overlayGLSurfaceContent(glView, glViewRect, canvas);
		if(!glCaptured){
			overlayGLWatermark(canvas, glViewRect);
		}
	}
	
	private void overlayGLWatermark(Canvas canvas, Rect glViewRect) {
		LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
		Rect textRect = new Rect(glViewRect);
		// Insetting by 4 on each side turns a 480x300 rectangle into 472x292; the text is centred
		// horizontally by the paint's alignment, and the y value is its baseline.
		textRect.inset(4, 4);
		canvas.drawRect(textRect,borderPaint);
		canvas.drawText("OpenGL", textRect.left + (textRect.width() / 2), textRect.top + (textRect.height() / 2), watermarkPaint);
	}

	/**
	 * queueEvent runs the read on the GL rendering thread, where pixel reads must happen; the
	 * caller blocks on the latch, and the AtomicBoolean carries the outcome back across threads.
	 */
	private boolean overlayGLSurfaceContent(GLSurfaceView glView, final Rect glViewRect, final Canvas canvas){
		if(glView == null) throw new IllegalArgumentException("GLSurfaceView must not be null");
		if(glViewRect == null) throw new IllegalArgumentException("Rect must not be null");
		if(canvas == null) throw new IllegalArgumentException("Canvas must not be null");
		
		final GLSurfaceViewWrapper wrapper = glWrappers.get(glView);
		if(wrapper == null){
			LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
			return false;
		}
		
		LibLog.v(TAG, "Waiting for GL rendering pass...");
		// The view is paused and resumed before the read is queued, matching the log about waiting
		// for a rendering pass.
		glView.onPause();
		glView.onResume();
		
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean screenshotTaken = new AtomicBoolean();
		glView.queueEvent(new Runnable(){
			@Override
			public void run(){
				LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
				Bitmap pixels = wrapper.savePixels();
				if(pixels != null){
					LibLog.v(TAG, "OpenGL pixels read successfully");
					// The read bitmap is scaled from its own bounds into the view's screen
					// rectangle on the shared canvas.
					canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), glViewRect , null);
					screenshotTaken.set(true);
				}else{
					LibLog.i(TAG, "Could not read OpenGL pixels");
					screenshotTaken.set(false);
				}
				
				// Counted down in both branches, so the waiting caller is released whether or not
				// pixels were read.
				latch.countDown();
			}
		});
		
		Common.waitOnLatch(latch);
		return screenshotTaken.get();
	}

}
