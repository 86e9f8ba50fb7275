/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls: its internal
 * part, which carries a request out through OkHttp 2 on a worker thread and hands the outcome to
 * the main looper. The xUtils 3 replacement (org.xutils.HttpManager) uses the same path.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Carries xUtils-style requests out through OkHttp on a pool worker, with progress reported at
 * most every 100 ms. send and download both make an HttpHandler and call deliverStart on the
 * caller's thread. On the worker, each checks cancellation, builds the request with buildRequest
 * and runs it through execute, which retries failed calls and gives the handler each new Call. The
 * body is then copied through copy. send decodes the text with the answer's charset and caches GET
 * results as {text, expiry ms} entries. download resumes a partly written file with a Range
 * header, treating 416 as already complete and appending only on 206.
 */
public final class OkHttpBridge {

	private static final OkHttpClient BASE = new OkHttpClient();
	private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
	private static final long PROGRESS_INTERVAL_NANOS = 100L * 1000 * 1000;

	private OkHttpBridge() {
	}

	/** A client with these timeouts (ms); retryOnConnectionFailure lets OkHttp retry by itself. */
	public static OkHttpClient client(int connTimeout, int soTimeout, boolean retryOnConnectionFailure) {
		OkHttpClient client = BASE.clone();
		client.setConnectTimeout(connTimeout, TimeUnit.MILLISECONDS);
		client.setReadTimeout(soTimeout, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(soTimeout, TimeUnit.MILLISECONDS);
		client.setRetryOnConnectionFailure(retryOnConnectionFailure);
		return client;
	}

	/** A pool of size daemon worker threads that end when idle. */
	public static ThreadPoolExecutor newPool(int size) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "xutils-http");
						t.setDaemon(true);
						return t;
					}
				});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	public static void toMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * GET puts fields in the query string; POST sends them as a form, or as a multipart form
	 * when files ({name, File} pairs) are given.
	 */
	public static Request buildRequest(String method, String url, List<String[]> headers,
			List<String[]> fields, List<Object[]> files) {
		Request.Builder builder = new Request.Builder();
		if ("GET".equals(method)) {
			if (fields.isEmpty()) {
				builder.url(url);
			} else {
				HttpUrl parsed = HttpUrl.parse(url);
				if (parsed == null) {
					throw new IllegalArgumentException("unexpected url: " + url);
				}
				HttpUrl.Builder query = parsed.newBuilder();
				for (String[] field : fields) {
					query.addQueryParameter(field[0], field[1]);
				}
				builder.url(query.build());
			}
			builder.get();
		} else {
			RequestBody body;
			if (files.isEmpty()) {
				FormEncodingBuilder form = new FormEncodingBuilder();
				for (String[] field : fields) {
					form.add(field[0], field[1]);
				}
				body = form.build();
			} else {
				MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
				for (String[] field : fields) {
					form.addFormDataPart(field[0], field[1]);
				}
				for (Object[] part : files) {
					File file = (File) part[1];
					form.addFormDataPart((String) part[0], file.getName(), RequestBody.create(OCTET_STREAM, file));
				}
				body = form.build();
			}
			builder.url(url).method(method, body);
		}
		for (String[] header : headers) {
			builder.addHeader(header[0], header[1]);
		}
		return builder.build();
	}

	/** The body as text, in the charset the answer names or else in defaultCharset. */
	public static String readText(ResponseBody body, String defaultCharset) throws IOException {
		return decode(body, body.bytes(), defaultCharset);
	}

	/**
	 * xUtils 2 send: the body text comes back as the result. A GET answer is kept in cache (when
	 * given) for cacheExpiry ms and a repeat of the same GET with the same headers is answered
	 * from it.
	 */
	public static <T> HttpHandler<T> send(Executor pool, final OkHttpClient client, final String charset,
			final int retryCount, final long cacheExpiry, final Map<String, Object[]> cache, final String method,
			final String url, RequestParams params, RequestCallBack<T> callBack) {
		final HttpHandler<T> handler = new HttpHandler<T>(callBack);
		final RequestParams p = params != null ? params : new RequestParams();
		handler.deliverStart();
		pool.execute(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				if (handler.isCancelled()) {
					return;
				}
				try {
					String key = null;
					if (cache != null && cacheExpiry > 0 && "GET".equals(method)) {
						key = cacheKey(url, p);
						String cached = fromCache(cache, key);
						if (cached != null) {
							handler.deliverSuccess((T) cached);
							return;
						}
					}
					Request request = buildRequest(method, url, p.headers, p.bodyParams, p.fileParams);
					Response response = execute(handler, client, request, retryCount);
					if (!response.isSuccessful()) {
						response.body().close();
						handler.deliverFailure(new HttpException(response.code(), response.message()));
						return;
					}
					ResponseBody body = response.body();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					InputStream in = body.byteStream();
					try {
						if (!copy(in, bytes, handler, body.contentLength(), 0)) {
							return;
						}
					} finally {
						in.close();
					}
					String text = decode(body, bytes.toByteArray(), charset);
					if (key != null) {
						synchronized (cache) {
							cache.put(key, new Object[] { text, System.currentTimeMillis() + cacheExpiry });
						}
					}
					handler.deliverSuccess((T) text);
				} catch (Exception e) {
					if (!handler.isCancelled()) {
						handler.deliverFailure(new HttpException(e));
					}
				}
			}
		});
		return handler;
	}

	/**
	 * xUtils 2 download: writes the body to target and passes the File as the result. autoResume
	 * asks only for the rest of a partly written file; autoRename gives the file the name the
	 * answer's Content-Disposition names.
	 */
	public static HttpHandler<File> download(Executor pool, final OkHttpClient client, final int retryCount,
			final String url, final String target, final boolean autoResume, final boolean autoRename,
			RequestCallBack<File> callBack) {
		final HttpHandler<File> handler = new HttpHandler<File>(callBack);
		handler.deliverStart();
		pool.execute(new Runnable() {
			@Override
			public void run() {
				if (handler.isCancelled()) {
					return;
				}
				try {
					File file = new File(target);
					long start = 0;
					List<String[]> headers = Collections.emptyList();
					if (autoResume && file.isFile() && file.length() > 0) {
						start = file.length();
						headers = Collections.singletonList(new String[] { "Range", "bytes=" + start + "-" });
					}
					Request request = buildRequest("GET", url, headers, Collections.<String[]>emptyList(),
							Collections.<Object[]>emptyList());
					Response response = execute(handler, client, request, retryCount);
					if (start > 0 && response.code() == 416) {
						// The file is already complete.
						response.body().close();
						handler.deliverSuccess(file);
						return;
					}
					if (!response.isSuccessful()) {
						response.body().close();
						handler.deliverFailure(new HttpException(response.code(), response.message()));
						return;
					}
					boolean append = start > 0 && response.code() == 206;
					if (!append) {
						start = 0;
					}
					File parent = file.getAbsoluteFile().getParentFile();
					if (parent != null && !parent.isDirectory()) {
						parent.mkdirs();
					}
					ResponseBody body = response.body();
					long length = body.contentLength();
					InputStream in = body.byteStream();
					OutputStream out = new FileOutputStream(file, append);
					boolean done;
					try {
						done = copy(in, out, handler, length < 0 ? -1 : start + length, start);
					} finally {
						in.close();
						out.close();
					}
					if (!done) {
						return;
					}
					if (autoRename) {
						String name = fileName(response.header("Content-Disposition"));
						if (name != null) {
							File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
							if (!renamed.equals(file.getAbsoluteFile()) && file.renameTo(renamed)) {
								file = renamed;
							}
						}
					}
					handler.deliverSuccess(file);
				} catch (Exception e) {
					if (!handler.isCancelled()) {
						handler.deliverFailure(new HttpException(e));
					}
				}
			}
		});
		return handler;
	}

	/** Runs the call, trying again up to retryCount times when it gets no answer. */
	private static Response execute(HttpHandler<?> handler, OkHttpClient client, Request request, int retryCount)
			throws IOException {
		for (int attempt = 0;; attempt++) {
			Call call = client.newCall(request);
			handler.setCall(call);
			try {
				return call.execute();
			} catch (IOException e) {
				if (handler.isCancelled() || attempt >= retryCount) {
					throw e;
				}
			}
		}
	}

	/** Copies in to out, reporting progress; false when the handler was cancelled on the way. */
	private static boolean copy(InputStream in, OutputStream out, HttpHandler<?> handler, long total, long current)
			throws IOException {
		byte[] buffer = new byte[8192];
		long lastReport = System.nanoTime();
		int n;
		while ((n = in.read(buffer)) != -1) {
			if (handler.isCancelled()) {
				return false;
			}
			out.write(buffer, 0, n);
			current += n;
			long now = System.nanoTime();
			if (now - lastReport >= PROGRESS_INTERVAL_NANOS) {
				lastReport = now;
				handler.deliverLoading(total, current);
			}
		}
		if (handler.isCancelled()) {
			return false;
		}
		handler.deliverLoading(total, current);
		return true;
	}

	private static String decode(ResponseBody body, byte[] bytes, String defaultCharset) {
		MediaType type = body.contentType();
		Charset charset = type != null ? type.charset(null) : null;
		if (charset == null) {
			charset = Charset.forName(defaultCharset);
		}
		return new String(bytes, charset);
	}

	private static String cacheKey(String url, RequestParams params) {
		StringBuilder key = new StringBuilder(url);
		for (String[] header : params.headers) {
			key.append('\n').append(header[0]).append(':').append(header[1]);
		}
		for (String[] field : params.bodyParams) {
			key.append('\n').append(field[0]).append('=').append(field[1]);
		}
		return key.toString();
	}

	private static String fromCache(Map<String, Object[]> cache, String key) {
		synchronized (cache) {
			Object[] entry = cache.get(key);
			if (entry == null) {
				return null;
			}
			if ((Long) entry[1] < System.currentTimeMillis()) {
				cache.remove(key);
				return null;
			}
			return (String) entry[0];
		}
	}

	/** The filename="..." part of a Content-Disposition header, or null. */
	private static String fileName(String disposition) {
		if (disposition == null) {
			return null;
		}
		int i = disposition.indexOf("filename=");
		if (i < 0) {
			return null;
		}
		String name = disposition.substring(i + "filename=".length()).trim();
		int end = name.indexOf(';');
		if (end >= 0) {
			name = name.substring(0, end).trim();
		}
		if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
			name = name.substring(1, name.length() - 1);
		}
		name = new File(name).getName();
		return name.length() > 0 ? name : null;
	}
}
