package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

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
import java.util.List;

/**
 * Contains helper methods for acquiring and transmitting screenshots. Class is
 * never instantiated. Screenshots are acquired from ASL-native service.
 * Obtained screenshot is unpacked into a {@link Buffer} instance that is
 * internally stored in {@link Screenshot}.
 * <p>
 * All the methods defined in this class may take some resources to execute, as
 * well as they may block execution until obtained screenshot is written back to
 * the caller.
 * <p>
 * This class also takes care of rotating and compressing (e.g. to PNG format)
 * retrieved screenshots. In order to do that, {@link Bitmap} class from
 * Android SDK is internally used.
 */
public final class Screenshots {

    private static final String TAG = Screenshots.class.getSimpleName(), NATIVE_PROCESS_NAME = "asl-native";

    private static final int NATIVE_PORT = 42380, NATIVE_CONNECT_TIMEOUT = 1000, SCREENSHOT_BUFFER_SIZE = 8192;

    private static class Screenshot {

        public Buffer pixels;

        public int width, height, bpp;

        /**
         * Indicates whether this screenshot contains necessary fields
         * for performing different screenshot-related operations.
         * 
         * @return {@code true} if screenshot is valid, and {@code false}
         *         otherwise.
         */
        public boolean isValid() {
            if (pixels == null || pixels.capacity() == 0 || pixels.limit() == 0) {
                return false;
            }
            if (width <= 0 || height <= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Private constructor. Should never be called.
     */
    private Screenshots() {
    }

    /**
     * Checks if ASL-native service is running.
     * 
     * @param ctx a context for obtaining resources from
     * @return {@code true} if ASL-native process is running its
     *         process name containts {@link #NATIVE_PROCESS_NAME} literal,
     *         and {@code false} otherwise
     */
    public static boolean isNativeScreenshotServiceRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo rapi : ps) {
                if (rapi.processName.contains(NATIVE_PROCESS_NAME)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves a {@link Bitmap} instance created from a (valid)
     * {@link Screenshot} instance to file.
     * 
     * @param ctx a context to obtain resources from
     * @param s a screenshot instance to save file for
     * @return path to the temporary screenshot file, or {@code null}
     *         if the file cannot be saved or {@code screenshot} is not valid
     * @see Screenshot#isValid()
     */
    static String saveScreenshot(Context ctx, Screenshot s) {
        if (s == null || !s.isValid()) {
            return null;
        }
        // create bitmap from data
        Bitmap.Config config = (s.bpp == 16) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(s.width, s.height, config);
        bmp.copyPixelsFromBuffer(s.pixels);

        // rotate it if required
        int rot = Device.getScreenRotation(ctx, null);
        if (rot != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-rot);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        // save it as PNG format
        try {
            File outFile = new File(ctx.getFilesDir(), "screen.png");
            FileOutputStream fos = ctx.openFileOutput("screen.png", Context.MODE_PRIVATE);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            bmp.recycle();
            Log.d(TAG, "Screenshot saved at: " + outFile.toString());
            return outFile.toString();
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Retrieves a raw {@link Screenshot} thatcontains a screenshot
     * packed inside a {@link Buffer} instance.
     * <p>
     * This method blocks execution until the whole screenshot is retrieved or an
     * error is encountered.
     * 
     * @return a {@link Screenshot} instance, or {@code null} if any error
     *         occured during execution
     */
    static Screenshot retrieveRawScreenshot() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress("localhost", NATIVE_PORT), NATIVE_CONNECT_TIMEOUT);
            OutputStream os = s.getOutputStream();
            os.write("SCREEN".getBytes("ASCII"));
            InputStream is = s.getInputStream();
            StringBuilder sb = new StringBuilder();
            int c = 0;
            // header is "width height bpp", terminated by a zero byte
            while ((c = is.read()) != -1 && c != (int) (char) 0) {
                sb.append((char) c);
            }
            String screenData[] = sb.toString().split(" ");
            if (screenData.length < 3) {
                return null;
            }
            Screenshot ss = new Screenshot();

            ss.width = Integer.parseInt(screenData[0]);
            ss.height = Integer.parseInt(screenData[1]);
            ss.bpp = Integer.parseInt(screenData[2]);
            ByteBuffer bytes = ByteBuffer.allocate((ss.width * ss.height * ss.bpp) / 8);
            is = new BufferedInputStream(is, SCREENSHOT_BUFFER_SIZE);
            Files.read(is, bytes.array());
            bytes.position(0);
            ss.pixels = bytes;
            return ss;
        } catch (IOException e) {
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Attempts to acquire a screenshot from ASL-native service.
     * <p>
     * This method blocks execution until the whole screenshot is retrieved or an
     * error is encountered.
     * 
     * @param ctx a context to be used to obtain resources from
     * @return path to the file containing the screen shot, or {@code null} if the
     *         file cannot be created or {@code ctx} is {@code null}
     */
    public static String takeScreenshot(Context ctx) {
        return (ctx != null) ? saveScreenshot(ctx, retrieveRawScreenshot()) : null;
    }
}
