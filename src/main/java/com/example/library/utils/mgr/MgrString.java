/*
 * Builds URL-encoded query strings. getQuery joins the encoded pairs, getGenerateUrl attaches them
 * to a URL, and isEmpty is the shared null-or-empty test.
 */
package com.example.library.utils.mgr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * String helpers for requests.
 */
public class MgrString {

	private static MgrString instance;

	private MgrString() {
	}

	public static synchronized MgrString getInstance() {
		if (instance == null) {
			instance = new MgrString();
		}
		return instance;
	}

	public boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * url plus the params as a UTF-8 encoded query string (url unchanged when there are none).
	 */
	public String getGenerateUrl(String url, Map<String, String> params) {
		String query = getQuery(params);
		if (isEmpty(query)) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	/**
	 * k1=v1&k2=v2, UTF-8 encoded; "" for no params.
	 */
	public String getQuery(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			// Pairs come in the map's iteration order, so a HashMap gives no fixed order.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			}
		}
		return sb.toString();
	}

	private String encode(String str) {
		try {
			// A null key or value is encoded as empty text, so a null value for a gives a=.
			return URLEncoder.encode(str == null ? "" : str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
