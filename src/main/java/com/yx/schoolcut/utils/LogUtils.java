/*
 * Wraps Log.d with a tag taken from the caller's context class.
 */
package com.yx.schoolcut.utils;

import android.content.Context;
import android.util.Log;

/**
 * Debug log, tagged with the class of the context that logs.
 */
public class LogUtils {

	public static void showLog(Context context, String msg) {
		String tag = context == null ? "SchoolCut" : context.getClass().getSimpleName();
		// String.valueOf turns a null msg into the text "null".
		Log.d(tag, String.valueOf(msg));
	}
}
