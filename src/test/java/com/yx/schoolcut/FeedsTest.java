/*
 * Robolectric tests that open the Home, Class and activities feeds and WebActivity against the
 * StubServer, then check what the screens show and what they start. setUp takes the shared server
 * State and clears two static flags, so each test starts from the same app state. Gestures are
 * built by hand: pull sends a DOWN, ten MOVEs and an UP to a page's refresh layout, and swipe does
 * the same sideways over the ViewPager. Loads finish later, so checks wait on a condition with
 * TestSupport.await rather than a fixed delay. Helpers read rows through the list's adapter, so
 * rows off screen can be checked too.
 */
package com.yx.schoolcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

/** J15 home, J16 square, J17 class, J18 activities, J19 web page, and the pull-to-refresh rules the feeds rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

	/**
	 * The State the server answers from. Tests add videos, tokens and activities to it, then read
	 * back rooms and viewers to see what the app posted.
	 */
	private State server;
	private Context app;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// Both flags are static and outlive any single screen, and webPage sets isFromWEB itself.
		// Resetting them here keeps a value left by an earlier test from steering the screens of
		// the next one.
		Constants.isFromWEB = false;
		MyApplication.getInstance().isLogOut = false;
	}

	/** J15: the icons and a swipe page between Square and Class; the icons follow the page. */
	@Test
	public void homePagesSquareAndClass() throws Exception {
		TabActivity tab = tabs();
		ViewPager pager = (ViewPager) tab.findViewById(R.id.viewpager);
		ImageView square = (ImageView) tab.findViewById(R.id.square);
		ImageView cass = (ImageView) tab.findViewById(R.id.cass);
		// Square is pager item 0 and Class is item 1. The selected page's icon uses its *_one
		// drawable and the other icon its *_two one.
		assertEquals(0, pager.getCurrentItem());
		assertIcons(square, R.drawable.square_one, cass, R.drawable.cass_two);

		cass.performClick();
		// The click only starts the pager's scroll, so the looper runs for 500 ms before the page
		// index and icons are read.
		TestSupport.idle(500);
		assertEquals(1, pager.getCurrentItem());
		assertIcons(square, R.drawable.square_two, cass, R.drawable.cass_one);
		final ListView classList = list(page(tab, 1));
		// The Class page loads on its own, so the count is awaited. Four rows is the seeded Class
		// page.
		TestSupport.await(() -> classList.getCount() == 4);
		assertEquals("摄影入门：构图与光线", title(classList, 0));

		swipe(pager, pager.getWidth() * 0.8f);// finger to the right: back to Square
		assertEquals(0, pager.getCurrentItem());
		assertIcons(square, R.drawable.square_one, cass, R.drawable.cass_two);
		// A negative dx starts near the right edge and moves left, which pages forward to Class.
		swipe(pager, -pager.getWidth() * 0.8f);
		assertEquals(1, pager.getCurrentItem());
		square.performClick();
		TestSupport.idle(500);
		assertEquals(0, pager.getCurrentItem());
		assertIcons(square, R.drawable.square_one, cass, R.drawable.cass_two);
	}

	/** J15: opened to share, Home shows the share popup after 2 s; closed sooner, it shows none. */
	@Test
	public void homeShareOffer() throws Exception {
		// HomeFragment is hosted in a bare FragmentActivity, so any popup can only come from the
		// fragment and its share argument.
		MyApplication.getInstance().APP_Error = 1;
		// The closing pass runs first, so a popup left by the staying pass can't be taken for one.
		// Idles of 1000 and then 1500 ms pass the 2 s mark: a staying host must show the popup,
		// and one destroyed at 1 s must not.
		for (boolean stay : new boolean[] {false, true}) {
			ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
			HomeFragment home = new HomeFragment();
			Bundle share = new Bundle();
			share.putString("share", "share");
			home.setArguments(share);
			host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
			TestSupport.idle(1000);
			if (!stay) {
				host.pause().stop().destroy();
			}
			TestSupport.idle(1500);
			// getLatestPopupWindow is null when no popup was ever made. The null check treats that
			// like a hidden popup.
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertEquals(stay, pop != null && pop.isShowing());
		}
	}

	/**
	 * J16: the page WelcomActivity cached shows; pull down gets the new first page, pull up the next one (role 1); a
	 * live row joins its room, posts USERACCESS and opens DemoPlayer; the own avatar shows the Me tab; a token the
	 * server no longer knows opens MainActivity.
	 */
	@Test
	public void squareFeed() throws Exception {
		// The signed-in user gets an IM token the server knows, stored under rong_token.
		// WelcomActivity's start can then connect before it caches the Square page and opens
		// TabActivity.
		TestSupport.signIn(TestSupport.ME);
		server.imTokens.put("im-feeds-1001", TestSupport.ME);
		Utils.saveValue(app, "rong_token", "im-feeds-1001");
		final WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		TestSupport.await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		TabActivity tab = TestSupport.next(welcome, TabActivity.class);
		TestSupport.idle(200);
		View page = page(tab, 0);
		final ListView list = list(page);
		// These six rows are the page WelcomActivity cached, shown before any pull.
		assertEquals(6, list.getCount());
		assertEquals("图书馆自习直播", title(list, 0));
		assertEquals("新生报到那天", title(list, 5));

		// One minute old makes it newer than every seeded row. A role-1 refresh then puts it on
		// top while the page stays six rows long.
		addVideo(20, 1003, "操场夜跑直播", 1, 1);// role 1: now the first row
		pull(page, true);
		TestSupport.await(() -> "操场夜跑直播".equals(title(list, 0)));
		assertEquals(6, list.getCount());
		pull(page, false);
		// A pull-up fetches the next page and appends it, so 6 rows become 9.
		TestSupport.await(() -> list.getCount() == 9);
		assertEquals("社团招新", title(list, 7));
		assertEquals("期末考前动员", title(list, 8));

		// the live row of 林小夏's 周末校园音乐节现场 (third)
		final State.Video live = server.video("5a1c0e7f3b9d0001");
		// row() scrolls row 2 into view first, because performItemClick needs that row's on-screen
		// child view.
		list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
		IntentForResult player = player(tab);
		// The player is started for a result with request code 4, the same code classFeed checks
		// for replays.
		assertEquals(4, player.requestCode);
		assertEquals(DemoPlayer.class.getName(), player.intent.getComponent().getClassName());
		Bundle extras = player.intent.getExtras();
		assertEquals("周末校园音乐节现场", extras.getString("TITLE"));
		assertEquals("5a1c0e7f3b9d0001", extras.getString("hashed_id"));
		assertEquals(live.groupId, extras.getString("chatroomId"));
		assertEquals(1001, extras.getInt("liveUserId"));
		assertEquals(1, extras.getInt("state"));
		assertEquals(13, extras.getInt("audience"));// 12 + this viewer, as USERACCESS counted
		assertTrue(live.viewers.contains(TestSupport.ME));
		// The join is awaited because the chatroom join finishes in the background while the
		// player is started.
		TestSupport.await(() -> server.rooms.containsKey(TestSupport.ME)
				&& server.rooms.get(TestSupport.ME).containsKey(live.groupId));

		server.tokens.remove("seed-token-1001");// the token has gone stale on the server
		// A pull-down with a token the server no longer holds makes the tabs start MainActivity.
		pull(page, true);
		TestSupport.await(() -> shadowOf(tab).peekNextStartedActivity() != null);
		// getNextStartedActivity also takes MainActivity off the queue. The null check at the end
		// of this test relies on that.
		assertEquals(MainActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		// Row 2's video belongs to the signed-in user (liveUserId 1001 above), so the avatar
		// switches to the Me tab and starts no profile screen.
		row(list, 2).findViewById(R.id.pic).performClick();// own avatar
		TestSupport.idle(200);
		assertTrue(tab.personalFragment != null && tab.personalFragment.isVisible());
		assertNull(shadowOf(tab).peekNextStartedActivity());
	}

	/** J16: a recorded row (state 2) of the cached page opens DemoPlayerTwo; a live row's view reused for it is cleared. */
	@Test
	public void squareRecordedRow() throws Exception {
		// State 2 marks a recorded row. Its hashed_id comes out as feeds00000000040, which the
		// loop below looks up.
		addVideo(40, 1003, "晚会录播", 2, 90);
		List<VideoObject> cached = new ArrayList<VideoObject>();
		// The cache is built by hand from two server videos, so Square shows exactly these two
		// rows without a network load.
		for (String hash : new String[] {"5a1c0e7f3b9d0002", "feeds00000000040"}) {
			State.Video v = server.video(hash);
			cached.add(new VideoObject(v.id, hash, "" + v.userId, "", "", "", "", v.title, 0, 0, v.state, "", v.groupId,
					v.createTime, "0", 0, "", 2, ""));
		}
		// Square reads its first page from square_data in the square_key prefs, so this must be
		// written before tabs() builds the screen.
		app.getSharedPreferences("square_key", 0).edit().putString("square_data", Utils.SceneList2String(cached)).commit();
		TabActivity tab = tabs();
		ListView list = list(page(tab, 0));
		// Row 1's view is built from row 0's view. Row 0 is the live row, so its live icon and
		// time must come out cleared for the recorded row.
		assertNull(((ImageView) reused(list, 0, 1).findViewById(R.id.live)).getDrawable());
		assertEquals("", text(reused(list, 0, 1), R.id.live_time));
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		IntentForResult player = player(tab);
		assertEquals(DemoPlayerTwo.class.getName(), player.intent.getComponent().getClassName());
		assertEquals("feeds00000000040", player.intent.getStringExtra("hashed_id"));
	}

	/**
	 * J17: the Class feed (role 2) loads, pulls up the next page (again after a failed one); a replay row opens
	 * DemoPlayerTwo for result 4 (its own-avatar result shows the Me tab); another user's avatar opens UserHomeActivity; a
	 * refused list shows the reason and 刷新失败.
	 */
	@Test
	public void classFeed() throws Exception {
		TestSupport.signIn(TestSupport.ME);
		// Four replays (state 3) by user 1005, 20000 to 20003 minutes old. They sort after the
		// four seeded Class rows, in the order 0, 1, 2, 3.
		for (int i = 0; i < 4; i++) {
			addVideo(30 + i, 1005, "英语晨读 " + i, 3, 20000 + i);
		}
		TabActivity tab = tabs();
		View page = page(tab, 1);
		final ListView list = list(page);
		// The first page has six rows: the four seeded ones and the first two added, which puts
		// 英语晨读 1 at index 5.
		TestSupport.await(() -> list.getCount() == 6);
		assertEquals("摄影入门：构图与光线", title(list, 0));
		assertEquals("英语晨读 1", title(list, 5));
		assertEquals("", text(reused(list, 0, 5), R.id.live_time));// a live row's view reused for a replay
		// With the server stopped, the load-more fails. The finally restarts the server even if
		// the wait times out.
		StubServer.stop();
		try {
			pull(page, false);
			TestSupport.await(() -> "加载失败".equals(text(page, R.id.loadstate_tv)));
		} finally {
			StubServer.start();
		}
		// The retried pull still brings rows 6 and 7, so a failed page is not counted as loaded: 6
		// + 2 = 8.
		pull(page, false);
		TestSupport.await(() -> list.getCount() == 8);
		assertEquals("英语晨读 3", title(list, 7));

		// Row 1 belongs to user 1004, not the signed-in user, so its avatar opens UserHomeActivity
		// with look "1".
		row(list, 1).findViewById(R.id.pic).performClick();// 周老师的摄影课
		TestSupport.idle(100);
		Intent profile = shadowOf(tab).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1004, profile.getIntExtra("userId", 0));
		assertEquals("1", profile.getStringExtra("look"));

		final State.Video replay = server.video("5a1c0e7f3b9d0010");
		// A click on the same row outside the avatar starts the replay player instead.
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		IntentForResult player = player(tab);
		assertEquals(4, player.requestCode);
		assertEquals(DemoPlayerTwo.class.getName(), player.intent.getComponent().getClassName());
		assertEquals("5a1c0e7f3b9d0010", player.intent.getStringExtra("hashed_id"));
		assertEquals("校园创业访谈", player.intent.getStringExtra("TITLE"));
		// A replay's PATH is the .mp4 file named by its hashed_id.
		assertEquals("http://app.videoapp.example/files/videos/5a1c0e7f3b9d0010.mp4", player.intent.getStringExtra("PATH"));
		assertEquals(1004, player.intent.getIntExtra("liveUserId", 0));
		assertEquals(3, player.intent.getIntExtra("state", 0));
		assertEquals(replay.audience, player.intent.getIntExtra("audience", 0));
		assertTrue(replay.viewers.contains(TestSupport.ME));

		// With the token gone, a pull-down shows the server's reason as a toast and the failure
		// text in the head. The eight rows already listed stay.
		server.tokens.remove("seed-token-1001");
		pull(page, true);
		TestSupport.await(() -> "token无效".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.await(() -> "刷新失败".equals(text(page, R.id.state_tv)));
		assertEquals(8, list.getCount());

		// back from the player by the own avatar: the Me tab
		shadowOf(tab).receiveResult(player.intent, Activity.RESULT_OK, new Intent());
		TestSupport.idle(100);
		assertTrue(tab.personalFragment != null && tab.personalFragment.isVisible());
	}

	/** J18: the activities page (ACTIVELIST) and the next one; a row opens WebActivity with its title and url. */
	@Test
	public void activitiesFeed() throws Exception {
		// Nine activities, ids 4 to 12, join the three seeded ones for 12 in all. They are listed
		// as a first page of 10 and a next page of 2.
		for (int i = 4; i <= 12; i++) {
			JsonObject a = new JsonObject();
			a.addProperty("id", i);
			a.addProperty("title", "活动" + i);
			a.addProperty("type", 1);
			a.addProperty("pic", "http://app.videoapp.example/files/active_" + i + ".jpg");
			a.addProperty("url", "http://app.videoapp.example/files/active_" + i + ".html");
			a.addProperty("createTime", 1463716800000L);
			server.activities.add(a);
		}
		TabActivity tab = tabs();
		// The activities page is not in the Home pager. It is reached by its tab button and found
		// through tab.activityFragment.
		TestSupport.click(tab, R.id.active);
		TestSupport.idle(100);
		View page = tab.activityFragment.getView();
		final ListView list = list(page);
		TestSupport.await(() -> list.getCount() == 10);
		assertEquals("校园歌手大赛", title(list, 0));
		pull(page, false);
		TestSupport.await(() -> list.getCount() == 12);
		assertEquals("活动12", title(list, 11));

		// Row 1 is a seeded activity. Its url and its id 2 go out as extras and are also kept in
		// the static Constants.LiveBundle.
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		Intent web = shadowOf(tab).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("我的社团我代言", web.getStringExtra("title"));
		assertEquals("http://app.videoapp.example/files/active_2.html", web.getStringExtra("url"));
		assertEquals(2, web.getIntExtra("liveId", 0));
		assertEquals("http://app.videoapp.example/files/active_2.html", Constants.LiveBundle.getString("url"));
	}

	/** J17, J18: offline, pulls after the failed first Class and activities loads end as 刷新失败; online, one lists them. */
	@Test
	public void pullAfterAFailedFirstLoad() throws Exception {
		// A null active network makes the app see itself offline. The real info is kept so the
		// finally can put it back.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The server is stopped as well, so no load can succeed while the network is reported
		// missing.
		StubServer.stop();
		TabActivity tab;
		View cass, active;
		try {
			tab = tabs();
			cass = page(tab, 1);
			// The first Class load has already failed, so this pull starts on an empty page.
			pull(cass, true);
			TestSupport.await(() -> "刷新失败".equals(text(cass, R.id.state_tv)));
			TestSupport.click(tab, R.id.active);
			TestSupport.idle(100);
			active = tab.activityFragment.getView().findViewById(R.id.refresh_view);// below its title bar
			pull(active, true);
			TestSupport.await(() -> "刷新失败".equals(text(active, R.id.state_tv)));
		} finally {
			shadowOf(cm).setActiveNetworkInfo(online);
			StubServer.start();
		}
		// Back online, one pull lists the three seeded activities. After switching back to Home,
		// one pull lists the four Class rows, so the failed loads left neither page stuck.
		pull(active, true);
		TestSupport.await(() -> list(active).getCount() == 3);
		TestSupport.click(tab, R.id.home);
		TestSupport.idle(100);
		pull(cass, true);
		TestSupport.await(() -> list(cass).getCount() == 4);
	}

	/** J19: the page shows the url and title it is given; back from sign-in (no url) it shows the kept page; back closes. */
	@Test
	public void webPage() throws Exception {
		MyApplication.getInstance().APP_Error = 1;
		// The intent carries title, url and liveId the way a feed row hands them over.
		Intent intent = new Intent(app, WebActivity.class);
		intent.putExtra("title", "校园歌手大赛");
		intent.putExtra("url", "http://app.videoapp.example/files/active_1.html");
		intent.putExtra("liveId", 1);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals("校园歌手大赛", ((TextView) web.findViewById(R.id.title)).getText().toString());
		assertEquals("http://app.videoapp.example/files/active_1.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		// Opened with only fromWebViewType 0, the page shows the title and url kept from the first
		// opening.
		Intent back = new Intent(app, WebActivity.class);
		back.putExtra("fromWebViewType", 0);
		WebActivity again = Robolectric.buildActivity(WebActivity.class, back).setup().get();
		assertEquals("校园歌手大赛", ((TextView) again.findViewById(R.id.title)).getText().toString());
		assertEquals("http://app.videoapp.example/files/active_1.html",
				shadowOf((WebView) again.findViewById(R.id.webview)).getLastLoadedUrl());
		// With isFromWEB set, Back must finish the screen and clear the flag again.
		Constants.isFromWEB = true;
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		assertFalse(Constants.isFromWEB);
	}

	/**
	 * The pull rules: a finished refresh shows its result, then the head slides away and the next pull works; a failed
	 * refresh (server down) shows 刷新失败 and the toast and keeps the rows; a failed load-more shows 加载失败.
	 */
	@Test
	public void pullFinishesWithItsResult() throws Exception {
		TabActivity tab = tabs();
		View page = page(tab, 0);
		final ListView list = list(page);
		// head is the page's pull-down state text and foot its pull-up one.
		TextView head = (TextView) page.findViewById(R.id.state_tv);
		TextView foot = (TextView) page.findViewById(R.id.loadstate_tv);
		assertEquals(0, list.getCount());// no cached page: an empty list still pulls
		pull(page, true);
		// The head text changes as soon as the finger lifts, before any answer arrives.
		assertEquals("正在刷新…", head.getText().toString());
		TestSupport.await(() -> list.getCount() == 6);
		assertEquals("刷新成功", head.getText().toString());
		// After the 1.5 s idle the result has slid away: the head shows its resting text and the
		// list is back at top 0, ready for the next pull.
		TestSupport.idle(1500);
		assertEquals("下拉刷新", head.getText().toString());
		assertEquals(0, list.getTop());

		StubServer.stop();
		try {
			pull(page, true);
			TestSupport.await(() -> "刷新失败".equals(head.getText().toString()));
			// A failed refresh shows both the head text and this toast, and the six rows stay.
			assertEquals("请检查您的网络", ShadowToast.getTextOfLatestToast());
			assertEquals(6, list.getCount());
			// Lets the failure result finish sliding away before the pull-up starts.
			TestSupport.idle(1500);
			pull(page, false);
			TestSupport.await(() -> "加载失败".equals(foot.getText().toString()));
		} finally {
			StubServer.start();
		}
		// The foot returns to its resting text after 1.5 s. The next pull-up then appends two
		// rows: 6 + 2 = 8.
		TestSupport.idle(1500);
		assertEquals("上拉加载更多", foot.getText().toString());
		pull(page, false);
		TestSupport.await(() -> list.getCount() == 8);
	}

	/**
	 * Every feed test opens TabActivity the same way: APP_Error 1, then 200 ms of looper time so
	 * the pages attach and start their first loads.
	 */
	private TabActivity tabs() throws Exception {
		MyApplication.getInstance().APP_Error = 1;
		TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
		TestSupport.idle(200);
		return tab;
	}

	/** The root view of the Home pager's page i (0 Square, 1 Class). */
	private static View page(TabActivity tab, int i) {
		ViewPager pager = (ViewPager) tab.findViewById(R.id.viewpager);
		// getView is null until that fragment has made its view, so this is only used after the
		// pager has built the page.
		Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
		return f.getView();
	}

	private static ListView list(View page) {
		return (ListView) page.findViewById(R.id.content_view);
	}

	/** Row i of the list, scrolled into sight. */
	private static View row(ListView list, int i) throws Exception {
		// setSelection takes effect on the next layout, so the looper runs before the child is
		// read.
		list.setSelection(i);
		TestSupport.idle(100);
		// Children are counted from the first visible row. With rows 4 to 8 on screen, row 8 is
		// child 4.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** The player the tabs were asked to start for a result, once USERACCESS has answered. */
	private static IntentForResult player(final TabActivity tab) throws Exception {
		// The player is started only after USERACCESS answers, so the wait is on the started
		// queue.
		TestSupport.await(() -> shadowOf(tab).peekNextStartedActivity() != null);
		// A start for a result is also queued as a plain start. Taking it off here keeps later
		// checks of the plain queue, such as squareFeed's null check, from seeing it.
		shadowOf(tab).getNextStartedActivity();
		return shadowOf(tab).getNextStartedActivityForResult();
	}

	/** Row to's view made from row from's, as a scrolling list reuses it. */
	private static View reused(ListView list, int from, int to) {
		// Passing row from's view as convertView makes the adapter rebind it for row to, the way
		// ListView recycling does.
		return list.getAdapter().getView(to, list.getAdapter().getView(from, null, list), list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String title(ListView list, int i) {
		// A fresh view from the adapter works for rows off screen, unlike row().
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	private static void assertIcons(ImageView square, int squareRes, ImageView cass, int cassRes) {
		// Compares the resource id each drawable was created from, read through its shadow.
		assertEquals(squareRes, shadowOf(square.getDrawable()).getCreatedFromResId());
		assertEquals(cassRes, shadowOf(cass.getDrawable()).getCreatedFromResId());
	}

	/** A video of user userId on the server, minutesAgo old. */
	private void addVideo(int id, int userId, String title, int state, int minutesAgo) {
		State.Video v = new State.Video();
		v.id = id;
		// The id is zero-padded to eleven digits: id 40 gives feeds00000000040, sixteen characters
		// long.
		v.hashed_id = String.format("feeds%011d", id);
		v.userId = userId;
		v.title = title;
		v.state = state;
		// groupId is the chatroom id that a live row's player joins.
		v.groupId = userId + "_feeds_" + id;
		// createTime counts back from now, so 90 minutes is 5,400,000 ms earlier. The long factor
		// keeps the product in long arithmetic.
		v.createTime = System.currentTimeMillis() - minutesAgo * 60000L;
		server.videos.add(v);
	}

	/** A finger pulling the feed's PullToRefreshLayout down (from the top) or up (at the end of the list) and letting go. */
	private static void pull(View layout, boolean down) throws Exception {
		ListView list = list(layout);
		// Down selects row 0 so the list is at its top, and up selects the last row so it is at
		// its end. An empty list is left as it is.
		if (!down && list.getCount() > 0) {
			list.setSelection(list.getCount() - 1);
		} else if (down) {
			list.setSelection(0);
		}
		// 1200 ms lets a result from the previous pull slide away first.
		TestSupport.idle(1200);// a shown result slides away first
		float x = layout.getWidth() / 2f;
		// Down presses 10 px below the top and moves down. Up presses 10 px above the bottom and
		// moves up.
		float y = down ? 10 : layout.getHeight() - 10;
		// Ten steps of height/20 move the finger half the layout's height. On an 800 px layout, 40
		// px steps end 400 px from the start.
		float step = (down ? 1 : -1) * layout.getHeight() / 20f;
		long t = SystemClock.uptimeMillis();
		touch(layout, t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(layout, t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + step * i);
		}
		// The UP comes at the last MOVE's spot, 20 ms after it.
		touch(layout, t, t + 120, MotionEvent.ACTION_UP, x, y + step * 10);
	}

	/** A horizontal swipe over the pager by dx. */
	private static void swipe(ViewPager pager, float dx) throws Exception {
		float y = pager.getHeight() / 2f;
		// A rightward swipe starts at the left edge and a leftward one at the right, so the whole
		// dx fits inside the pager.
		float x = dx > 0 ? 10 : pager.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		touch(pager, t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			// Ten MOVEs cover dx in equal tenths before the UP at x + dx.
			touch(pager, t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
		}
		touch(pager, t, t + 110, MotionEvent.ACTION_UP, x + dx, y);
		// The pager settles on its page during this idle.
		TestSupport.idle(1000);
	}

	private static void touch(View view, long down, long time, int action, float x, float y) {
		// obtain and recycle pair up around the dispatch. metaState 0 means no modifier keys.
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
