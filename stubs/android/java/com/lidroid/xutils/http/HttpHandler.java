/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * the handle HttpUtils.send / download return. It tells how far the request got and cancels it;
 * after cancel() the callback hears nothing more.
 */
package com.lidroid.xutils.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.squareup.okhttp.Call;

public class HttpHandler<T> {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private final RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile boolean cancelled;
	private volatile Call call;

	HttpHandler(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	/** Stops the request; no callback method runs after this. */
	public void cancel() {
		cancelled = true;
		state = State.CANCELLED;
		Call c = call;
		if (c != null) {
			c.cancel();
		}
	}

	boolean isCancelled() {
		return cancelled;
	}

	void setRunning(State running) {
		if (!cancelled) {
			state = running;
		}
	}

	/** Remembers the OkHttp call under way so that cancel() can stop it. */
	void setCall(Call c) {
		call = c;
		if (cancelled) {
			c.cancel();
		}
	}

	// The deliveries below run on the main looper and are dropped once the handler is cancelled.
	// The final state is set there too, so a cancel() that comes before the delivery wins.

	void deliverStart() {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					callBack.onStart();
				}
			}
		});
	}

	void deliverLoading(final long total, final long current) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					callBack.onLoading(total, current, false);
				}
			}
		});
	}

	void deliverSuccess(final T result) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					return;
				}
				state = State.SUCCESS;
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	void deliverFailure(final HttpException error, final String msg) {
		OkHttpBridge.toMain(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					return;
				}
				state = State.FAILURE;
				callBack.onFailure(error, msg);
			}
		});
	}
}
