/*
 * Computes the MD5 of a string's UTF-8 bytes and returns it as lowercase hex.
 */
package com.belvinix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public final class Md5Util {

	private Md5Util() {
	}

	/** UTF-8 文字的 MD5, 32 位小写十六进制 */
	public static String md5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				// Masking to 0..255 makes each byte exactly two hex digits; byte -1 becomes 255,
				// printed as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
