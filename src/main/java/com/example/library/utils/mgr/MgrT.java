/*
 * Copies a stream into memory in 4 KB reads, and getInStream2Str decodes those bytes as UTF-8.
 */
package com.example.library.utils.mgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers.
 */
public class MgrT {

	private static MgrT instance;

	private MgrT() {
	}

	public static synchronized MgrT getInstance() {
		if (instance == null) {
			instance = new MgrT();
		}
		return instance;
	}

	/**
	 * Reads the stream to its end as UTF-8 text; what was read before an error is returned.
	 */
	public String getInStream2Str(InputStream inStream) {
		return new String(getInStream2Bytes(inStream), Charset.forName("UTF-8"));
	}

	/**
	 * Reads the stream to its end; what was read before an error is returned.
	 */
	public byte[] getInStream2Bytes(InputStream inStream) {
		// The stream is not closed here, so the caller keeps ownership of it and must close it, as
		// MgrCache does.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = inStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// A read error is only printed, and the bytes read before it are still returned.
			e.printStackTrace();
		}
		return out.toByteArray();
	}
}
