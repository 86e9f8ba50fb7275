/*
 * Working replacement for xUtils 3 (org.xutils), written from the app's calls: what x.http()
 * returns. get/post send the request through OkHttp 2 (the same path as the xUtils 2
 * replacement) on a worker thread and call back on the main looper: onSuccess(body text) for a
 * 2xx answer, else onError(ex, false); then onFinished.
 */
package org.xutils;

import com.lidroid.xutils.http.OkHttpBridge;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;

public final class HttpManager {

	private static final int READ_TIMEOUT = 15 * 1000;

	private final Executor pool = OkHttpBridge.newPool(3);

	HttpManager() {
	}

	/**
	 * Returns nothing, whereas xUtils 3 returns a Callback.Cancelable; nothing can cancel a
	 * request here, so onCancelled is never called.
	 */
	public void get(RequestParams params, Callback.CommonCallback<String> callback) {
		request("GET", params, callback);
	}

	public void post(RequestParams params, Callback.CommonCallback<String> callback) {
		request("POST", params, callback);
	}

	private void request(final String method, final RequestParams params,
			final Callback.CommonCallback<String> callback) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Request request = OkHttpBridge.buildRequest(method, params.getUri(), params.getHeaders(),
							params.getBodyParams(), Collections.<Object[]>emptyList());
					Response response = OkHttpBridge.client(params.getConnectTimeout(), READ_TIMEOUT, true)
							.newCall(request).execute();
					if (!response.isSuccessful()) {
						response.body().close();
						// A non-2xx answer reaches onError as a plain IOException rather than
						// xUtils's HttpException.
						deliverError(new IOException("HTTP " + response.code() + " " + response.message()), callback);
						return;
					}
					deliverSuccess(OkHttpBridge.readText(response.body(), "UTF-8"), callback);
				} catch (Exception e) {
					deliverError(e, callback);
				}
			}
		});
	}

	private static void deliverSuccess(final String result, final Callback.CommonCallback<String> callback) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onSuccess(result);
				} catch (Throwable ex) {
					callback.onError(ex, true);
				}
				callback.onFinished();
			}
		});
	}

	private static void deliverError(final Throwable ex, final Callback.CommonCallback<String> callback) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				callback.onError(ex, false);
				callback.onFinished();
			}
		});
	}
}
