/*
 * Takes a screenshot and returns the path of the saved PNG, or null. takeScreenshot first checks
 * for a running native process by name, asks it over a localhost socket for a raw frame, turns
 * that frame into a bitmap rotated back against the screen rotation and writes it to app-private
 * storage. Only when the process is absent or gives no frame does it fall back to the
 * instrumentation held by Garbero, if there is one. The raw frame travels between these steps in
 * the Screenshot holder.
 */
package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.garbero.android.Garbero;
import com.garbero.android.device.conditions.ScreenCondition;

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

public final class Screenshots {

   private static final int SCREENSHOT_BUFFER_SIZE = 8 * 1024;
   private static final String TAG = Screenshots.class.getSimpleName();

   private static final String NATIVE_PROCESS_NAME = "asl-native";
   private static final int NATIVE_PORT = 42380;
   private static final int NATIVE_CONNECT_TIMEOUT = 1000;

   private Screenshots() {
   }

   /**
    * Matches on a substring of the process name, so any process whose name contains "asl-native"
    * counts; a missing ActivityManager, a null process list or a SecurityException, which is
    * logged, all give false.
    */
   public static boolean isNativeScreenshotServiceRunning (Context context) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

      try {
         if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
            if (ps != null) {
               for (ActivityManager.RunningAppProcessInfo rapi : ps) {
                  if (rapi.processName.contains(NATIVE_PROCESS_NAME)) {
                     return true;
                  }
               }
            }
         }
      }
      catch (SecurityException e) {
         LibLog.w(TAG, "Could not check whether native screenshot service is running");
      }

      return false;
   }

   static
   String saveScreenshot (Context context, Screenshot ss) {
      if (ss == null || !ss.isValid()) {
         return null;
      }
      /*
       * Conversion from raw image bytes, obtained from socket, to bitmap
       */
      Bitmap.Config config = ss.bpp == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
      Bitmap bmp = Bitmap.createBitmap(ss.width, ss.height, config);
      bmp.copyPixelsFromBuffer(ss.pixels);

      /*
       * Normalize Screen, so that it's always as seen by user (under normal
       * circumstances)
       */
      ScreenCondition sc = new ScreenCondition(context);
      int rot = sc.getScreenRotation();
      // The rotation in degrees is undone by rotating the opposite way: at 90 the bitmap is turned
      // by -90, and createBitmap returns a new bitmap sized to the rotated frame.
      if (rot != 0) {
         Matrix matrix = new Matrix();
         matrix.postRotate(-rot);
         bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
      }

      /*
       * Save screen bitmap to PNG on disk
       */
      File outFile;
      try {
         String screenFilename = Files.getRandomName("native_screen_", ".png");
         // openFileOutput writes into getFilesDir, so outFile names the file written below.
         outFile = new File(context.getFilesDir(), screenFilename);
         FileOutputStream fos = context.openFileOutput(screenFilename, Context.MODE_PRIVATE);
         try {
            // The quality of 100 is ignored for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
         }
         finally {
            fos.close();
         }
         bmp.recycle();
         LibLog.d(TAG, "Screenshot saved at: " + outFile.toString());
         return outFile.toString();
      }
      catch (IOException e) {
         return null;
      }
   }

   /**
    * Sends "SCREEN" and reads an ASCII header up to a zero byte or end of stream, then raw pixels.
    * The header holds width, height and bits per pixel separated by spaces; "480 800 16" gives
    * 480*800*16/8 = 768000 pixel bytes. Fewer than three fields give null, and the socket is
    * closed however the method leaves.
    */
   static
   Screenshot retrieveRawScreenshot () {
      try {
         Socket s = new Socket();
         try {
         // A one-second connect timeout keeps the call from hanging when nothing listens on the
         // port.
         s.connect(new InetSocketAddress("localhost", NATIVE_PORT), 1000);
         OutputStream os = s.getOutputStream();
         os.write("SCREEN".getBytes("ASCII"));
         InputStream is = s.getInputStream();
         StringBuilder sb = new StringBuilder();
         int c;
         while ((c = is.read()) != -1) {
            if (c == 0) {
               break;
            }
            sb.append((char) c);
         }
         String[] screenData = sb.toString().split(" ");
         if (screenData.length >= 3) {
            Screenshot ss = new Screenshot();
            ss.width = Integer.parseInt(screenData[0]);
            ss.height = Integer.parseInt(screenData[1]);
            ss.bpp = Integer.parseInt(screenData[2]);
            ByteBuffer bytes = ByteBuffer.allocate(ss.width * ss.height * ss.bpp / 8);
            is = new BufferedInputStream(is, SCREENSHOT_BUFFER_SIZE);
            // The header was read byte by byte from the raw stream, so wrapping it in a buffer
            // only now takes no pixel bytes early.
            Files.read(is, bytes.array());
            // Position 0 lets copyPixelsFromBuffer read from the start of the array.
            bytes.position(0);
            ss.pixels = bytes;
            return ss;
         }
         else {
            return null;
         }
         }
         finally {
            s.close();
         }
      }
      catch (IOException e) {
         return null;
      }
   }

   public static String takeScreenshot (Context context) {
      if (context == null) {
         throw new IllegalArgumentException("Context must not be null");
      }
      if (isNativeScreenshotServiceRunning(context)) {
         Screenshot ass = retrieveRawScreenshot();
         if (ass != null) {
            // Once a native frame is retrieved its save result is returned as is, with no fallback
            // to instrumentation.
            return saveScreenshot(context, ass);
         }
      }
      if (Garbero.getInstrumentation() != null) {
         return Garbero.getInstrumentation().takeScreenshot();
      }
      return null;
   }

   private static class Screenshot {

      public Buffer pixels;
      public int width;
      public int height;
      public int bpp;

      /**
       * Checks only the buffer and the dimensions; bpp is not looked at here.
       */
      public boolean isValid () {
         if (pixels == null || pixels.capacity() == 0 || pixels.limit() == 0) {
            return false;
         }
         if (width <= 0 || height <= 0) {
            return false;
         }
         return true;
      }
   }
}
