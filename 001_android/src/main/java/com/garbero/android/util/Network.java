package com.garbero.android.util;

import android.net.Uri;

import com.garbero.android.common.Tree;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network helpers -- mostly POST and GET requests supported.
 */
public final class Network {

	private static final String TAG = Network.class.getSimpleName();

	/**
	 * Private constructor. Should never be called.
	 */
	private Network() {
	}

	/**
	 * The encoding to be used in the TCP/IP.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * The server to which the requests should be delivered.
	 */
	private static final String SERVER = "https://server.example";

	/**
	 * Contains a set of pairs declaring file extension followed by a proper
	 * MIME-type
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
	 * Transforms {@code relative} URL to an absolute remote address having
	 * {@code SERVER} as hostname.
	 * 
	 * @param relative
	 *            URL to be transformed
	 * @return {@code SERVER}{@code relative}
	 */
	private static String getURL(String relative) {
		final String leadingSlash = "/";
		if (relative.startsWith(leadingSlash)) {
			relative = relative.substring(1);
		}
		return SERVER + leadingSlash + relative;
	}

	/**
	 * Takes a {@link String} and converts it to {@link Uri}. Additionally,
	 * {@code http://} prefix is attached to the beginning of the {@code url}
	 * if neither {@code http://} nor {@code https://} prefix is present in the
	 * {@code url}.
	 * 
	 * @param url
	 *            an {@link String} representation of the URL to convert to
	 *            {@link Uri}
	 * @return URI created in accordance with the URL
	 */
	public static Uri getUri(String url) {
		final String http = "http://", https = "https://";
		if (!url.startsWith(http) && !url.startsWith(https)) {
			url = http + url;
		}
		return Uri.parse(url);
	}

	/**
	 * Sends an HTTP POST request to the address denoted by {@code url} using
	 * {@code data} as the body of the request. The {@code data} will internally
	 * be transformed to a JSON-encoded string.
	 * 
	 * @param url
	 *            an URL to send POST request to.
	 * @param data
	 *            Tree that will be transformed to a JSON array and put to the
	 *            body of the request.
	 * @return JSONObject containing response or {@code null} if any
	 *         client-side error occurred.
	 * @throws IOException
	 *             if any I/O error occurs.
	 */
	public static JSONObject sendRequest(String url, Tree data) throws IOException {
		return sendRequest(url, data.toJSON());
	}

	/**
	 * Sends an HTTP POST request to the address denoted by {@code url} using
	 * {@code data} as the body of the request.
	 * 
	 * @param url
	 *            an URL to send POST request to.
	 * @param data
	 *            a String that will be put to the body of the request.
	 * @return JSONObject containing response or {@code null} if any
	 *         client-side error occurred or the response is not valid JSON.
	 * @throws IOException
	 *             if any I/O error occurs.
	 */
	public static JSONObject sendRequest(String url, String data) throws IOException {
		// Check if the URL is valid
		URL u;
		try {
			String absURL = getURL(url);
			u = new URL(absURL);
		} catch (MalformedURLException e) {
			return null;
		}

		// Open the connection, send the data and obtain the response.
		URLConnection c = u.openConnection();
		if (c instanceof HttpURLConnection) {
			HttpURLConnection conn = (HttpURLConnection) c;
			// Setup request method
			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				return null;
			}

			// Enable input and output in stream, set up timeouts
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setReadTimeout(30 * 1000);
			conn.setConnectTimeout(30 * 1000);
		}

		// Use ENCODING (UTF-8) while sending the message
		byte[] reqData = data.getBytes(ENCODING);
		OutputStream os = new BufferedOutputStream(c.getOutputStream());
		try {
			os.write(reqData);
			os.flush();
		} finally {
			os.close();
		}

		StringWriter w = new StringWriter();
		Reader r = new BufferedReader(new InputStreamReader(c.getInputStream(), ENCODING));
		int n;
		char[] buf = new char[1024];
		try {
			while ((n = r.read(buf)) != -1) {
				w.write(buf, 0, n);
			}
		} finally {
			r.close();
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).disconnect();
			}
		}
		final String resp = w.toString();
		try {
			return new JSONObject(resp);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Tries to discover MIME-type for the given file name. If MIME type cannot
	 * be determined or {@code filename} corresponds to the file extension that
	 * is not present in the {@code TYPES} map, {@code null} is returned.
	 * 
	 * @param filename
	 *            the file too look MIME-type for
	 * @return a MIME type string for given file or {@code null} if type cannot
	 *         be found
	 */
	private static String detectMimeType(String filename) {
		if (filename == null || filename.length() == 0) {
			throw new IllegalArgumentException("Filename must not be null or empty");
		}
		final String ext = Files.getExtension(filename);
		if (ext == null || ext.length() == 0) {
			return null;
		}
		return TYPES.get(ext);
	}

	/**
	 * Tries to upload a set of {@link File}s into the URL pointed out by the
	 * {@code url}.
	 * 
	 * @param url
	 *            to upload files to
	 * @param files
	 *            {@link Map} from the key in the remote multipart entity to the
	 *            {@link File} instance corresponding to that key.
	 * @return {@code true} if the transmission has succeeded without any
	 *         problems, {@code false} otherwise
	 * @throws IllegalArgumentException
	 *             if {@code url} is empty, {@code null} or {@code files} is
	 *             empty or {@code null}
	 */
	public static boolean uploadFiles(String url, Map<String, File> files) {
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("URL must not be null or empty");
		}
		if (files == null || files.size() == 0) {
			throw new IllegalArgumentException("No files specified for upload");
		}
		try {
			ClientHttpRequest chr = new ClientHttpRequest(url);
			for (Map.Entry<String, File> e : files.entrySet()) {
				String param = e.getKey();
				File file = e.getValue();
				String fileName = file.getName();
				chr.setParameter(param, fileName, new FileInputStream(file), detectMimeType(fileName));
			}
			chr.post();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "Exception occured while uploading files", e);
			return false;
		}
	}
}
