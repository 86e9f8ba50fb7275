/*
 * Hashes the UTF-8 bytes of a text with MD5 and writes each of the 16 digest bytes as two hex
 * digits. There is one shared, lazily created instance.
 */
package com.example.library.utils.mgr;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text as 32 lower-case hex digits.
 */
public class MgrMD5 {

	private static MgrMD5 instance;

	private MgrMD5() {
	}

	public static synchronized MgrMD5 getInstance() {
		if (instance == null) {
			instance = new MgrMD5();
		}
		return instance;
	}

	/**
	 * null for null.
	 */
	public String getMD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into the int 255, so it
				// prints as ff and never as a sign-extended ffffffff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
