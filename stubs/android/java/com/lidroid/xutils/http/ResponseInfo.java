/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * what RequestCallBack.onSuccess receives; result is the body text (send) or the file (download).
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
