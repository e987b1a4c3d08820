package it.sauronsoftware.base64;

import java.nio.charset.Charset;

/**
 * A small stand-in for the outside base64 library, which no package registry serves. Only the
 * member the library calls is here; it hands on to java.util.Base64.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the UTF-8 bytes of the string, e.g. "user:secret" gives "dXNlcjpzZWNyZXQ=".
	 */
	public static String encode(String string) {
		return java.util.Base64.getEncoder().encodeToString(string.getBytes(Charset.forName("UTF-8")));
	}
}
