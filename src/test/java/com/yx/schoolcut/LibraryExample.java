/*
 * Sends requests through the library's request path. Screen registers itself as the NetIble in
 * exInitBundle, then exInitAfter sends a GET, a POST and a GET for a missing file through
 * startTask. Each answer comes back to onSuccess (text, then stream) or to onError, and show
 * prints it and adds it to got. run starts the StubServer and waits until five lines have arrived.
 */
package com.yx.schoolcut;

import com.example.library.base.LBaseActivity;
import com.example.library.ible.NetIble;
import com.example.library.utils.MgrUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The library's example: a screen built on LBaseActivity sends a GET and a POST to the stub server with startTask and
 * hears back through its NetIble, printing each text, the stream's bytes and one error status.
 * Run with `mvn test -Dtest=LibraryExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	static final String HOST = "http://app.videoapp.example/";

	@Test
	public void run() throws Exception {
		StubServer.start();
		final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Five lines: the two answered requests give a text and a stream line each, and the
		// missing file gives one error, so 2 × 2 + 1.
		TestSupport.await(() -> screen.got.size() == 5);
	}

	/** Sends its requests once shown; the library hands each result back on the main thread. */
	public static class Screen extends LBaseActivity implements NetIble {
		final List<String> got = new ArrayList<String>();

		@Override
		protected int exInitLayout() {
			return R.layout.activity_about;
		}

		@Override
		protected void exInitBundle() {
			// Registers this screen to hear the results of the startTask calls made in
			// exInitAfter.
			initIble(this);
		}

		@Override
		protected void exInitView() {
		}

		@Override
		protected void exInitAfter() {
			send(HOST + "files/protocol.html", 1, NET_METHOD_GET);
			send(HOST + "api/pub/conf", 2, NET_METHOD_POST);
			send(HOST + "files/missing.html", 3, NET_METHOD_GET);
		}

		void send(String url, int what, int method) {
			// The request number what comes back with every callback, which is how the lines tell
			// the requests apart.
			startTask(url, what, false, method, false);
		}

		@Override
		public Map<String, String> onStart(int what) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("postparam", "{}");
			return params;
		}

		@Override
		public Map<String, Object> onStartNetParam(int what) {
			// Parameters for an object POST: the body, and the key its answer is cached under.
			// LibraryTest sends such a request as what 4.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(NET_PARAM_OBJECT, "{\"content\":\"好用\"}");
			params.put(NET_PARAM_CACHE_KEY, "feedback");
			return params;
		}

		@Override
		public void onSuccess(int what, String msg, boolean isCache) {
			show(what + " text: " + msg);
		}

		@Override
		public void onSuccess(int what, InputStream inStream, HashMap<String, String> cookie, boolean isCache) {
			// The stream is read into a byte array only to report its length.
			show(what + " stream: " + MgrUtils.T().getInStream2Bytes(inStream).length + " bytes");
		}

		@Override
		public void onError(int what, int statusCode, String msg) {
			show(what + " error: " + statusCode);
		}

		void show(String line) {
			System.out.println(line);
			got.add(line);
		}
	}
}
