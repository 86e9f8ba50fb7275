/*
 * Lazily created holder that gives every caller the same Gson.
 */
package com.yx.schoolcut.utils;

import com.google.gson.Gson;

/**
 * One shared Gson.
 */
public class JsonUtil {

	private static JsonUtil instance;
	private Gson gson = new Gson();

	/**
	 * synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized JsonUtil getInstance() {
		if (instance == null) {
			instance = new JsonUtil();
		}
		return instance;
	}

	public Gson GetGson() {
		return gson;
	}
}
