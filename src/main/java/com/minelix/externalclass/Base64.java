package com.minelix.externalclass;

import java.io.FileOutputStream;
import java.io.IOException;

public class Base64 {
	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/**
	 * Writes the decoded bytes to path; line breaks in the text are skipped.
	 */
	public static void decodeToFile(String b64, String path) throws IOException {
		byte[] data;
		try {
			// Bad input throws here, before the file is opened, so a malformed text leaves no file
			// behind.
			data = java.util.Base64.getMimeDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
