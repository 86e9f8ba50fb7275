/*
 * Provides one shared instance that shows short toasts of string resources through the application
 * context of its first caller. Call show from the main thread, because a toast needs a thread with
 * a Looper.
 */
package com.example.library.utils.mgr;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts on the application context.
 */
public class MgrToast {

	private static MgrToast instance;
	private Context mContext;

	private MgrToast(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized MgrToast getInstance(Context context) {
		if (instance == null) {
			instance = new MgrToast(context);
		}
		return instance;
	}

	public void show(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}
}
