/*
 * Sends request bodies by POST to a fixed service base or a given URL and parses each reply as a
 * JSON object; it also uploads files through ClientHttpRequest with a MIME type chosen from the
 * file extension. The String and Tree overloads of sendRequest funnel into sendRequest(URL,
 * String): targets are resolved by getURL and Tree data becomes text through toMinifiedJSON. A
 * malformed URL, a rejected request method or a reply that is not a JSON object give null, while
 * other I/O errors propagate; uploadFiles instead logs them and returns false.
 */
package com.garbero.android.util;

import android.net.Uri;

import com.garbero.android.common.Tree;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Network {

   private static final String TAG = Network.class.getSimpleName();
   private static final String ENCODING = "UTF-8";

   private Network() {
   }

   private static String getURL (String target) {
      String urlPrefix = "https://service.example";
      // One leading slash is stripped, so "/login" and "login" both become the base followed by
      // "/login".
      if (target.startsWith("/")) {
         target = target.substring(1);
      }
      String url = new StringBuilder(urlPrefix).append("/").append(target).toString();
      return url;
   }

   public static Uri getUri (String url) {
      if (!(url.startsWith("http://") || url.startsWith("https://"))) {
         url = new StringBuilder("http://").append(url).toString();
      }
      return Uri.parse(url);
   }

   public static JSONObject sendRequest (String target, Tree data) throws IOException {
      return sendRequest(target, data.toMinifiedJSON());
   }

   public static JSONObject sendRequest (String target, String data) throws IOException {
      URL url;
      try {
         url = new URL(getURL(target));
      }
      catch (MalformedURLException e) {
         return null;
      }
      return sendRequest(url, data);
   }

   public static JSONObject sendRequest (URL url, Tree data) throws IOException {
      return sendRequest(url, data.toMinifiedJSON());
   }

   public static JSONObject sendRequest (URL url, String data) throws IOException {
      URLConnection conn = url.openConnection();
      // POST, input and output, and the 30-second read and connect timeouts are set only for HTTP
      // connections; other connection types are used as they come.
      if (conn instanceof HttpURLConnection) {
         HttpURLConnection httpConn = (HttpURLConnection) conn;
         try {
            httpConn.setRequestMethod("POST");
         }
         catch (ProtocolException e) {
            return null;
         }
         httpConn.setDoInput(true);
         httpConn.setDoOutput(true);
         httpConn.setReadTimeout(30000);
         httpConn.setConnectTimeout(30000);
      }

      // The body is encoded as UTF-8 and the reply is decoded the same way.
      byte[] reqData = data.getBytes(ENCODING);
      OutputStream os = new BufferedOutputStream(conn.getOutputStream());
      try {
         os.write(reqData);
         os.flush();
         Writer writer = new StringWriter();

         // The whole reply is read into a string before parsing; the reader is closed even if
         // reading fails.
         Reader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), ENCODING));
         try {
            char[] buf = new char[1024];
            int count;
            while ((count = reader.read(buf)) != -1) {
               writer.write(buf, 0, count);
            }
         }
         finally {
            reader.close();
         }
         String resp = writer.toString();

         try {
            // The reply must be one JSON object; anything else, an empty body included, gives
            // null.
            return new JSONObject(resp);
         }
         catch (JSONException e) {
            return null;
         }
      }
      finally {
         os.close();
      }
   }

   /**
    * Keys are lower-case extensions with their leading dot, as getExtension returns them; the
    * lookup is case-sensitive, so ".PNG" finds nothing.
    */
   private static Map<String, String> TYPES;

   static {
      if (TYPES == null) {
         Map<String, String> types = new HashMap<String, String>();
         types.put(".png", "image/png");
         types.put(".jpg", "image/jpeg");
         types.put(".gif", "image/gif");
         TYPES = types;
      }
   }

   /**
    * Gives null for names with no extension or one outside TYPES: "a.jpg" gives "image/jpeg",
    * "a.bmp" gives null.
    */
   private static String detectMimeType (String filename) {
      if (filename == null || filename.length() == 0) {
         throw new IllegalArgumentException("Filename must not be null or empty");
      }
      String ext = Files.getExtension(filename);
      if (ext == null || ext.length() == 0) {
         return null;
      }
      else {
         return TYPES.get(ext);
      }
   }

   /**
    <b>Blocking method</b> - will block until all files are sent to server.
    */
   public static boolean uploadFiles (String url, Map<String, File> files) {
      if (url == null || url.length() == 0) {
         throw new IllegalArgumentException("URL must not be null or empty");
      }
      if (files == null || files.size() == 0) {
         throw new IllegalArgumentException("No files specified for upload");
      }
      ClientHttpRequest chr = null;
      try {
         // Each map key becomes the form parameter name and each file is sent under its own file
         // name.
         chr = prepareRequest(url, files);
         chr.post();
         return true;
      }
      catch (IOException e) {
         // A failure opening a file or posting is logged and reported as false.
         LibLog.d(TAG, "Exception occured while uploading files", e);
         return false;
      }
   }

   private static ClientHttpRequest prepareRequest (String url, Map<String, File> files)
            throws IOException, FileNotFoundException {
      ClientHttpRequest chr;
      chr = new ClientHttpRequest(url);
      for (Map.Entry<String, File> e : files.entrySet()) {
         String param = e.getKey();
         File file = e.getValue();
         String fileName = file.getName();
         // A FileInputStream is opened per entry, so a missing file throws FileNotFoundException
         // before anything is posted.
         chr.setParameter(param, fileName, new FileInputStream(file), detectMimeType(fileName));
      }
      return chr;
   }
}
