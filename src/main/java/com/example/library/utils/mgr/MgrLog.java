/*
 * Provides one shared instance, created lazily under the class lock, that keeps no state.
 */
package com.example.library.utils.mgr;

/**
 * Log manager; only the accessor is used.
 */
public class MgrLog {

	private static MgrLog instance;

	private MgrLog() {
	}

	public static synchronized MgrLog getInstance() {
		if (instance == null) {
			instance = new MgrLog();
		}
		return instance;
	}
}
