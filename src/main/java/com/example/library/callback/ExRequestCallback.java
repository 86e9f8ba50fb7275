/*
 * Abstract callback for network requests; LBaseActivity implements it to repost results through
 * its handler. The constants name status codes, with 408 matching the HTTP timeout code.
 */
package com.example.library.callback;

import com.example.library.exception.ExException;

import java.io.InputStream;
import java.util.HashMap;

public abstract class ExRequestCallback {
	public static final int REQUEST_TIMEOUT = 408;
	public static final int REQUEST_UNAVAILABLE = 600;
	public static final int REQUEST_FAIL = -1;
	public static final int REQUEST_ERROR = 1;
	
	public abstract void onSuccess(InputStream inStream, HashMap<String,String> cookieMap);
	public abstract void onError(int statusCode, ExException e);
}
