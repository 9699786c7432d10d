package com.sybase.base.common;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks), done by android.util.Base64.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks in the text are ignored.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException ex) {
			throw new IOException("Invalid Base64 text: " + ex.getMessage());
		}
	}
}
