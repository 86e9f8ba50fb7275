/*
 * Provides one shared instance, created lazily under the class lock, with no state and no other
 * methods.
 */
package com.example.library.utils.mgr;

import android.content.Context;

/**
 * Device manager; only the accessor is used.
 */
public class MgrDevice {

	private static MgrDevice instance;

	private MgrDevice() {
	}

	public static synchronized MgrDevice getInstance(Context context) {
		if (instance == null) {
			instance = new MgrDevice();
		}
		return instance;
	}
}
