/*
 * Computes SHA-256 and MD5 digests of UTF-8 text and returns them as lowercase hex. Both public
 * hashes go through one private digest helper, so they share the same encoding and formatting.
 */
package com.dalronia.mapp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's hashes, as lowercase hex strings.
 */
public final class HashUtil {

	/**
	 * The database key for a secret: its SHA-256.
	 */
	public static String derivePassword(String secret) {
		return digest("SHA-256", secret);
	}

	/**
	 * The MD5 of a text, as the server computes it too (e.g. the menu hash).
	 */
	public static String hashString(String text) {
		return digest("MD5", text);
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		// The & 0xff mask keeps negative bytes from sign-extending: byte -1 becomes "ff" and not
		// "ffffffff", and %02x pads 10 to "0a".
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static String digest(String algorithm, String text) {
		try {
			// The text is encoded as UTF-8 first, so the same string hashes the same whatever the
			// platform's default charset is.
			return toHexString(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256 and MD5, so this only wraps a checked
			// exception that does not occur in practice.
			throw new IllegalStateException(e);
		}
	}
}
