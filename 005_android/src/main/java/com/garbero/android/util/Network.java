/*
 * Sends JSON requests to the backend and uploads files over HTTP. A relative target is joined to
 * the configured server URL and passed down through the sendRequest overloads, with Tree payloads
 * serialized to minified JSON first. The URL overload posts the body and parses the full response
 * as one JSON object. File uploads pair each file with the upload URL at the same index and guess
 * a MIME type from the extension table.
 */
package com.garbero.android.util;

import android.net.Uri;
import android.util.Pair;

import com.garbero.android.Garbero;
import com.garbero.android.common.Tree;

import it.sauronsoftware.base64.Base64;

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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Network {

    private static final String TAG = Network.class.getSimpleName();

    private static final String ENCODING = "UTF-8";

    /**
     * Maps an extension, including its leading dot, to a MIME type. Lookups need an exact key
     * match, so the case must match too.
     */
    private static Map<String, String> TYPES;

    static {
        // At class initialization the field is still null, so the table is always built here.
        if (TYPES == null) {
            Map<String, String> types = new HashMap<String, String>();
            types.put(".png", "image/png");
            types.put(".jpg", "image/jpeg");
            types.put(".gif", "image/gif");

            TYPES = types;
        }
    }

    private Network() {
    }

    private static String getURL(String target) {
        String urlPrefix = Garbero.getServerURL() != null ? Garbero.getServerURL() : "https://backend.example";
        // Only one leading slash is removed, so "/api/x" and "api/x" both give the prefix plus
        // "/api/x".
        if (target.startsWith("/"))
            target = target.substring(1);
        return urlPrefix + "/" + target;
    }

    public static Uri getUri(String url) {
        // Falls back to http when no scheme is given.
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        return Uri.parse(url);
    }

    public static JSONObject sendRequest(String target, String login, String password, Tree data) throws IOException {
        return sendRequest(target, login, password, data.toMinifiedJSON());
    }

    /**
     * Resolves the target against the server URL. A URL that cannot be parsed gives null instead
     * of an exception.
     */
    public static JSONObject sendRequest(String target, String login, String password, String data) throws IOException {
        URL url;
        try {
            url = new URL(getURL(target));
        } catch (MalformedURLException e) {
            return null;
        }
        return sendRequest(url, login, password, data);
    }

    public static JSONObject sendRequest(URL url, String login, String password, Tree data) throws IOException {
        return sendRequest(url, login, password, data.toMinifiedJSON());
    }

    public static JSONObject sendRequest(URL url, String login, String password, String data) throws IOException {
        URLConnection conn = url.openConnection();
        // POST, timeouts and streaming are set only for HTTP connections. Other schemes get only
        // the authorization header and the body write.
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            try {
                httpConn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                return null;
            }
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            // 30 seconds each for connecting and for waiting on data.
            httpConn.setReadTimeout(30000);
            httpConn.setConnectTimeout(30000);
        }
        // Basic authentication is added only when both login and password are present. With either
        // one null, the request is sent without credentials.
        if (login != null && password != null) {
            conn.setRequestProperty("Authorization", "Basic " + Base64.encode(login + ":" + password));
        }
        // The body is encoded as UTF-8, the same charset used to decode the response below.
        byte[] reqData = data.getBytes(ENCODING);
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        try {
            os.write(reqData);

            os.flush();
            Writer w = new StringWriter();
            // For HTTP, getInputStream throws an IOException on an error status, and that
            // exception reaches the caller.
            Reader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), ENCODING));
            int n;
            char[] buf = new char[1024];
            try {
                // Collects the whole response in 1024-character chunks before parsing it.
                while ((n = r.read(buf)) != -1)
                    w.write(buf, 0, n);
            } finally {
                r.close();
            }
            String resp = w.toString();
            try {
                // A response that is not a JSON object, such as an array or plain text, gives
                // null.
                return new JSONObject(resp);
            } catch (JSONException e) {
                return null;
            }
        } finally {
            os.close();
        }
    }

    /**
     * Gives null when the file has no extension or the extension is not in the table, and the
     * request then carries no type.
     */
    private static String detectMimeType(String filename) {
        if (filename == null || filename.length() == 0)
            throw new IllegalArgumentException("Filename must not be null or empty");

        String ext = Files.getExtension(filename);
        if (ext == null || ext.length() == 0) {
            return null;
        }
        return TYPES.get(ext);
    }

    /**
     * Uploads each file to the URL found at the same index in the URL array.
     *
     * @param screenshotUploadUrl upload URLs, one per file
     * @param files pairs of request parameter name and file to upload
     */
    public static boolean uploadFiles(JSONArray screenshotUploadUrl, List<Pair<String, File>> files) {
        // Fewer URLs than files makes getString fail at the first missing index. That gives false
        // after the earlier files have already been posted.
        if (screenshotUploadUrl == null || screenshotUploadUrl.length() == 0) {
            throw new IllegalArgumentException("URL must not be null or empty");
        }
        if (files == null || files.size() == 0) {
            throw new IllegalArgumentException("No files specified for upload");
        }
        try {
            int i = 0;
            // Files are posted one at a time, in list order. The first failure stops the loop, and
            // the files before it stay uploaded.
            for (Pair<String, File> entry : files) {
                ClientHttpRequest chr = createFilesUploadRequest(screenshotUploadUrl.getString(i++), entry.first, entry.second);
                chr.post();
            }
            return true;
        } catch (IOException e) {
            LibLog.d(TAG, "Exception occured while uploading files", e);
            return false;
        } catch (JSONException e) {
            LibLog.d(TAG, "Exception occured while uploading files", e);
            return false;
        }
    }

    private static ClientHttpRequest createFilesUploadRequest(String url, String param, File file) throws IOException, FileNotFoundException {
        ClientHttpRequest chr = new ClientHttpRequest(url);
        String fileName = file.getName();
        // The file stream is opened here and handed to the request along with the file's own name
        // and its guessed type.
        chr.setParameter(param, fileName, new FileInputStream(file), detectMimeType(fileName));
        return chr;
    }

}
