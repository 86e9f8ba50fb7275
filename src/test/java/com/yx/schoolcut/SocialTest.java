/*
 * Exercises the Me tab, other users' home pages, my home, and the follow and fan lists against the
 * stub server, using taps, key events and synthetic drags, then checks both the views and the
 * server's State. The helpers at the bottom read views (text, icon, row, titles), open screens the
 * way the app does (meTab, userHome) and simulate pull-to-refresh (pull, refreshFails). NetUtils
 * keeps GET answers for 3 seconds of real time. So a test that expects fresh data first calls
 * pastCache with the moment the earlier answer was fetched, kept in cardLoadedAt or a local.
 * Several tests stop StubServer to force failures and restart it in a finally block.
 */
package com.yx.schoolcut;

import static com.yx.schoolcut.TestSupport.ME;
import static com.yx.schoolcut.TestSupport.await;
import static com.yx.schoolcut.TestSupport.click;
import static com.yx.schoolcut.TestSupport.idle;
import static com.yx.schoolcut.TestSupport.next;
import static com.yx.schoolcut.TestSupport.server;
import static com.yx.schoolcut.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yx.schoolcut.entity.Concerned;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.rong.imkit.ConversationActivity;
import stubserver.State;
import stubserver.StubServer;

/** J20 Me tab, J21 another user's home, J22 my home, J23 follows, J24 fans. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/** J20: my card and videos, the links, and a reload only when the app says so. */
	@Test
	public void meTabShowsMyCardAndVideosAndReloadsWhenTold() throws Exception {
		State s = server();
		signIn(ME);
		TabActivity tab = meTab();
		// The same fragment view is read again after each reload below.
		final View me = tab.personalFragment.getView();
		assertEquals("爱唱歌的文学院学生", text(me, R.id.signature));
		assertEquals("2", text(me, R.id.concern_num));
		assertEquals("3", text(me, R.id.fan_num));
		assertEquals("3", text(me, R.id.liveNum));
		// Videos load separately from the card, so they are awaited.
		await(() -> titles(me).size() == 3);
		assertEquals(Arrays.asList("周末校园音乐节现场", "樱花大道漫步", "社团招新"), titles(me));

		me.findViewById(R.id.set).performClick();
		assertEquals(SetActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		me.findViewById(R.id.concern).performClick();
		assertEquals(ConcernedActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		me.findViewById(R.id.fans).performClick();
		assertEquals(FansActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		// changed on the server: shown again only once a flag asks for it
		s.users.get(ME).nickName = "林夏";
		// Changes the state of one of my videos so the server lists one fewer, which shows at the
		// video reload.
		s.video("5a1c0e7f3b9d0001").state = 4;
		showMeAgain(tab);
		// Gives any reload time to show; with no flag set, the old nickname must remain.
		idle(500);
		assertEquals("林小夏", text(me, R.id.niceName));
		// Otherwise a reload could be served from the 3-second cache and show the old data even
		// though it ran.
		pastCache(cardLoadedAt);
		app().NeedRefreshUserInfo_fragment = true;
		showMeAgain(tab);
		await(() -> "林夏".equals(text(me, R.id.niceName)));
		// The card flag reloads only the card; the video list still has three titles.
		assertEquals(3, titles(me).size());
		app().NeedRefreshVideo = true;
		showMeAgain(tab);
		await(() -> titles(me).size() == 2);
		// Both flags are reset once their reload has run.
		assertFalse(app().NeedRefreshVideo || app().NeedRefreshUserInfo_fragment);
	}

	/** J21: another user's card and videos, follow / unfollow, chat, play; signed out goes to sign-in. */
	@Test
	public void userHomeFollowsChatsPlaysAndSendsTheSignedOutToSignIn() throws Exception {
		final State s = server();
		Context context = signIn(ME);
		final UserHomeActivity home = userHome(1003);
		// Waits for both the card and the video list, which arrive separately.
		await(() -> "王若溪".equals(text(home, R.id.niceName)) && titles(home.getWindow().getDecorView()).size() == 2);
		assertEquals(Arrays.asList("宿舍美食小课堂", "新生报到那天"), titles(home.getWindow().getDecorView()));
		assertEquals("2", text(home, R.id.concern_num));
		assertEquals("0", text(home, R.id.fan_num));
		assertEquals(View.VISIBLE, home.findViewById(R.id.add_concern).getVisibility());
		// ME does not follow 1003 yet, so the button shows concern_two.
		assertEquals(R.drawable.concern_two, icon(home.findViewById(R.id.add_concern)));

		click(home, R.id.add_concern);
		// Each tap toggles the follow on the server and then swaps the icon.
		await(() -> s.following(ME).contains(1003) && icon(home.findViewById(R.id.add_concern)) == R.drawable.cancel_attention);
		click(home, R.id.add_concern);
		await(() -> !s.following(ME).contains(1003) && icon(home.findViewById(R.id.add_concern)) == R.drawable.concern_two);

		click(home, R.id.accost);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		// The chat target is the user id as a string.
		assertEquals("1003", chat.getStringExtra(ConversationActivity.EXTRA_TARGET_ID));

		((ListView) home.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		await(() -> {
			// peek leaves the intent queued, so the get below still returns it.
			IntentForResult started = shadowOf(home).peekNextStartedActivityForResult();
			return started != null && started.requestCode == 4;
		});
		IntentForResult play = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(4, play.requestCode);
		assertEquals(DemoPlayerTwo.class.getName(), play.intent.getComponent().getClassName());
		State.Video video = s.video(play.intent.getStringExtra("hashed_id"));
		assertEquals("宿舍美食小课堂", video.title);
		assertEquals(1003, play.intent.getIntExtra("liveUserId", 0));
		assertEquals(video.groupId, play.intent.getStringExtra("chatroomId"));
		// Opening the video registers ME among its viewers on the server.
		assertTrue(video.viewers.contains(ME));
		assertEquals(video.audience, play.intent.getIntExtra("audience", -1));

		Utils.saveValue(context, "token", "");
		// With an empty token the tap goes to sign-in and no follow request is made, checked after
		// a short idle.
		click(home, R.id.add_concern);
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		idle(300);
		assertFalse(s.following(ME).contains(1003));
	}

	/** J21 branches: a VIP's card shows the VIP header; a follow refused for a stale token goes to sign-in. */
	@Test
	public void vipHomeAndRefusedFollow() throws Exception {
		final State s = server();
		signIn(ME);
		final UserHomeActivity home = userHome(1004);
		await(() -> "周老师的摄影课".equals(text(home, R.id.vip_username)));
		assertEquals(View.VISIBLE, home.findViewById(R.id.cass_vip).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.add_concern).getVisibility());
		// ME already follows this VIP, so the VIP button shows cancel_attention while the regular
		// one is hidden.
		assertEquals(R.drawable.cancel_attention, icon(home.findViewById(R.id.vip_add_concern)));

		// The follow request uses this token; the server refuses it, so the screen goes to sign-in
		// and the follow stays.
		TabActivity.real_token = "stale-token";
		click(home, R.id.vip_add_concern);
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.following(ME).contains(1004));
	}

	/** J21: a pull whose videos or card fail or are refused ends as failed; a failed follow can be tapped again. */
	@Test
	public void userHomePullAndFollowFailures() throws Exception {
		final State s = server();
		Context context = signIn(ME);
		final UserHomeActivity home = userHome(1003);
		await(() -> titles(home.getWindow().getDecorView()).size() == 2);
		StubServer.stop();
		try {
			refreshFails(home);// the card just got, the videos unreachable
			click(home, R.id.add_concern);
			// A failed follow shows a toast and leaves the button usable, as the tap after the
			// restart proves.
			await(() -> "关注请求失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.start();
		}
		click(home, R.id.add_concern);
		await(() -> s.following(ME).contains(1003));
		// The video list is requested with TabActivity.real_token, so only that pull is refused
		// here.
		TabActivity.real_token = "stale-token";
		refreshFails(home);// the videos refused
		// The card is requested with the token pref, so this pull fails on the card.
		Utils.saveValue(context, "token", "stale-token");
		refreshFails(home);// the card refused
	}

	/** J22: my home lists the signed-in user's videos, opens settings and follows; a refused list shows why. */
	@Test
	public void myHomeListsMyVideosAndOpensSettingsAndFollows() throws Exception {
		server();
		Context context = signIn(ME);
		app().APP_Error = 1;
		MyHomeActivity my = Robolectric.buildActivity(MyHomeActivity.class, new Intent(context, MyHomeActivity.class)).setup().get();
		final ListView list = (ListView) my.findViewById(R.id.listview);
		await(() -> titles(list).size() == 3);
		assertEquals(Arrays.asList("周末校园音乐节现场", "樱花大道漫步", "社团招新"), titles(list));

		// Position 0 of the wrapped adapter is the header holding the links.
		View header = list.getAdapter().getView(0, null, list);
		header.findViewById(R.id.set).performClick();
		assertEquals(SetActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		header.findViewById(R.id.fans).performClick();
		assertEquals(ConcernedActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		header.findViewById(R.id.back).performClick();
		assertTrue(my.isFinishing());

		Utils.saveValue(context, "token", "stale-token");
		MyHomeActivity refused = Robolectric.buildActivity(MyHomeActivity.class, new Intent(context, MyHomeActivity.class)).setup().get();
		// A refused list shows the server's message and keeps the list empty.
		await(() -> "token无效".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, titles((ListView) refused.findViewById(R.id.listview)).size());
	}

	/** J23: my follows in pages of 20, more, refresh, unfollow and follow a row, open a profile, back. */
	@Test
	public void followsPageRefreshToggleAndOpen() throws Exception {
		final State s = server();
		signIn(ME);
		// 21 extra follows plus the 2 seeded ones make 23: a first page of 20, then a second page
		// of 3.
		for (int i = 0; i < 21; i++) {
			State.User u = new State.User();
			u.externalId = 2000 + i;
			u.nickName = "同学" + i;
			s.users.put(u.externalId, u);
			s.following(ME).add(u.externalId);
		}
		TabActivity tab = meTab();
		tab.personalFragment.getView().findViewById(R.id.concern).performClick();
		final ConcernedActivity follows = next(tab, ConcernedActivity.class);
		final ListView list = (ListView) follows.findViewById(R.id.content_view);
		View pull = follows.findViewById(R.id.refresh_view);
		// Only the first page of 20 is loaded at first.
		await(() -> list.getCount() == 20);
		long firstPage = System.currentTimeMillis();
		assertEquals("陈一舟", text(row(list, 0), R.id.username));
		assertEquals(R.drawable.cancel_attention, icon(row(list, 0).findViewById(R.id.concern)));

		// With the list at its last row, a pull up asks for the next page, and here that request
		// fails.
		StubServer.stop();// a page that fails is asked for again on the next pull
		try {
			list.setSelection(19);
			idle(200);
			pull(pull, -400);
			await(() -> follows.getString(R.string.load_fail).equals(text(follows, R.id.loadstate_tv)));
		} finally {
			StubServer.start();
		}
		// Lets the layout return to rest before the next pull.
		idle(1500);
		list.setSelection(19);
		idle(200);
		pull(pull, -400);
		// The failed page is asked for again and adds the last 3 rows.
		await(() -> list.getCount() == 23);
		assertEquals("同学20", text(row(list, 22), R.id.username));
		list.setSelection(22);
		idle(200);
		// Nothing is past the last page, so the count stays 23.
		pull(pull, -400);// past the last page: nothing more
		idle(1500);
		assertEquals(23, list.getCount());

		row(list, 0).findViewById(R.id.concern).performClick();
		// Row 0 is user 1002; each tap toggles the follow on the server and the row's icon.
		await(() -> !s.following(ME).contains(1002) && icon(row(list, 0).findViewById(R.id.concern)) == R.drawable.concern_two);
		row(list, 0).findViewById(R.id.concern).performClick();
		await(() -> s.following(ME).contains(1002) && icon(row(list, 0).findViewById(R.id.concern)) == R.drawable.cancel_attention);

		row(list, 0).findViewById(R.id.ll_view).performClick();
		Intent profile = shadowOf(follows).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), profile.getComponent().getClassName());
		// The profile opens with look "1" and the row's userId.
		assertEquals("1", profile.getStringExtra("look"));
		assertEquals(1002, profile.getIntExtra("userId", 0));

		list.setSelection(0);
		idle(200);
		// Waits out the cache so the pull down gets fresh data from the server and goes back to
		// the first 20 rows.
		pastCache(firstPage);
		pull(pull, 400);// the server now lists 1002 last
		await(() -> list.getCount() == 20 && "周老师的摄影课".equals(text(row(list, 0), R.id.username)));
		idle(1500);
		Utils.saveValue(follows, "token", "stale-token");
		refreshFails(follows);

		volumeUp(follows);
		click(follows, R.id.back);
		assertTrue(follows.isFinishing());
		// Back ends the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(follows).getResultCode());
	}

	/** J24: my fans, follow one back, open a profile; back to the Me tab, which reloads my card. */
	@Test
	public void fansFollowBackOpenAndReturn() throws Exception {
		final State s = server();
		signIn(ME);
		final TabActivity tab = meTab();
		tab.personalFragment.getView().findViewById(R.id.fans).performClick();
		// peek leaves the intent queued; it is kept to pass the fans result back to the tab later.
		Intent request = shadowOf(tab).peekNextStartedActivity();
		FansActivity fans = next(tab, FansActivity.class);
		final ListView list = (ListView) fans.findViewById(R.id.content_view);
		await(() -> list.getCount() == 3);
		assertEquals("王若溪", text(row(list, 1), R.id.username));
		assertEquals(R.drawable.concern_two, icon(row(list, 1).findViewById(R.id.concern)));

		row(list, 1).findViewById(R.id.concern).performClick();
		await(() -> s.following(ME).contains(1003) && ((Concerned) list.getItemAtPosition(1)).getFollowState() == 1);
		assertEquals(R.drawable.cancel_attention, icon(row(list, 1).findViewById(R.id.concern)));
		// Both rows are tapped before either answer returns. Pass 0 unfollows both, leaving 1 +
		// 2*0 = 1 follow; pass 1 follows both, giving 1 + 2*1 = 3.
		for (final int state : new int[] { 0, 1 }) {// two rows tapped before the first answer
			row(list, 0).findViewById(R.id.concern).performClick();
			row(list, 1).findViewById(R.id.concern).performClick();
			await(() -> followState(list, 0) == state && followState(list, 1) == state && s.following(ME).size() == 1 + 2 * state);
		}

		row(list, 1).findViewById(R.id.ll_view).performClick();
		Intent profile = shadowOf(fans).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1003, profile.getIntExtra("userId", 0));

		volumeUp(fans);
		click(fans, R.id.back);
		assertTrue(fans.isFinishing());
		// Waits out the cache so the tab's reload after the result sees the new follow count.
		pastCache(cardLoadedAt);
		shadowOf(tab).receiveResult(request, shadowOf(fans).getResultCode(), shadowOf(fans).getResultIntent());
		await(() -> "3".equals(text(tab.personalFragment.getView(), R.id.concern_num)));
	}

	/** A pull down on screen's refresh layout that ends as failed, and the layout back at rest. */
	private static void refreshFails(Activity screen) throws Exception {
		// A pull down must show the refreshing state at once and then the failed state once the
		// request ends.
		pull(screen.findViewById(R.id.refresh_view), 400);
		assertEquals(screen.getString(R.string.refreshing), text(screen, R.id.state_tv));
		await(() -> screen.getString(R.string.refresh_fail).equals(text(screen, R.id.state_tv)));
		// Lets the layout settle back before the caller continues.
		idle(1500);
	}

	/** The volume key leaves the screen open. */
	private static void volumeUp(Activity screen) {
		// Only the key-down is sent; the screen must stay open.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(screen.isFinishing());
	}

	private static int followState(ListView list, int position) {
		return ((Concerned) list.getItemAtPosition(position)).getFollowState();
	}

	private static MyApplication app() {
		return MyApplication.getInstance();
	}

	/** The tabs after the start (WelcomActivity has cleared APP_Error), switched to Me, my card loaded. */
	private static TabActivity meTab() throws Exception {
		// Set as in the other screens built directly, before the tabs are created.
		app().APP_Error = 1;
		final TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
		click(tab, R.id.personal_homepage);
		await(() -> tab.personalFragment != null && tab.personalFragment.getView() != null
				&& "林小夏".equals(text(tab.personalFragment.getView(), R.id.niceName)));
		// Recorded as the card's fetch time for later pastCache calls.
		cardLoadedAt = System.currentTimeMillis();
		return tab;
	}

	/**
	 * Shared across tests and overwritten by every meTab call.
	 */
	private static long cardLoadedAt;

	/** NetUtils keeps a GET answer for 3 s of real time (its xUtils cache): waits until one got at since has expired. */
	private static void pastCache(long since) throws InterruptedException {
		// 3100 ms is the 3-second cache plus a margin; e.g. since 10000 and now 11000 gives a 2100
		// ms sleep, and nothing when already past.
		long wait = since + 3100 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
	}

	private static void showMeAgain(TabActivity tab) throws Exception {
		// Switching to another tab and back shows the Me fragment again; the idles let its
		// handlers run.
		click(tab, R.id.home);
		idle(100);
		click(tab, R.id.personal_homepage);
		idle(100);
	}

	/** UserHomeActivity as the feeds and lists open it, while the tabs hold the token. */
	private static UserHomeActivity userHome(int userId) {
		app().APP_Error = 1;
		Context context = MyApplication.getInstance();
		// Copied from the saved token, as the tabs would hold it while this screen is open.
		TabActivity.real_token = Utils.getValue(context, "token", "");
		Intent intent = new Intent(context, UserHomeActivity.class);
		intent.putExtra("look", "1");
		intent.putExtra("userId", userId);
		return Robolectric.buildActivity(UserHomeActivity.class, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int icon(View image) {
		// Robolectric records the resource a drawable was loaded from, so the result can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The row the list shows at position (header rows not counted). */
	private static View row(ListView list, int position) {
		// The adapter counts header rows, so the position is shifted past them.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** The video titles the list under root shows. */
	private static List<String> titles(View root) {
		return titles((ListView) root.findViewById(R.id.listview));
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// The list wraps its adapter when it has headers; unwrapping keeps the header out of the
		// titles.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(text(adapter.getView(i, null, list), R.id.title));
		}
		return titles;
	}

	/** A finger drag over the pull-to-refresh layout: dy > 0 pulls down, dy < 0 pulls up. */
	private static void pull(View layout, float dy) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The finger starts so that a pull ends at y = 10; e.g. dy = -400 starts at 410 and ends
		// at 10.
		float y = dy > 0 ? 10 : 10 - dy;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 20; i++) {
			// 20 moves of dy/20 each, 10 ms apart, e.g. 20 px steps for dy = 400.
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + dy * i / 20, 0));
		}
		// Lifts at the final position, 300 ms after the press.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}
}
