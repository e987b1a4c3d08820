package com.garbero.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * A multipart/form-data POST. Each parameter is written to the connection as it is set; post()
 * closes the body and returns the server's reply.
 */
public class ClientHttpRequest {

	private static final String CRLF = "\r\n";

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private final HttpURLConnection connection;

	private final String boundary;

	private OutputStream os;

	/**
	 * Opens a connection to the URL; nothing is sent until the first parameter is set.
	 */
	public ClientHttpRequest(String url) throws IOException {
		boundary = "---------------------------" + Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	private OutputStream getOutputStream() throws IOException {
		if (os == null) {
			os = connection.getOutputStream();
		}
		return os;
	}

	private void write(String s) throws IOException {
		getOutputStream().write(s.getBytes("UTF-8"));
	}

	/**
	 * Adds a file part. The stream is read to its end and closed. A null MIME type is sent as
	 * application/octet-stream.
	 */
	public void setParameter(String name, String fileName, InputStream in, String mimeType) throws IOException {
		write("--" + boundary + CRLF);
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF);
		write("Content-Type: " + (mimeType != null ? mimeType : DEFAULT_MIME_TYPE) + CRLF);
		write(CRLF);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				getOutputStream().write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		write(CRLF);
	}

	/**
	 * Ends the body and sends the request. A reply status of 400 or above throws an IOException.
	 * The reply is read whole and the connection closed, so a caller may ignore the result.
	 * 
	 * @return the reply body
	 */
	public InputStream post() throws IOException {
		write("--" + boundary + "--" + CRLF);
		os.close();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				reply.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return new ByteArrayInputStream(reply.toByteArray());
	}
}
