/*
 * Runs each request on a small pool of background threads. The public send methods build a URL or
 * a body with its content type, and execute queues the work. request then performs one
 * HttpURLConnection exchange, reads the whole answer into memory and posts exactly one callback to
 * the main-thread handler. The shared instance keeps the application context, which is used only
 * for the connectivity check.
 */
package com.example.library.utils.mgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.example.library.callback.ExRequestCallback;
import com.example.library.exception.ExException;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP requests on background threads. Each callback runs on the main thread, once: onSuccess
 * with the whole body as a stream and the cookies the server set (name to value) for a 2xx
 * answer; onError with the HTTP status for any other answer, REQUEST_TIMEOUT when the server
 * does not answer in time, REQUEST_UNAVAILABLE when it cannot be reached and REQUEST_FAIL for
 * any other I/O failure.
 */
public class MgrNet {

	/**
	 * Applies to both the connect and the read timeout, so a single request can wait longer than
	 * 20 s in total.
	 */
	private static final int TIMEOUT = 20 * 1000;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static MgrNet instance;
	private Context mContext;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * At most four requests run at once and later ones wait in the queue. The threads are daemons,
	 * so they do not keep the VM alive.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "MgrNet");
			thread.setDaemon(true);
			return thread;
		}
	});

	private MgrNet(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized MgrNet getInstance(Context context) {
		if (instance == null) {
			instance = new MgrNet(context);
		}
		return instance;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo returns null, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * GET url with params as the query string.
	 */
	public void sendAsyncGet(String url, Map<String, String> params, ExRequestCallback callback) {
		// A null body leaves the connection on its default method, GET, and sends no Content-Type.
		execute(MgrString.getInstance().getGenerateUrl(url, params), null, null, null, callback);
	}

	/**
	 * POST params as a form (application/x-www-form-urlencoded, UTF-8).
	 */
	public void sendAsyncPost(String url, Map<String, String> params, ExRequestCallback callback) {
		// Null or empty params produce an empty body that is still non-null, so the request is
		// still a POST, with Content-Length 0.
		byte[] body = MgrString.getInstance().getQuery(params).getBytes(UTF8);
		execute(url, body, "application/x-www-form-urlencoded; charset=UTF-8", null, callback);
	}

	/**
	 * POST an object: a byte[] as it is, a String as its UTF-8 text, anything else as Gson JSON.
	 * cookieStore, when given, is sent as the Cookie header.
	 */
	public void sendAsyncPostWithEnity(String url, Object entity, String cookieStore, ExRequestCallback callback) {
		byte[] body;
		String contentType;
		// The type checks choose the Content-Type. A byte[] goes as octet-stream, and a String is
		// sent unchanged under a JSON type without being checked.
		if (entity instanceof byte[]) {
			body = (byte[]) entity;
			contentType = "application/octet-stream";
		} else if (entity instanceof String) {
			body = ((String) entity).getBytes(UTF8);
			contentType = "application/json; charset=UTF-8";
		} else {
			body = new Gson().toJson(entity).getBytes(UTF8);
			contentType = "application/json; charset=UTF-8";
		}
		execute(url, body, contentType, cookieStore, callback);
	}

	private void execute(final String url, final byte[] body, final String contentType, final String cookie,
			final ExRequestCallback callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				request(url, body, contentType, cookie, callback);
			}
		});
	}

	private void request(String url, byte[] body, String contentType, String cookie, final ExRequestCallback callback) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A null or empty cookie string sends no Cookie header.
			if (cookie != null && cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// This must come before getOutputStream. It streams the body without buffering it
				// and sets Content-Length to body.length.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			final int status = conn.getResponseCode();
			// Answers of 400 and above carry their body in the error stream. That stream can be
			// null when there is no body, and then data is an empty array.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			// The body is copied into memory because conn is disconnected in finally before the
			// posted callback runs.
			final byte[] data = in == null ? new byte[0] : readAll(in);
			if (status >= 200 && status < 300) {
				final HashMap<String, String> cookies = new HashMap<String, String>();
				// The status line comes back as an entry with a null key, and calling
				// equalsIgnoreCase on the literal skips it. One Set-Cookie header can hold several
				// cookies. A later cookie with the same name overwrites an earlier one, for
				// example two sid cookies leave the last value.
				for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
					if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
						for (String header : field.getValue()) {
							for (HttpCookie c : HttpCookie.parse(header)) {
								cookies.put(c.getName(), c.getValue());
							}
						}
					}
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(new ByteArrayInputStream(data), cookies);
					}
				});
			} else {
				error(callback, status, new ExException("HTTP " + status + ": " + new String(data, UTF8)));
			}
		} catch (SocketTimeoutException e) {
			error(callback, ExRequestCallback.REQUEST_TIMEOUT, new ExException(e));
		} catch (ConnectException e) {
			error(callback, ExRequestCallback.REQUEST_UNAVAILABLE, new ExException(e));
		} catch (UnknownHostException e) {
			error(callback, ExRequestCallback.REQUEST_UNAVAILABLE, new ExException(e));
		} catch (IOException e) {
			error(callback, ExRequestCallback.REQUEST_FAIL, new ExException(e));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts onError to the main thread, the same thread onSuccess runs on.
	 */
	private void error(final ExRequestCallback callback, final int status, final ExException e) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(status, e);
			}
		});
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed here even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}
}
