/*
 * Keeps one shared, lazily created instance that resolves string resources.
 */
package com.example.library.utils.mgr;

import android.content.Context;

/**
 * Resource access through the application context.
 */
public class MgrAndroid {

	private static MgrAndroid instance;
	private Context mContext;

	private MgrAndroid(Context context) {
		// Only the application context is kept, so the shared instance never holds an activity,
		// and the first caller's context decides which application context is used.
		mContext = context.getApplicationContext();
	}

	public static synchronized MgrAndroid getInstance(Context context) {
		if (instance == null) {
			instance = new MgrAndroid(context);
		}
		return instance;
	}

	public String string(int resId) {
		return mContext.getString(resId);
	}
}
