package com.yx.schoolcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.example.library.base.LBaseActivity;
import com.example.library.ible.NetIble;
import com.lidroid.xutils.exception.HttpException;
import com.yx.schoolcut.entity.UserCard;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.NetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J37, the library's request path from a screen, and the app's own request wrapper NetUtils. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	static final String FILES = "http://app.videoapp.example/files/";

	/** A screen built on LBaseActivity, receiving its results through its NetIble. */
	public static class NetScreen extends LBaseActivity implements NetIble {
		final List<String> texts = new ArrayList<String>();
		final List<String> errors = new ArrayList<String>();
		int streams;

		@Override
		protected int exInitLayout() {
			return R.layout.activity_about;
		}

		@Override
		protected void exInitBundle() {
			initIble(this);
		}

		@Override
		protected void exInitView() {
		}

		@Override
		protected void exInitAfter() {
		}

		void send(String url, int what, int method) {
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
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(NET_PARAM_OBJECT, "{\"content\":\"好用\"}");
			params.put(NET_PARAM_CACHE_KEY, "feedback");
			return params;
		}

		@Override
		public void onSuccess(int what, String msg, boolean isCache) {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			texts.add(what + ":" + msg);
		}

		@Override
		public void onSuccess(int what, InputStream inStream, HashMap<String, String> cookie, boolean isCache) {
			assertNotNull(inStream);
			streams++;
		}

		@Override
		public void onError(int what, int statusCode, String msg) {
			errors.add(what + ":" + statusCode);
		}
	}

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void screenSendsGetPostAndObjectPostAndHearsErrors() throws Exception {
		final NetScreen screen = Robolectric.buildActivity(NetScreen.class).setup().get();
		screen.send(FILES + "protocol.html", 1, LBaseActivity.NET_METHOD_GET);
		screen.send("http://app.videoapp.example/api/pub/conf", 2, LBaseActivity.NET_METHOD_POST);
		screen.send("http://app.videoapp.example/api/pub/conf", 3, LBaseActivity.NET_METHOD_POST_OBJECT);
		screen.send(FILES + "missing.html", 4, LBaseActivity.NET_METHOD_GET);
		TestSupport.await(() -> screen.texts.size() == 3 && screen.errors.size() == 1);
		assertEquals(3, screen.streams);
		String all = screen.texts.toString();
		assertTrue(all, all.contains("1:<html>") && all.contains("用户协议"));
		assertTrue(all, all.contains("2:{\"resCode\":200") && all.contains("3:{\"resCode\":200"));
		assertEquals("[4:404]", screen.errors.toString());

		screen.send("", 5, LBaseActivity.NET_METHOD_GET);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ex_str_param_not_empty),
				ShadowToast.getTextOfLatestToast());
	}

	/** What NetUtils hands its callers: a parsed card, a download's failure, nothing after a cancel. */
	@Test
	public void netUtilsParsesFailsAndCancels() throws Exception {
		final List<Object> got = new ArrayList<Object>();
		NetInterface inter = new NetInterface() {
			@Override
			public void onSuccess(Object obj) {
				got.add(obj);
			}

			@Override
			public void onFailure(HttpException exception, String msg) {
				got.add("failed");
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void ontokenInValid() {
			}
		};
		NetUtils net = new NetUtils(TestSupport.signIn(TestSupport.ME));
		net.LoadUserInfoData(1002, inter);
		TestSupport.await(() -> got.size() == 1);
		assertEquals("陈一舟", ((UserCard) got.get(0)).getNickName());

		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.apk");
		net.downloadFile(FILES + "missing.bin", target.getPath(), inter);
		TestSupport.await(() -> got.size() == 2);
		assertEquals("failed", got.get(1));

		net.LoadUserInfoData(1004, inter);
		net.cancelHandler();
		TestSupport.idle(2000);
		Thread.sleep(500);
		TestSupport.idle(500);
		assertEquals(2, got.size());
	}
}
