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
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Files and output streams related utility functions.
 */
public final class Files {

    /**
     * Private constructor. Should never be called.
     */
    private Files() {
    }

    /**
     * Reads a {@link InputStream} and returns its contents as array of
     * Java strings, where each string denotes one line in {@code input}.
     * 
     * @param input an input stream to read from
     * @return an array of strings, each corresponding to one line in
     *         {@code input}
     */
    public static String[] readLines(InputStream input) {
        BufferedReader br = null;
        List<String> lines;
        try {
            br = new BufferedReader(new InputStreamReader(new DataInputStream(input)), 1024);
            lines = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
        return (lines.size() == 1) ? (new String[] {
            lines.get(0)
        }) : lines.toArray(new String[0]);
    }

    /**
     * Reads contents of a {@link File} and returns them as array of
     * Java strings, where each string denotes one line in {@code file}.
     * 
     * @param file a file to read lines from
     * @return an array of strings, each corresponding to one line in
     *         {@code file}
     * @throws IllegalArgumentException if {@code file} is {@code null}
     */
    public static String[] readLines(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null.");
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            return readLines(fis);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads contents of a {@link File} and returns them as a Java string.
     * 
     * @param file a file to read contents from
     * @return a string with contents of the {@code file}
     * @throws IllegalArgumentException if {@code file} is {@code null}
     */
    public static String readFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null.");
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            char[] buf = new char[1024];
            br = new BufferedReader(new FileReader(file), buf.length);
            int c = 0;
            while ((c = br.read(buf)) >= 0) {
                sb.append(String.valueOf(buf, 0, c));
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * Attempts to read exactly {@code byte[].length} bytes from the
     * {@code stream} and save them in the {@code byte[]}.
     * 
     * @param stream input stream to read bytes from
     * @param b an array to write the read data into
     * @return {@code true} if the whole array has been filled, and
     *         {@code false} if the stream ended before that
     * @throws IOException if I/O error occurs
     * @throws IllegalArgumentException if either {@code stream} or
     *             {@code byte[]} is {@code null}
     */
    public static boolean read(InputStream stream, byte[] b) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Stream must not be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("Target array must not be null");
        }
        int n;
        for (int i = 0; i < b.length; i += n) {
            n = stream.read(b, i, b.length - i);
            if (n < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attempts to read everything from {@code stream}.
     * 
     * @param stream to read everything from
     * @return a string that contains read data decoded with default encoding
     * @throws IllegalArgumentException if {@code stream} is {@code null}
     */
    public static String readAll(InputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException("Stream must not be null");
        }
        ByteArrayOutputStream sb = new ByteArrayOutputStream(256);
        byte[] buf = new byte[256];
        int n = 0;
        try {
            while ((n = stream.read(buf)) >= 0) {
                sb.write(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return new String(sb.toByteArray());
    }

    /**
     * Attempts to read evetything from {@code stream}.
     * 
     * @param stream to read everything from
     * @return a byte array with all data read from {@code stream}
     * @throws IllegalArgumentException if {@code stream} is {@code null}
     */
    public static byte[] readAllBytes(InputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException("Strram must not be null");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        byte[] buf = new byte[256];
        int n = 0;
        try {
            while ((n = stream.read(buf)) >= 0) {
                baos.write(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Reads a {@link Map} from a {@link InputStream}. An input stream
     * must contain key-value pairs in form of <em>key</em>:<em>value</em>
     * to be considered as a map entry. All other entries are considered
     * not a part of the map.
     * <p>
     * It is considered normal to provide input stream that does not contain a
     * valid map.
     * 
     * @param stream to read from
     * @return map of key-value pairs found in {@code stream}
     */
    public static Map<String, String> readMap(InputStream stream) {
        Map<String, String> res = new HashMap<String, String>();
        String[] lines = readLines(stream);
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            String[] splitted = line.split(":", 2);
            if (splitted.length >= 2) {
                for (int i = 0; i < splitted.length; i++) {
                    splitted[i] = splitted[i].trim();
                }
                res.put(splitted[0], splitted[1]);
            }
        }
        return res;
    }

    /**
     * Reads a {@link Map} from a {@link File}.
     * 
     * @see #readMap(InputStream)
     */
    public static Map<String, String> readMap(File file) {
        try {
            return readMap(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns a file extension that appears after the last dot in the
     * passed {@code file}. If {@code file} does not contain any dot
     * characters, an entire {@code file} is returned.
     * <p>
     * If {@code file} is {@code null}, {@code null} is returned.
     * 
     * @param file a file to extract extension from
     * @return a file extension that appears after last dot character
     */
    public static String getExtension(String file) {
        if (file == null) {
            return null;
        }
        int index = file.lastIndexOf('.');
        if (index == -1) {
            return file;
        }
        return file.substring(index);
    }

    /**
     * Returns base name of a {@code file} by returning a substring of {@code
     * file}
     * that begins at the index {@code 0} and ends with the last {@code dot}
     * character.
     * <p>
     * If contract cannot be fulfiled, an entire {@code file} is returned. If
     * {@code null} file is passed, {@code null} is returned.
     * 
     * @param file a file name to be used in the contract
     * @return a substring of {@code file} that begins with the index
     *         {@code 0} and ends with the last {@code dot} character
     */
    public static String getBaseName(String file) {
        if (file == null) {
            return null;
        }
        int index = file.lastIndexOf('.');
        if (index == -1) {
            return file;
        }
        return file.substring(0, index);
    }

    public static void copyFile(File source, File dest) throws IOException {
        if (!dest.exists()) {
            if (!dest.createNewFile()) {
                throw new IOException();
            }
        }
        FileInputStream streamSource = null;
        FileOutputStream streamDest = null;
        try {
            streamSource = new FileInputStream(source);
            FileChannel channelSource = streamSource.getChannel();
            streamDest = new FileOutputStream(dest);
            FileChannel channelDest = streamDest.getChannel();
            channelDest.transferFrom(channelSource, 0, channelSource.size());
        } finally {
            if (streamSource != null)
                streamSource.close();
            if (streamDest != null)
                streamDest.close();
        }
    }
}
