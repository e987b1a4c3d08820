/*
 * Captures OpenGL frames from a GLSurfaceView as Bitmaps. GLSurfaceView passes its GL object to
 * wrap, which stores it in an atomic reference and returns it unchanged. savePixels reads that GL,
 * pulls the view's pixels with glReadPixels into the shared pixels array, flips the rows and swaps
 * two color bytes, then builds a new bitmap kept in screenshotCache. setScreenshotCacheEnabled
 * allocates or releases that same array and bitmap ahead of time, so the two paths share both
 * fields.
 */
package com.garbero.android.instrumentations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import com.garbero.android.util.LibLog;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps an {@link GLSurfaceView} to be able to capture OpenGL screenshots from
 * it.
 */
public class GLSurfaceViewWrapper implements GLSurfaceView.GLWrapper {

    private static final String TAG = GLSurfaceViewWrapper.class
            .getSimpleName();

    private GLSurfaceView glSurfaceView;
    /**
     * Stays empty until wrap is called; savePixels returns null while it is empty.
     */
    private AtomicReference<GL> gl = new AtomicReference<GL>();
    private boolean screenshotCacheEnabled = false;
    /**
     * Reused across captures while its length still equals width times height; captureGLPixels
     * reads into this field directly.
     */
    private int[] pixels = null;
    private Bitmap screenshotCache = null;

    /**
     * Returns the current {@link GLSurfaceView} used in the wrapper.
     * 
     * @return The used {@link GLSurfaceView}.
     */
    public GLSurfaceView getSurfaceView() {
        return glSurfaceView;
    }

    /**
     * Returns the current {@link GL} used in the wrapper.
     * 
     * @return The used {@link GL}.
     */
    public GL getGL() {
        return gl.get();
    }

    /**
     * Tries three size sources in turn: the view's laid-out size, then the holder's surface frame,
     * then measure(0, 0), which measures with an unspecified spec. For 480x800 it allocates 384000
     * ints plus an ARGB_8888 bitmap of the same size, and it returns false on zero size or
     * OutOfMemoryError.
     */
    private boolean allocateScreenshotCache() {
        if (glSurfaceView == null)
            throw new IllegalStateException("GLSurfaceView must be initialized");
        try {
            int width = glSurfaceView.getWidth();
            int height = glSurfaceView.getHeight();
            if (width <= 0 || height <= 0) {
                SurfaceHolder holder = glSurfaceView.getHolder();
                Rect rect = holder.getSurfaceFrame();
                if (rect != null) {
                    width = rect.width();
                    height = rect.height();
                }
            }
            if (width <= 0 || height <= 0) {
                glSurfaceView.measure(0, 0);
                width = glSurfaceView.getMeasuredWidth();
                height = glSurfaceView.getMeasuredHeight();
            }
            if (width <= 0 || height <= 0)
                return false;
            LibLog.d(TAG, "Allocating cache for OpenGL screenshots; width="
                    + width + " height=" + height);
            pixels = new int[width * height];
            screenshotCache = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            return true;
        } catch (OutOfMemoryError e) {
            LibLog.w(TAG, "Could not allocate memory for screenshot cache");
            return false;
        }
    }

    public GLSurfaceViewWrapper(GLSurfaceView glSurfaceView) {
        if (glSurfaceView == null)
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        this.glSurfaceView = glSurfaceView;
    }

    public void setScreenshotCacheEnabled(boolean enabled) {
        // Acts only on a change. If enabling cannot allocate, it falls into the release branch and
        // the flag stays false.
        if (enabled != screenshotCacheEnabled) {
            if (enabled && allocateScreenshotCache())
                screenshotCacheEnabled = true;
            else {
                pixels = null;
                if (screenshotCache != null) {
                    screenshotCache.recycle();
                }
                screenshotCache = null;
                screenshotCacheEnabled = false;
            }
        }
    }

    public Bitmap savePixels() {
        int w, h;
        GL10 gl10 = (GL10) gl.get();
        if (gl10 == null) {
            return null;
        }
        try {
            w = glSurfaceView.getWidth();
            h = glSurfaceView.getHeight();
            // The array must hold exactly w*h ints before captureGLPixels wraps it, since
            // glReadPixels fills w*h pixels into it.
            if (pixels == null || w * h != pixels.length) {
                pixels = new int[w * h];
            }
            pixels = captureGLPixels(gl10, w, h);
            pixels = correctCapturedPixels(pixels, w, h);
            if (screenshotCache != null) {
                LibLog.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
                // The bitmap returned by the previous call is recycled here, so a caller must not
                // keep using it after the next savePixels.
                screenshotCache.recycle();
            }
            screenshotCache = Bitmap.createBitmap(pixels, w, h,
                    Bitmap.Config.ARGB_8888);
            return screenshotCache;
        } catch (OutOfMemoryError e) {
            Log.w("Garbero",
                    "Unable to capture OpenGL screenshot due to lack of memory");
        }
        return null;
    }

    private int[] captureGLPixels(GL10 gl10, int w, int h) {
        IntBuffer ib = IntBuffer.wrap(pixels);
        ib.position(0);
        gl10.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        return pixels;
    }

    private int[] correctCapturedPixels(int pixels[], int w, int h) {
        // flip rows vertically; the middle row of an odd height is only color-corrected
        for (int i = 0; i < (h + 1) / 2; i++) {
            for (int j = 0; j < w; j++) {
                int pix1 = pixels[i * w + j];
                int pix2 = pixels[(h - 1 - i) * w + j];
                // correct colors; opengl uses ABGR, while android ARGB;
                // therefore, we swap the colors here
                int pb = (pix1 >> 16) & 0xff;
                int pr = (pix1 << 16) & 0xff0000;
                // Keeps bits 24–31 and 8–15 and exchanges bytes 0–7 with 16–23; for example,
                // 0xFF112233 becomes 0xFF332211.
                pix1 = (pix1 & 0xff00ff00) | pr | pb;
                pb = (pix2 >> 16) & 0xff;
                pr = (pix2 << 16) & 0xff0000;
                pix2 = (pix2 & 0xff00ff00) | pr | pb;
                // end of color correction

                pixels[(h - 1 - i) * w + j] = pix1;
                pixels[i * w + j] = pix2;
            }
        }
        return pixels;
    }

    @Override
    public GL wrap(GL gl) {
        // The GL is stored but returned unwrapped, so GLSurfaceView's calls go straight to the
        // original object.
        this.gl.set(gl);
        return gl;
    }
}
