package edu.bellalia.dblab.itcomp.base;

import java.nio.charset.StandardCharsets;

/** Text to bytes and back, both ways in UTF-8. */
public class Utils {
	public static byte[] getBytesFromString(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String getStringFromBytes(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
