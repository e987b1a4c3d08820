/*
 * Turns a raw framebuffer into a PNG on device storage, or hands screen capture to the
 * instrumentation. retrieveRawScreenshot asks a local native service over a socket for a header
 * and the pixel bytes. saveScreenshot builds a bitmap from them, undoes the screen rotation and
 * writes it to the app's private files. takeScreenshot does not use these and simply delegates to
 * the instrumentation, if one is set.
 */
package com.garbero.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.garbero.android.Garbero;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.logic.ScreenShotCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Screenshots {

    public static final String TAG = Screenshots.class.getSimpleName();

    private static class Screenshot {
        public Buffer pixels;
        public int width;
        public int height;
        public int bpp;

        /**
         * Needs a non-empty pixel buffer and positive dimensions; the bytes-per-pixel value is not
         * checked here.
         */
        public boolean isValid() {
            if (pixels == null || pixels.capacity() == 0 || pixels.limit() == 0)
                return false;
            if (width <= 0 || height <= 0)
                return false;
            return true;
        }
    }

    private Screenshots() {
    }

    private static final String NATIVE_PROCESS_NAME = "asl-native";
    private static final int NATIVE_PORT = 42380;
    private static final int NATIVE_CONNECT_TIMEOUT = 1000;
    private static final int SCREENSHOT_BUFFER_SIZE = 8192;

    static String saveScreenshot(Context context, Screenshot ss) {

        if (ss == null || !ss.isValid())
            return null;
        Bitmap.Config config;
        // 16 bits per pixel is read as RGB_565; any other depth is taken as 32-bit ARGB_8888.
        switch (ss.bpp) {
            case 16:
                config = Bitmap.Config.RGB_565;
                break;
            default:
                config = Bitmap.Config.ARGB_8888;
                break;
        }
        Bitmap bmp = Bitmap.createBitmap(ss.width, ss.height, config);
        // Copies from the buffer's current position, which retrieveRawScreenshot resets to zero.
        bmp.copyPixelsFromBuffer(ss.pixels);

        // Undo the current screen rotation.
        ScreenCondition sc = new ScreenCondition(context);
        int rot = sc.getScreenRotation();
        if (rot != 0) {
            Matrix matrix = new Matrix();
            // The value is used as degrees. A rotation of 90 turns the image by −90, with
            // filtering, to match the physical screen.
            matrix.postRotate(-rot);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        try {
            // A random file name keeps earlier screenshots from being overwritten.
            String screenFilename = Files.getRandomName("native_screen_", ".png");
            // openFileOutput writes into getFilesDir(), so this path names the same file that is
            // written below.
            File outFile = new File(context.getFilesDir(), screenFilename);
            FileOutputStream fos = context.openFileOutput(screenFilename, Context.MODE_PRIVATE);
            try {
                // PNG is lossless; the quality value of 100 has no effect for this format.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            bmp.recycle();
            LibLog.d(TAG, "Screenshot saved at: " + outFile.toString());
            return outFile.toString();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    static Screenshot retrieveRawScreenshot() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress("localhost", NATIVE_PORT), NATIVE_CONNECT_TIMEOUT);
            OutputStream os = s.getOutputStream();
            // Sends the command, then reads an ASCII header up to a zero byte or the end of the
            // stream.
            os.write("SCREEN".getBytes("ASCII"));
            InputStream is = s.getInputStream();
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = is.read()) != -1) {
                if (c == 0)
                    break;
                sb.append((char) c);
            }
            // The header holds width, height and bits per pixel, separated by spaces. Fewer than
            // three fields gives null, and a non-numeric field throws NumberFormatException, which
            // is not caught.
            String[] screenData = sb.toString().split(" ");
            if (screenData.length < 3)
                return null;
            Screenshot ss = new Screenshot();
            ss.width = Integer.parseInt(screenData[0]);
            ss.height = Integer.parseInt(screenData[1]);
            ss.bpp = Integer.parseInt(screenData[2]);
            // For example, 480 × 800 at 32 bits per pixel gives a buffer of 1,536,000 bytes.
            ByteBuffer bytes = ByteBuffer.allocate(ss.width * ss.height * ss.bpp / 8);
            is = new BufferedInputStream(is, SCREENSHOT_BUFFER_SIZE);
            // The pixel bytes that follow the header are read straight into the buffer's backing
            // array.
            Files.read(is, bytes.array());
            bytes.position(0);
            ss.pixels = bytes;
            return ss;
        } catch (IOException e) {
            return null;
        } finally {
            // The socket is closed on every path; a failure while closing is ignored.
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static final Object SCREENSHOT_TAG = new Object();
    public static final Object OVERLAY_TAG = new Object();
    public static final Object NEXT_TAG = new Object();

    public static void takeScreenshot(Context context, ScreenShotCallback screenShotCallback) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // Without an instrumentation nothing is captured and the callback is never called.
        if (Garbero.getInstrumentation() != null) {
            Garbero.getInstrumentation().takeScreenshot(screenShotCallback);
        }
    }
}
