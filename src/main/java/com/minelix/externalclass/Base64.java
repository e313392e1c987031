package com.minelix.externalclass;

public class Base64 {
	public static String encodeBytes(byte[] b) { return null; }
	public static void decodeToFile(String b64, String path) throws java.io.IOException { }
}
