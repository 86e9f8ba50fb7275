/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * holds the HttpMethod enum HttpUtils.send takes.
 */
package com.lidroid.xutils.http.client;

public final class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		/**
		 * Only GET and POST; xUtils 2 also has PUT, DELETE and more.
		 */
		GET, POST
	}
}
