/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * the handle HttpUtils.send / download return. It tells whether the request has ended (and how)
 * and cancels it; after cancel() the callback hears nothing more.
 */
package com.lidroid.xutils.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.squareup.okhttp.Call;

public class HttpHandler<T> {

	public enum State {
		/**
		 * Unlike xUtils 2, there are no STARTED or LOADING states; a running request stays WAITING
		 * until it ends or is cancelled.
		 */
		WAITING, FAILURE, CANCELLED, SUCCESS
	}

	private final RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile Call call;

	HttpHandler(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	/** Stops the request; no callback method runs after this. */
	public void cancel() {
		state = State.CANCELLED;
		Call c = call;
		if (c != null) {
			c.cancel();
		}
	}

	boolean isCancelled() {
		return state == State.CANCELLED;
	}

	/** Remembers the OkHttp call under way so that cancel() can stop it. */
	void setCall(Call c) {
		call = c;
		if (isCancelled()) {
			c.cancel();
		}
	}

	// The deliveries below run on the main looper and are dropped once the handler is cancelled.
	// The final state is set there too, so a cancel() that comes before the delivery wins.

	void deliverStart() {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (!isCancelled()) {
					callBack.onStart();
				}
			}
		});
	}

	void deliverLoading(final long total, final long current) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (!isCancelled()) {
					// Always false here, as only the answer's body is tracked; xUtils 2 also
					// reports upload progress.
					callBack.onLoading(total, current, false);
				}
			}
		});
	}

	void deliverSuccess(final T result) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (isCancelled()) {
					return;
				}
				state = State.SUCCESS;
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	/** onFailure(error, its message). */
	void deliverFailure(final HttpException error) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (isCancelled()) {
					return;
				}
				state = State.FAILURE;
				callBack.onFailure(error, error.getMessage());
			}
		});
	}
}
