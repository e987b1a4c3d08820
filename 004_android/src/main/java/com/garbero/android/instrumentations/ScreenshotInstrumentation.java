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
import android.view.ViewTreeObserver;
import android.view.WindowManager;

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

/**
 * Instrumentation that takes screenshots of the current activity,
 * including the content of OpenGL surfaces where it can be read.
 */
public class ScreenshotInstrumentation extends BaseInstrumentation {

    private static final String TAG = ScreenshotInstrumentation.class.getSimpleName();
    /**
     * Indicates that screenshots are (or should be) saved in a cache and only reallocated in case of orientation changes. 
     */
    private boolean screenshotCacheEnabled = false;
    /**
     * Cache for screenshots (saves cost of allocation of new Bitmap of screen size).
     */
    private Bitmap screenshotCache = null;
    /**
     * A map of GLSurfaceViewWrapper views. GLSurfaceView is obtained from the host application 
     * and the wrapper is installed onto it. Wrapper aims at providing screenshots of OpenGL-rendered graphics.
     */
    private Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
    /**
     * A Paint for drawing borders around bitmap (when replacing OpenGL regions with placeholders) 
     */
    private Paint borderPaint = new Paint();
    /**
     * A Paint for drawing text in the middle of bitmap (when replacing OpenGL regions with placeholders)
     */
    private Paint watermarkPaint;
    private WindowManager windowManager;
    private static final String SCREENSHOT_FILENAME_PREFIX = "garbero_screen_";
    private static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

    /**
     * Allocates cache for screen shots (for given device orientation -- gets reallocated on change of orientation).
     * 
     * @return true if allocation successful; false if failed for some reason.
     */
    private boolean allocateScreenshotCache() {
        LibLog.v(TAG, "Preparing cache for screenshots");

        try {
            Display d = windowManager.getDefaultDisplay();
            // RGB_565 stores 2 bytes per pixel and no alpha; a 480x800 display needs 768,000
            // bytes.
            screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.RGB_565);

            LibLog.d(TAG, "Prepared cache for screenshots (width=" + d.getWidth() + " height=" + d.getHeight()
                    + ")");

            return true;
        } catch (OutOfMemoryError e) {
            LibLog.w(TAG, "Failed to allocate screenshot cache -- out of memory");
            return false;
        }

    }

    public ScreenshotInstrumentation() {
        // Half-transparent black with a 1-pixel stroke and no fill, so the region under the border
        // stays visible.
        this.borderPaint.setARGB(128, 0, 0, 0);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(1);

        this.watermarkPaint = new Paint();
        this.watermarkPaint.setTextAlign(Paint.Align.CENTER);
        this.watermarkPaint.setLinearText(true);
        this.watermarkPaint.setARGB(128, 64, 64, 64);
        this.watermarkPaint.setTypeface(Typeface.MONOSPACE);
        this.watermarkPaint.setTextSize(24);
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);

        // find and store window manager to obtain current display size
        this.windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Turns the screenshot cache on or off. Enabling allocates a display-sized bitmap, and if that
     * fails the cache stays off.
     */
    public void setScreenshotCacheEnabled(boolean state) {
        // check whether we are to change cache state
        if (state != this.screenshotCacheEnabled) {
            if (state) {
                // ok, we are enabling cache - allocate it first
                // if allocation successful, keep state == true, else set to false

                if (!allocateScreenshotCache()) {
                    // A failed allocation leaves the cache disabled; both the wrappers below and
                    // the field receive false.
                    state = false;
                }
            } else {
                // we disable cache -- recycle bitmap            
                this.screenshotCache.recycle();
                this.screenshotCache = null;
            }

            // enable or disable cache for OpenGL wrappers as well
            for (GLSurfaceViewWrapper glWrapper : this.glWrappers.values()) {
                glWrapper.setScreenshotCacheEnabled(state);
            }
        }

        // When state is unchanged this assignment changes nothing.
        this.screenshotCacheEnabled = state;
    }

    public boolean isScreenshotCacheEnabled() {
        return this.screenshotCacheEnabled;
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);

        this.prepareGLWrappers();
    }

    private void prepareGLWrappers() {
        // Wrappers from a previous resume are dropped; the map refills only as each view's layout
        // listener fires.
        this.glWrappers.clear();

        // find all GLSurfaceView(s) in the tree
        // assume all views to be GLSurfaceView (so that we can cast to GLSurfaceView)
        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(this.getScreenView(),
                GLSurfaceView.class);

        for (View v : glSurfaceViews) {
            // The cast goes through Object so it compiles whatever the static element type is; it
            // relies on findViewsByClass returning only GLSurfaceView instances and throws
            // ClassCastException otherwise.
            GLSurfaceView glSurfaceView = (GLSurfaceView) (Object) v;

            this.prepareGLSurfaceViewWrapper(glSurfaceView);
        }
    }

    private void prepareGLSurfaceViewWrapper(final GLSurfaceView glSurfaceView) {
        ViewTreeObserver vto = glSurfaceView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id="
                        + glSurfaceView.getId() + ")");

                GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
                if (ScreenshotInstrumentation.this.screenshotCacheEnabled) {
                    wrapper.setScreenshotCacheEnabled(true);
                }
                glSurfaceView.setGLWrapper(wrapper);

                // The wrapper is registered only once the layout pass runs, so a screenshot taken
                // between resume and that pass finds no wrapper and gets the placeholder. The
                // listener then removes itself, so the wrapper is installed once per resume, not
                // on every later layout.
                ScreenshotInstrumentation.this.glWrappers.put(glSurfaceView, wrapper);

                // unsubscribe
                glSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // request layout pass
        if (!glSurfaceView.isLayoutRequested()) {
            // If a layout is already pending it is not requested again; either way the listener
            // fires on the next pass.
            glSurfaceView.requestLayout();
        }

        LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        // Wrappers are detached and the map emptied before the activity's own pause runs; until
        // the next resume's layout pass, GL regions get the placeholder.
        this.removeGLWrappers();

        super.callActivityOnPause(activity);
    }

    private void removeGLWrappers() {
        for (GLSurfaceView gls : this.glWrappers.keySet()) {
            // remove GL wrapper
            gls.setGLWrapper(null);
        }

        this.glWrappers.clear();
    }

    private View getScreenView() {
        Activity currActivity = this.currentActivity.get();

        // Without a current activity there is no view to draw, and takeScreenshot returns null.
        if (currActivity == null) {
            LibLog.d(TAG, "No activity found when trying to obtain current screen view");
            return null;
        }

        View view = currActivity.getWindow().getDecorView();
        if (view == null) {
            LibLog.i(TAG, "Current activity has no content view");
            return null;
        }

        // obtain root view -- full screen view (regardless how much window content fills it)
        view = view.getRootView();

        return view;
    }

    private File saveBitmap(Bitmap bmp, String filename) {
        if (bmp == null) {
            throw new IllegalArgumentException("Bitmap must not be null");
        }
        if (filename == null || filename.length() == 0) {
            throw new IllegalArgumentException("Filename must not be null or empty");
        }

        // openFileOutput writes into getFilesDir(), so this File names the same file written
        // below.
        File file = new File(this.getTargetContext().getFilesDir(), filename);

        try {
            FileOutputStream fos = this.getTargetContext().openFileOutput(filename, Context.MODE_PRIVATE);

            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); // 100 = quality

            fos.close();
        } catch (FileNotFoundException e) {
            // Any failure to open or write yields null, which takeScreenshot returns as a null
            // path.
            return null;
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    /**
     * Take screenshot of an entire screen (current activity) and save it to a file.
     * 
     * @return path of the saved screenshot file, or null if it could not be taken or saved
     */
    public String takeScreenshot() {
        View view = this.getScreenView();
        if (view == null) {
            LibLog.w(TAG, "Could not take screenshot -- unable to get root view of the screen");
            return null;
        }

        // re/allocate cache if necessary (device orientation has been changed)        
        Display d = this.windowManager.getDefaultDisplay();
        // Rotation swaps the display's width and height, e.g. 480x800 to 800x480, which fails this
        // check and reallocates. This path allocates and reuses the bitmap whether or not
        // screenshotCacheEnabled is set.
        if (this.screenshotCache == null || this.screenshotCache.getWidth() != d.getWidth()
                || this.screenshotCache.getHeight() != d.getHeight()) {
            LibLog.v(TAG, "Reallocating screenshot cache due to orientation change");

            if (this.screenshotCache != null) {
                this.screenshotCache.recycle();
            }

            // allocate screen bitmap
            this.screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.RGB_565);
        }

        LibLog.v(TAG, "Drawing screen view...");

        // Every call reuses the same bitmap, so each screenshot overwrites the previous one in
        // memory; only the saved file keeps it.
        Bitmap screen = this.screenshotCache;

        // draw the content of root view to a bitmap
        Canvas canvas = new Canvas(screen);
        // Drawing the view tree leaves GL surfaces unfilled, so GL content must be overlaid after
        // this step, on top of it.
        view.draw(canvas);
        LibLog.d(TAG, "Screen view drawn");

        // we will need to overlay OpenGL-rendered pixels (if any)
        LibLog.v(TAG, "Proceeding to include OpenGL content...");
        this.drawGLViews(view, canvas);

        // Names have the form garbero_screen_<random>.png and go into the app's private files
        // directory.
        String screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
        File screenFile = this.saveBitmap(screen, screenFilename);

        return screenFile == null ? null : screenFile.toString();
    }

    /**
     * Draws content of all visible GLSurfaceView of the given root view to a given Canvas.
     * rootView.draw method does not draw content of GLSurfaceView hence needs to be filled manually.
     *  
     * @param rootView
     * @param canvas to which bitmap of GLSurfaceView will be drawn to.
     */
    private void drawGLViews(View rootView, Canvas canvas) {
        if (rootView == null) {
            throw new IllegalArgumentException("Root view must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // find all GLSurfaceView(s) in the tree
        // assume all views to be GLSurfaceView (so that we can cast to GLSurfaceView)
        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(rootView, GLSurfaceView.class);

        LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");

        for (View v : glSurfaceViews) {
            // disregard invisible views
            if (v.getVisibility() != View.VISIBLE) {
                continue;
            }

            GLSurfaceView glView = (GLSurfaceView) (Object) v;

            this.drawGLView(glView, canvas);
        }
    }

    /**
     * Draw a pixels (or a placeholder, if pixels could not be read properly) of the given
     * OpenGL view onto an appropriate region of a given Canvas. 
     * 
     * @param glView
     * @param canvas
     */
    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        // obtain region in which GL's pixels will be overlayed
        int[] pos = new int[2];
        glView.getLocationOnScreen(pos);
        int left = pos[0];
        int top = pos[1];

        // The rect is in screen coordinates and is used directly as canvas coordinates; a 480x300
        // view at (0,100) gives Rect(0,100,480,400).
        Rect glViewRect = new Rect(left, top, left + glView.getWidth(), top + glView.getHeight());

        // attempt to replace GL rect with an overlay of pixels
        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean glCaptured = this.overlayGLSurfaceContent(glView, glViewRect, canvas);

        if (!glCaptured) {

            // paste placeholder
            this.overlayGLWatermark(canvas, glViewRect);
        }
    }

    /**
     * Overlays given rect on the canvas with a border and the text "OpenGL" in the middle.
     * This aims at replacing OpenGL-rendered graphics when
     * OpenGL pixels could for any reason not be read.
     * 
     * @param canvas
     * @param glViewRect
     */
    private void overlayGLWatermark(Canvas canvas, Rect glViewRect) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");

        Rect textRect = new Rect(glViewRect);
        // Rect(0,100,480,400) inset by 4 becomes (4,104,476,396); the text is centred on x=240 and
        // uses y=250 as its baseline, so the glyphs sit just above the centre.
        textRect.inset(4, 4);

        canvas.drawRect(textRect, this.borderPaint);
        canvas.drawText("OpenGL", textRect.left + textRect.width() / 2, textRect.top + textRect.height() / 2,
                this.watermarkPaint);
    }

    /**
     * Captures current GLSurface onto a given Canvas.
     * This is done in these phases:
     * a) Call onPause() and then onResume() on given GLSurfaceView. This forces rendering the current frame.
     * b) Queue a task on the GLSurfaceView's GL thread.
     * The task attempts to read OpenGL pixels.
     * c) Write pixels onto Canvas at a given location if their reading was successful.
     * d) Otherwise mark the capture as failed.
     * 
     * Method waits until the queued task finishes and returns true in case of c, false in case of d.
     * 
     * @param glView 
     * @param glViewRect
     * @param canvas
     */
    private boolean overlayGLSurfaceContent(GLSurfaceView glView, final Rect glViewRect, final Canvas canvas) {
        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (glViewRect == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // obtain GL wrapper that is responsible for glView
        final GLSurfaceViewWrapper wrapper = this.glWrappers.get(glView);
        // No wrapper exists until the layout listener has run for this view after resume;
        // returning false makes the caller draw the placeholder.
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
            return false;
        }

        LibLog.v(TAG, "Waiting for GL rendering pass...");

        // trigger rendering from OpenGL
        // NOTE: rendering thread is asynchronous, we need to wait until it finishes
        glView.onPause();
        glView.onResume();

        // prepare for capturing OpenGL pixels
        final CountDownLatch latch = new CountDownLatch(1);
        // Written on the GL thread and read here after the latch; it stays false unless the pixels
        // were actually drawn.
        final AtomicBoolean screenshotTaken = new AtomicBoolean();

        // The task runs on the GL thread and draws onto the canvas from there, while the calling
        // thread waits on the latch, so the two threads do not draw on the canvas at the same
        // time.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                LibLog.d(TAG, "Frame rendered; attempting to read pixels...");

                // attempt to read pixels from OpenGL
                Bitmap pixels = wrapper.savePixels();

                if (pixels != null) {
                    LibLog.v(TAG, "OpenGL pixels read successfully");

                    // overlay pixels at appropriate position
                    canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), glViewRect, null);
                    screenshotTaken.set(true);
                } else {
                    LibLog.i(TAG, "Could not read OpenGL pixels");
                    screenshotTaken.set(false);
                }

                latch.countDown();
            }
        });

        // wait until OpenGL pixels are read and merged to a bitmap
        Common.waitOnLatch(latch);

        return screenshotTaken.get();
    }
}
