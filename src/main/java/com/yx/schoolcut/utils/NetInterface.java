/*
 * Callbacks that NetUtils uses to report parsed results, HTTP failures, download progress and an
 * expired token.
 */
package com.yx.schoolcut.utils;

import com.lidroid.xutils.exception.HttpException;

public interface NetInterface {
	public void onSuccess(Object obj);
	
	public void onFailure(HttpException error, String msg);
	
	public void onLoading(long total, long current, boolean isUploading);
	
	//token失效，要重新验证
	public void ontokenInValid();

}
