/*
 * Reads streams and files into lines, text, bytes or a colon-separated key/value map, copies
 * streams and files, and splits file names at their last dot. Most readers report an I/O failure
 * by returning null, or false for copyStream and read's early end, instead of throwing. readLines
 * closes the stream it reads, while read, readAll, readAllBytes and copyStream leave theirs open.
 * readMap is built on readLines and readAllBytes on copyStream; the File overloads open a
 * FileInputStream and give null when the file can't be opened.
 */
package com.garbero.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Files {

   private Files() {
   }

   public static String[] readLines (InputStream is) {
      BufferedReader br = null;
      List<String> lines = new ArrayList<String>();
      String line;
      try {
         // Characters are decoded with the platform default charset and line terminators are
         // stripped; closing br in finally also closes is.
         br = new BufferedReader(new InputStreamReader(new DataInputStream(is)), 1024);
         while ((line = br.readLine()) != null) {
            lines.add(line);
         }
      }
      catch (IOException e) {
         // A read error discards the lines read so far and gives null, while an empty stream gives
         // an empty array.
         return null;
      }
      finally {
         try {
            if (br != null)
               br.close();
         }
         catch (IOException e) {
         }
      }
      return lines.toArray(new String[lines.size()]);
   }

   public static String[] readLines (File file) {
      if (file == null) {
         throw new IllegalArgumentException("File must not be null.");
      }
      try {
         // The stream opened here is closed by readLines.
         return readLines(new FileInputStream(file));
      }
      catch (FileNotFoundException e) {
         return null;
      }
   }

   public static String readFile (File file) {
      if (file == null) {
         throw new IllegalArgumentException("File must not be null.");
      }
      StringBuilder sb = new StringBuilder();
      BufferedReader br = null;
      try {
         int c;
         char[] buf = new char[1024];
         br = new BufferedReader(new FileReader(file), buf.length);
         // read returns -1 at end of file; each chunk of c chars is appended as is, so line breaks
         // are kept, decoded with the platform default charset.
         while ((c = br.read(buf)) >= 0) {
            sb.append(String.valueOf(buf, 0, c));
         }
      }
      catch (IOException e) {
         return null;
      }
      finally {
         try {
            if (br != null)
               br.close();
         }
         catch (IOException e) {
         }
      }
      return sb.toString();
   }

   /**
    * Fills bytes completely, looping because one read may return fewer bytes than asked; for 10
    * bytes arriving as 4 then 6, reads start at offsets 0 and 4. A stream ending early gives false
    * with the tail unfilled, and a zero-length array gives true without reading.
    */
   public static boolean read (InputStream is, byte[] bytes) throws IOException {
      if (is == null) {
         throw new IllegalArgumentException("Stream must not be null");
      }
      if (bytes == null) {
         throw new IllegalArgumentException("Target array must not be null");
      }
      int n;
      int i = 0;
      while (i < bytes.length) {
         n = is.read(bytes, i, bytes.length - i);
         if (n < 0) {
            return false;
         }
         i += n;
      }
      return true;
   }

   public static String readAll (InputStream is) {
      if (is == null) {
         throw new IllegalArgumentException("Stream must not be null");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
      byte[] buf = new byte[256];
      int n = 0;
      try {
         while ((n = is.read(buf)) >= 0) {
            baos.write(buf, 0, n);
         }
      }
      catch (IOException e) {
         return null;
      }
      // Bytes are decoded with the platform default charset; the stream is left open.
      return new String(baos.toByteArray());
   }

   public static byte[] readAllBytes (InputStream is) {
      if (is == null) {
         throw new IllegalArgumentException("Strram must not be null");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
      // A read or write failure inside copyStream becomes null here.
      if (!copyStream(is, baos)) {
         return null;
      }
      return baos.toByteArray();
   }

   public static boolean copyStream (InputStream is, OutputStream os) {
      if (is == null) {
         throw new IllegalArgumentException("Input stream must not be null");
      }
      if (os == null) {
         throw new IllegalArgumentException("Output stream must not be null");
      }
      byte[] buf = new byte[256];
      int n = 0;
      try {
         // Copies in 256-byte chunks until end of stream; neither stream is flushed or closed
         // here.
         while ((n = is.read(buf)) >= 0) {
            os.write(buf, 0, n);
         }
      }
      catch (IOException e) {
         return false;
      }
      return true;
   }

   public static Map<String, String> readMap (InputStream is) {
      Map<String, String> res = new HashMap<String, String>();
      String[] lines = readLines(is);
      if (lines == null) {
         return null;
      }
      for (String line : lines) {
         // Limit 2 splits at the first colon only, so "a: b:c" gives key "a" and value "b:c" after
         // trimming; lines without a colon are skipped and a repeated key keeps its last value.
         String[] splitted = line.split(":", 2);
         if (splitted.length < 2) {
            continue;
         }
         for (int i = 0; i < splitted.length; i++) {
            splitted[i] = splitted[i].trim();
         }
         res.put(splitted[0], splitted[1]);
      }
      return res;
   }

   public static Map<String, String> readMap (File file) {
      try {
         return readMap(new FileInputStream(file));
      }
      catch (FileNotFoundException e) {
         return null;
      }
   }

   /**
    * Returns the suffix from the last dot with the dot included: "shot.tar.png" gives ".png", a
    * name without a dot gives "" and null gives null.
    */
   public static String getExtension (String file) {
      if (file == null) {
         return null;
      }
      int index = file.lastIndexOf('.');
      if (index == -1) {
         return "";
      }
      else {
         return file.substring(index);
      }
   }

   /**
    * Counterpart of getExtension: "shot.tar.png" gives "shot.tar", and a name without a dot comes
    * back unchanged.
    */
   public static String getBaseName (String file) {
      if (file == null)
         return null;
      int index = file.lastIndexOf('.');
      if (index == -1) {
         return file;
      }
      else {
         return file.substring(0, index);
      }
   }

   public static void copyFile (File sourceFile, File destFile) throws IOException {
      // A missing destination is created first; if creation fails an IOException without a message
      // is thrown.
      if (!destFile.exists()) {
         if (!destFile.createNewFile()) {
            throw new IOException();
         }
      }

      FileInputStream source = null;
      FileOutputStream destination = null;
      try {
         source = new FileInputStream(sourceFile);
         FileChannel sourceChannel = source.getChannel();
         destination = new FileOutputStream(destFile);
         // FileOutputStream truncates the destination, then the source is transferred from
         // position 0 for its current size; both streams are closed even when the copy throws.
         destination.getChannel().transferFrom(sourceChannel, 0, sourceChannel.size());
      }
      finally {
         if (source != null) {
            source.close();
         }
         if (destination != null) {
            destination.close();
         }
      }
   }

   public static String getRandomName (String prefix, String extension) {
      if (prefix == null) {
         prefix = "";
      }
      if (extension == null) {
         extension = "";
      }
      String randomPart = Strings.randomString();
      // A null prefix or extension counts as empty, so getRandomName(null, ".png") is the random
      // part followed by ".png".
      return new StringBuilder(prefix).append(randomPart).append(extension).toString();
   }
}
