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

import com.garbero.android.Log;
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
 * Provides support for taking screenshots using the Android View Tree.
 * 
 * In order to support OpenGL ES rendering, this class keeps track of opened
 * GLSurfaceView instances and attaches a GLWrapper to each of them, through
 * which the rendered OpenGL content is read.
 */
public class ScreenshotInstrumentation extends BaseInstrumentation {

    private static final String TAG = ScreenshotInstrumentation.class.getSimpleName();
    private WindowManager windowManager;
    private boolean screenshotCacheEnabled = false;
    private Bitmap screenshotCache = null;
    /**
     * An entry appears only after that view's first layout pass following a resume, and all
     * entries are dropped on pause.
     */
    private final Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
    private final Paint borderPaint = new Paint();
    private final Paint watermarkPaint;
    private static final String SCREENSHOT_FILENAME_PREFIX = "garbero_screen_";
    private static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

    /**
     * The bitmap is RGB_565 at the default display size, at 2 bytes per pixel, so 480x800 takes
     * 768,000 bytes. Running out of memory returns false instead of throwing.
     */
    private boolean allocateScreenshotCache() {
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

    public ScreenshotInstrumentation() {
        // This is the half-transparent 1px outline of the OpenGL placeholder box.
        borderPaint.setARGB(128, 0x00, 0x00, 0x00);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.0f);

        watermarkPaint = new Paint();
        // The text is centred, so drawText's x is the middle of the box.
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        watermarkPaint.setARGB(128, 0x40, 0x40, 0x40);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24.0f);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Enables or disables the screenshot cache. Enabling allocates a buffer of
     * the screen size; if that fails, the cache stays disabled. The setting is
     * passed on to all GL wrappers.
     */
    public void setScreenshotCacheEnabled(boolean screenshotCacheEnabled) {
        // Nothing happens unless the value changes. When enabling, the request is replaced by the
        // allocation result, so a failed allocation leaves both this flag and the GL wrappers
        // disabled.
        if (screenshotCacheEnabled != this.screenshotCacheEnabled) {
            if (screenshotCacheEnabled) {
                screenshotCacheEnabled = allocateScreenshotCache();
            } else {
                screenshotCache.recycle();
                screenshotCache = null;
            }

            // Apply the same setting to the GL screenshot caches.
            for (GLSurfaceViewWrapper glWrapper : glWrappers.values()) {
                glWrapper.setScreenshotCacheEnabled(screenshotCacheEnabled);
            }
        }

        this.screenshotCacheEnabled = screenshotCacheEnabled;
    }

    public boolean isScreenshotCacheEnabled() {
        return screenshotCacheEnabled;
    }

    /**
     * Finds all GLSurfaceViews on the resumed screen and prepares GL wrappers
     * for them.
     */
    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        // This runs after the activity's own onResume and replaces any wrappers left from an
        // earlier screen.
        prepareGLWrappers();
    }

    private void prepareGLWrappers() {
        // Wrappers from a previous screen must not linger.
        glWrappers.clear();
        View screenView = getScreenView();
        if (screenView != null) {
            List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(screenView, GLSurfaceView.class);
            for (View v : glSurfaceViews) {
                final GLSurfaceView glSurfaceView = (GLSurfaceView) v;
                prepareGLSurfaceViewWrapper(glSurfaceView);
            }
        } else {
            Log.w(TAG, "Could not prepare GLWrappers - screenView was empty");
        }
    }

    private void prepareGLSurfaceViewWrapper(final GLSurfaceView glSurfaceView) {
        ViewTreeObserver vto = glSurfaceView.getViewTreeObserver();
        // The wrapper is installed on the first layout pass, and then the listener removes itself,
        // so each view gets one wrapper per resume.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + glSurfaceView.getId() + ")");
                GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
                if (screenshotCacheEnabled) {
                    wrapper.setScreenshotCacheEnabled(true);
                }
                glSurfaceView.setGLWrapper(wrapper);
                glWrappers.put(glSurfaceView, wrapper);
                glSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // This forces a layout pass when none is pending; without one the listener might never
        // fire.
        if (!glSurfaceView.isLayoutRequested()) {
            glSurfaceView.requestLayout();
        }
        LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
    }

    /**
     * Disconnects all GLWrappers and removes all references to any
     * GLSurfaceViews previously registered.
     * 
     * @see android.app.Instrumentation#callActivityOnPause(android.app.Activity)
     */
    @Override
    public void callActivityOnPause(Activity activity) {
        // Wrappers are detached before the activity pauses, so no paused GLSurfaceView stays
        // referenced.
        removeGLWrappers();
        super.callActivityOnPause(activity);
    }

    private void removeGLWrappers() {
        for (GLSurfaceView gls : glWrappers.keySet()) {
            gls.setGLWrapper(null);
        }
        glWrappers.clear();
    }

    /**
     * Returns the root view of the current activity's decor view, that is the
     * highest view in the entire hierarchy, or null if there is none.
     */
    private View getScreenView() {
        Activity currActivity = currentActivity.get();
        if (currActivity == null) {
            LibLog.d(TAG, "No activity found when trying to obtain current screen view");
            return null;
        }

        View view = currActivity.getWindow().getDecorView();
        if (view == null) {
            LibLog.i(TAG, "Current activity has no content view");
            return null;
        }
        // Walks up to the topmost parent of the hierarchy.
        view = view.getRootView();
        return view;
    }

    /**
     * Uses the current application target context to write specified Bitmap to
     * file. Used to write application screenshots.
     * 
     */
    private File saveBitmap(Bitmap bmp, String filename) {
        if (bmp == null) {
            throw new IllegalArgumentException("Bitmap must not be null");
        }
        if (filename == null || filename.length() == 0) {
            throw new IllegalArgumentException("Filename must not be null or empty");
        }
        // This is the same path openFileOutput writes to: the target app's files directory, with
        // MODE_PRIVATE access.
        File file = new File(getTargetContext().getFilesDir(), filename);
        try {
            FileOutputStream fos = getTargetContext().openFileOutput(filename, Context.MODE_PRIVATE);
            // PNG is lossless, and the quality value is ignored for it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return file;
        } catch (FileNotFoundException e) {
            // Write failures are reported to the caller as null, not thrown.
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Takes screenshot of the View Tree, overlaying any included OpenGL ES
     * content, and saves it to file in the application's data directory,
     * returning path to the file or null in case of failure.
     * 
     */
    public String takeScreenshot() {
        View view = getScreenView();
        if (view == null) {
            LibLog.w(TAG, "Could not take screenshot -- unable to get root view of the screen");
            return null;
        }

        Display d = windowManager.getDefaultDisplay();
        // The cache is rebuilt when it is missing or no longer matches the display, for example
        // after 480x800 turns into 800x480.
        if (screenshotCache == null || screenshotCache.getWidth() != d.getWidth() || screenshotCache.getHeight() != d.getHeight()) {
            LibLog.v(TAG, "Reallocating screenshot cache due to orientation change");
            if (screenshotCache != null) {
                screenshotCache.recycle();
            }
            screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.RGB_565);
        }

        LibLog.v(TAG, "Drawing screen view...");
        // This is the shared cache bitmap, so the next screenshot overwrites these pixels; only
        // the saved file keeps them.
        Bitmap screen = screenshotCache;
        Canvas canvas = new Canvas(screen);
        // GLSurfaceView content is rendered on its own surface and is missing from View.draw, so
        // it is overlaid next.
        view.draw(canvas);

        LibLog.d(TAG, "Screen view drawn");
        LibLog.v(TAG, "Proceeding to include OpenGL content...");
        drawGLViews(view, canvas);

        String screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
        File screenFile = saveBitmap(screen, screenFilename);
        return (screenFile == null) ? null : screenFile.toString();
    }

    /**
     * Draws every visible GLSurfaceView contained in the rootView hierarchy
     * onto the canvas.
     * 
     */
    private void drawGLViews(View rootView, Canvas canvas) {
        if (rootView == null) {
            throw new IllegalArgumentException("Root view must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // Search the view tree for GLSurfaceViews.
        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(rootView, GLSurfaceView.class);
        LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");

        for (View v : glSurfaceViews) {
            if (v.getVisibility() != View.VISIBLE) {
                continue;
            }
            GLSurfaceView glView = (GLSurfaceView) v;
            drawGLView(glView, canvas);
        }
    }

    /**
     * Draws the GLSurfaceView contents onto the canvas at the view's screen
     * position if they can be read through the stored GLWrapper. If no pixels
     * could be obtained, a box with the OpenGL text in it is drawn instead.
     * 
     */
    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        // Screen coordinates are used directly as canvas coordinates. That holds as long as the
        // root view starts at the screen's top-left.
        int[] pos = new int[2];
        glView.getLocationOnScreen(pos);

        int left = pos[0];
        int top = pos[1];
        // For example, a 200x100 view at (10, 50) gives Rect(10, 50, 210, 150).
        Rect glViewRect = new Rect(left, top, left + glView.getWidth(), top + glView.getHeight());

        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean glCaptured = overlayGLSurfaceContent(glView, glViewRect, canvas);

        if (!glCaptured) {
            overlayGLWatermark(canvas, glViewRect);
        }
    }

    /**
     * Draws OpenGL placeholder text. Used when the GL content could not be
     * copied.
     * 
     */
    private void overlayGLWatermark(Canvas canvas, Rect glViewRect) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");

        Rect textRect = new Rect(glViewRect);
        // A 4px inset keeps the border inside the view, so 200x100 becomes 192x92.
        textRect.inset(4, 4);
        canvas.drawRect(textRect, borderPaint);
        // The baseline sits at the box centre, so the text appears slightly above the middle.
        canvas.drawText("OpenGL", textRect.left + textRect.width() / 2, textRect.top + textRect.height() / 2, watermarkPaint);
    }

    /**
     * Captures the OpenGL content of the GLSurfaceView and draws it at the
     * specified place on the canvas.
     * 
     * The capture is queued as an event on the GLSurfaceView's rendering
     * thread, and this method waits for it to be executed.
     * 
     * Returns a value indicating whether GL content has been successfully
     * drawn-on.
     * 
     */
    private boolean overlayGLSurfaceContent(final GLSurfaceView glView, final Rect glViewRect, final Canvas canvas) {
        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (glViewRect == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // There is no wrapper until the view's first layout pass after resume has run.
        final GLSurfaceViewWrapper wrapper = glWrappers.get(glView);
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
            return false;
        }

        /*
         * Pause and resume the view's GL thread before reading its pixels on
         * that thread.
         */
        LibLog.v(TAG, "Waiting for GL rendering pass...");

        glView.onPause();
        glView.onResume();

        // The latch holds the caller until the GL thread is done. The AtomicBoolean carries the
        // result back across threads.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean screenshotTaken = new AtomicBoolean();

        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
                // Queued events run on the view's GL thread, which is where the pixels are read.
                Bitmap pixels = wrapper.savePixels();
                if (pixels != null) {
                    LibLog.v(TAG, "OpenGL pixels read successfully");
                    // Scales the whole captured bitmap into the view's rectangle on the canvas.
                    canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), glViewRect, null);
                    screenshotTaken.set(true);
                } else {
                    LibLog.i(TAG, "Could not read OpenGL pixels");
                    screenshotTaken.set(false);
                }
                // The latch is counted down on both branches, so the caller is released either
                // way.
                latch.countDown();
            }
        });
        Common.waitOnLatch(latch);

        // The canvas is written from the GL thread, so the result is read only after the wait.
        return screenshotTaken.get();
    }
}
