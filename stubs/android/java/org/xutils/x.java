/*
 * Working replacement for xUtils 3 (org.xutils), written from the app's calls:
 * x.Ext.init(application) at start-up, then x.http() for requests.
 */
package org.xutils;

import android.app.Application;

public final class x {

	private static HttpManager http;

	private x() {
	}

	public static synchronized HttpManager http() {
		if (http == null) {
			http = new HttpManager();
		}
		return http;
	}

	/**
	 * Ext.init ignores its application here; xUtils 3 keeps it for x.app().
	 */
	public static class Ext {

		private Ext() {
		}

		/** The requests need nothing from the application. */
		public static void init(Application application) {
		}
	}
}
