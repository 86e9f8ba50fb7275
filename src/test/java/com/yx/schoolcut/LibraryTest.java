/*
 * Runs the library's request path through a subclass of the example's Screen that fails unless
 * each result arrives on the main looper. A second test checks what NetUtils hands its callers for
 * a parsed user, a failed download and a cancelled request. setUp resets the server state before
 * each test, and both tests wait with TestSupport.await because answers come later.
 */
package com.yx.schoolcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.example.library.base.LBaseActivity;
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
import java.util.ArrayList;
import java.util.List;

/** J37, the library's request path from a screen, and the app's own request wrapper NetUtils. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	static final String FILES = "http://app.videoapp.example/files/";

	/** The example's screen, checking that each result comes back on the main thread. */
	public static class MainScreen extends LibraryExample.Screen {
		@Override
		void show(String line) {
			// A result delivered on any thread other than the main looper fails this assertion
			// inside show.
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			super.show(line);
		}
	}

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void screenSendsGetPostAndObjectPostAndHearsErrors() throws Exception {
		final MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		// An extra object POST, as what 4, joins the example's three requests.
		screen.send("http://app.videoapp.example/api/pub/conf", 4, LBaseActivity.NET_METHOD_POST_OBJECT);
		// Seven lines: the example's five plus the text and stream lines for what 4.
		TestSupport.await(() -> screen.got.size() == 7);
		String all = screen.got.toString();
		assertTrue(all, all.contains("1 text: <html>") && all.contains("用户协议"));
		assertTrue(all, all.contains("2 text: {\"resCode\":200") && all.contains("4 text: {\"resCode\":200"));
		assertTrue(all, all.contains("3 error: 404"));
		for (String line : screen.got) {
			// The limit of 2 keeps any " text: " inside a body in the second part.
			String[] text = line.split(" text: ", 2);
			// Each text line needs a stream line for the same request whose byte count equals the
			// text's UTF-8 length, so both callbacks carry the same body.
			assertTrue(all, text.length == 1 || screen.got.contains(text[0] + " stream: " + text[1].getBytes("UTF-8").length + " bytes"));
		}

		// An empty url is refused with the toast before any request goes out, so this check needs
		// no wait.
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
		// The download points at a missing file, so the callback must be onFailure. target is only
		// where a success would be written.
		net.downloadFile(FILES + "missing.bin", target.getPath(), inter);
		TestSupport.await(() -> got.size() == 2);
		assertEquals("failed", got.get(1));

		net.LoadUserInfoData(1004, inter);
		// Cancelling right after the request must drop its answer. The idles and the real sleep
		// give a late answer time to arrive, yet the count must stay at 2.
		net.cancelHandler();
		TestSupport.idle(2000);
		Thread.sleep(500);
		TestSupport.idle(500);
		assertEquals(2, got.size());
	}
}
