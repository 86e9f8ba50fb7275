/*
 * Contract between LBaseActivity and a subclass: onStart and onStartNetParam supply request data,
 * while the success and error methods receive results.
 */
package com.example.library.ible;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求的回调
 */
public interface NetIble {
	
	/**
	 * Keys startTask reads from the onStartNetParam map: the object and cookie string are used for
	 * object posts, and the cache key for their cache lookup.
	 */
	public static final String NET_PARAM_OBJECT = "param_object";
	public static final String NET_PARAM_COOKIE_STR = "param_cookie_str";
	public static final String NET_PARAM_CACHE_KEY = "param_cache_key";
	/**
	 * 网络请求之前，主要用于封装请求参数
	 * @param what 对应的handler的msg.what
	 */
	public Map<String, String> onStart(int what);
	
	/**
	 * 封装请求参数
	 * @param what
	 * @return
	 */
	public Map<String, Object> onStartNetParam(int what);
	
	/**
	 * 请求返回的纯文本
	 */
	public void onSuccess(int what, String msg, boolean isCache);
	
	/**
	 * 请求返回的数据流及cookie
	 */
	public void onSuccess(int what, InputStream inStream, HashMap<String, String> cookie, boolean isCache);
	
	/**
	 * 请求错误
	 */
	public void onError(int what, int statusCode, String msg);
}
