/*
 * Each call builds its own Cipher, since Cipher objects hold state between calls; this lets
 * threads encrypt at the same time.
 */
package com.yx.schoolcut.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the postparam JSON that the app sends to its server: Triple-DES (DESede/ECB/PKCS5Padding)
 * of the UTF-8 text, as Base64 without line breaks. The server decrypts with the same key.
 */
public class DES {

	private static final String KEY = "SchoolCut3DesProtocolKey";// 24 bytes
	private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";

	public static String encrypt3DES(String json) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(Charset.forName("US-ASCII")), "DESede"));
			// PKCS5 always pads to a multiple of 8 bytes: a 10-byte JSON becomes 16 bytes (24
			// Base64 chars), and a 16-byte JSON becomes 24 bytes (32 chars). A null json throws
			// here and leaves wrapped by the catch below.
			byte[] data = cipher.doFinal(json.getBytes(Charset.forName("UTF-8")));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			// Only a platform without DESede gets here
			throw new IllegalStateException(e);
		}
	}
}
