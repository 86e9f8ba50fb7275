/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * the callback of HttpUtils.send / download. Every method runs on the main looper.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	/** Called once, before the request goes out. */
	public void onStart() {
	}

	/** Progress of the answer's body: total is its length (-1 when unknown), current the bytes so far. */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	/** A 2xx answer; responseInfo.result holds the body text or the downloaded file. */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** No answer, or an answer outside 2xx. */
	public abstract void onFailure(HttpException error, String msg);
}
