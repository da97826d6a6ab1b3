/*
 * Computes MD5 digests of a file's bytes or of a string's UTF-8 bytes and returns them as
 * lowercase hexadecimal text. Each public method delegates to a private digest routine and then
 * adjusts the result.
 */
package com.lorrorix.framework.util;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

@SuppressLint("DefaultLocale")
public class Md5Helper {

	/**
	 * Returns null when the path is not a regular file or when reading it throws.
	 */
	public static String hashFile(File file) {
		String hash = digestFile(file);
		return hash == null ? null : hash.toLowerCase();
	}

	// Middle 16 hex characters of the 32-character MD5 digest.
	public static String shortHash(String text) {
		return digestString(text).toLowerCase().substring(8, 24);
	}

	private static String digestFile(File file) {
		if (!file.isFile())
			return null;
		int len = 1024;
		byte[] buffer = new byte[len];
		int read = 0;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			FileInputStream is = new FileInputStream(file);
			while ((read = is.read(buffer, 0, len)) != -1) {
				digest.update(buffer, 0, read);
			}

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// %032x pads the unsigned value with leading zeros to 32 characters.
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}

	private static String digestString(String text) {
		String s = null;
		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// toString(16) drops leading zero digits: a digest whose first byte is 0x0f yields 31
		// characters, and the loop below adds one zero.
		s = new BigInteger(1, digest.digest()).toString(16);
		// Left-pad with zeros to the full 32 hex characters.
		int len = 32;
		for (int x = 0, m = len - s.length(); x < m; x++) {
			s = "0" + s;
		}
		return s;
	}
}
