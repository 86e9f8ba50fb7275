/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * sends requests and downloads files through OkHttp 2 on worker threads; the RequestCallBack
 * runs on the main looper. The config* settings apply to the requests this instance sends next.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.OkHttpBridge;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class HttpUtils {

	private int connTimeout = 15 * 1000;
	private int soTimeout = 15 * 1000;
	private String charset = "UTF-8";
	private int retryCount = 3;
	private int threadPoolSize = 3;
	private long currentCacheExpiry = -1;
	/**
	 * This is 0 here, so without a configured expiry no answer is reused, while xUtils 2 starts
	 * from a 60-second default.
	 */
	private long defaultCacheExpiry = 0;
	/**
	 * The cache and the pool belong to this instance here, while xUtils 2 shares one HTTP cache
	 * and one request executor among all HttpUtils, so its configRequestThreadPoolSize changes
	 * every instance.
	 */
	private final Map<String, Object[]> cache = new HashMap<String, Object[]>();
	private ThreadPoolExecutor pool;

	public HttpUtils() {
	}

	public HttpUtils(int connTimeout) {
		this.connTimeout = connTimeout;
		this.soTimeout = connTimeout;
	}

	/** How long (ms) a GET answer is reused for the same request; 0 = not at all. */
	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		currentCacheExpiry = expiry;
		return this;
	}

	/** The cache time (ms) used when no current expiry is set. */
	public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
		defaultCacheExpiry = expiry;
		return this;
	}

	/** How many requests of this instance run at the same time. */
	public synchronized HttpUtils configRequestThreadPoolSize(int size) {
		if (pool != null && size != threadPoolSize) {
			if (size > threadPoolSize) {
				pool.setMaximumPoolSize(size);
				pool.setCorePoolSize(size);
			} else {
				pool.setCorePoolSize(size);
				pool.setMaximumPoolSize(size);
			}
		}
		threadPoolSize = size;
		return this;
	}

	/** The charset of answers that name none. */
	public HttpUtils configResponseTextCharset(String charset) {
		this.charset = charset;
		return this;
	}

	/** Read timeout (ms). */
	public HttpUtils configSoTimeout(int timeout) {
		soTimeout = timeout;
		return this;
	}

	/** Connect timeout (ms). */
	public HttpUtils configTimeout(int timeout) {
		connTimeout = timeout;
		return this;
	}

	/** How many times a request that got no answer is tried again. */
	public HttpUtils configRequestRetryCount(int count) {
		retryCount = count;
		return this;
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	/** The answer's body text is the result. */
	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		long expiry = currentCacheExpiry >= 0 ? currentCacheExpiry : defaultCacheExpiry;
		return OkHttpBridge.send(pool(), client(), charset, retryCount, expiry, cache, method.name(), url, params,
				callBack);
	}

	public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
		return download(url, target, false, false, callBack);
	}

	/** Writes the answer to target; the File is the result. */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		return OkHttpBridge.download(pool(), client(), retryCount, url, target, autoResume, autoRename, callBack);
	}

	private OkHttpClient client() {
		return OkHttpBridge.client(connTimeout, soTimeout, retryCount > 0);
	}

	private synchronized ThreadPoolExecutor pool() {
		if (pool == null) {
			pool = OkHttpBridge.newPool(threadPoolSize);
		}
		return pool;
	}
}
