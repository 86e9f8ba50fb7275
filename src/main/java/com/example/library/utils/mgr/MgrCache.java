/*
 * Reads cached texts back from files in the ExCache folder under the app's cache directory. The
 * key is used unchanged as the file name. The folder is fixed when the first getInstance call
 * creates the shared instance.
 */
package com.example.library.utils.mgr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A disk cache of texts in the app's cache folder, one file per key (the callers' keys are MD5
 * names).
 */
public class MgrCache {

	private static MgrCache instance;
	private File mDir;

	private MgrCache(Context context) {
		mDir = new File(context.getApplicationContext().getCacheDir(), "ExCache");
	}

	public static synchronized MgrCache getInstance(Context context) {
		if (instance == null) {
			instance = new MgrCache(context);
		}
		return instance;
	}

	/**
	 * The cached text for key, or null when there is none.
	 */
	public String getAsString(String key) {
		File file = new File(mDir, key);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// MgrT reads to the end and swallows its own read errors, so the IOException caught
			// below can only come from opening the file, for example when it disappears after the
			// exists check. The stream is closed here because MgrT leaves it open.
			return MgrT.getInstance().getInStream2Str(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
