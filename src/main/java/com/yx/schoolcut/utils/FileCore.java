/*
 * Builds the app folder path once and creates the folder and files in it on demand.
 */
package com.yx.schoolcut.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * The app folder on external storage (the same SchoolCut folder MyDialogUtils writes the camera
 * picture to). AppFolder ends with a separator, so callers append a file name.
 */
public class FileCore {

	/**
	 * Computed once when the class loads; it is public and not final, so any code can point it
	 * elsewhere.
	 */
	public static String AppFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "SchoolCut" + File.separator;

	public static void createAppFolder() {
		File folder = new File(AppFolder);
		if (!folder.exists()) {
			// A failed mkdirs is not reported here; createSdFile then fails in createNewFile with
			// an IOException.
			folder.mkdirs();
		}
	}

	/**
	 * 在应用目录下创建文件（已存在则直接返回）
	 */
	public static File createSdFile(String name) throws IOException {
		createAppFolder();
		File file = new File(AppFolder + name);
		file.createNewFile();
		return file;
	}
}
