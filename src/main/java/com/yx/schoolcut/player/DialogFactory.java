/*
 * Shows long toasts on the activity registered last; messages shown before any registration are
 * dropped silently.
 */
package com.yx.schoolcut.player;

import android.app.Activity;
import android.widget.Toast;

/**
 * 直播采集的提示都显示在注册的页面上.
 */
public class DialogFactory {
	private static Activity activity = null;

	public static void register(Activity a) {
		activity = a;
	}

	public static void show(String text) {
		if (activity != null) {
			Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
		}
	}
}
