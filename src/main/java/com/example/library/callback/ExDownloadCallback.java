/*
 * Abstract callback for downloads, reporting size and save path on success, or a status and
 * exception on failure.
 */
package com.example.library.callback;

import com.example.library.exception.ExException;

public abstract class ExDownloadCallback {
	
	public static final int DOWN_LOAD_SUCCESS = 0;
	public static final int DOWN_LOAD_FAIL = 1;
	public static final int DOWN_LOAD_ERROR = -1;
	
	
	public abstract void onSuccess(int size, String savePath);
	public abstract void onError(int status, ExException e);
}
