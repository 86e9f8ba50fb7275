/*
 * Drives the app's messaging screens end to end under Robolectric against the in-process
 * StubServer. Each test calls start() to sign ME in, connect the IM client and reach the tabs. It
 * then injects private messages with say() or pushes with StubServer.push, and waits with await
 * until the screens or the IM client show them. The helpers read what the lists show as plain
 * strings: rows() renders visible conversation rows, strangeRows() reads
 * ConversationListFragment's static stranger list, and unread() asks RongIMClient directly. Every
 * screen or fragment that may subscribe to EventBus goes into subscribers, so unsubscribe() can
 * take it off the bus after the test.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.yx.schoolcut.entity.Strange;
import com.yx.schoolcut.entity.SystemMsg;
import com.yx.schoolcut.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import io.rong.imkit.ConversationActivity;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import stubserver.State;
import stubserver.StubServer;

/**
 * J25-J30: the Messages tab, contacts, strangers, private chat, system messages and push, as ME
 * (friends = fans followed back: 1002 陈一舟, 1004 周老师的摄影课; 1003 王若溪 is a fan only, 1005 英语角 neither).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * One hashed id serves as the StubServer video key, inside LIVE_EXTRAS and in every expected
	 * player path, so all of them name the same video.
	 */
	private static final String LIVE = "5a1c0e7f3b9d0009";// 1004's live video
	/**
	 * push() expects the fields of this "video" object to reappear in the stored SystemMsg: userId
	 * as its id, plus time, hashed_id and role.
	 */
	private static final String LIVE_EXTRAS = "{\"video\":{\"role\":2,\"hashed_id\":\"" + LIVE
			+ "\",\"userId\":\"1004\",\"time\":\"1463742000000\"}}";

	/** EventBus subscribers of this test: the bus outlives the test, so they are taken off it afterwards. */
	private final List<Object> subscribers = new ArrayList<Object>();

	/**
	 * JUnit runs this even when a test fails. The isRegistered check skips objects that never
	 * registered or already left the bus, and it also skips a second entry for an object that was
	 * just unregistered.
	 */
	@After
	public void unsubscribe() {
		for (Object each : subscribers) {
			if (EventBus.getDefault().isRegistered(each)) {
				EventBus.getDefault().unregister(each);
			}
		}
	}

	@Test
	public void conversations() throws Exception {// J25
		TabActivity tab = start();
		// Clearing the token makes the Messages tab send the user to MainActivity with sign_out
		// "0" instead of opening. The token is restored afterwards so the rest of the test runs
		// signed in.
		String token = Utils.getValue(tab, "token", "");
		Utils.saveValue(tab, "token", "");
		click(tab, R.id.msg);
		Intent signIn = shadowOf(tab).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals("0", signIn.getStringExtra("sign_out"));
		Utils.saveValue(tab, "token", token);

		// Six messages from four senders. Waiting for a total of 6 unread ensures the IM client
		// holds all of them before the tab first loads its lists.
		say("1002", "晚上打球吗");
		say("1002", "七点");
		say("1004", "周三见");
		say("1003", "你好");
		say("1005", "hello");
		say("1005", "在吗");
		awaitUnread(6);
		// With this flag at "1", the red dot on the system entry must show (checked below).
		Utils.saveValue(tab, "system_msg", "1");
		// Two friend rows are expected: 1002 and 1004. Fan 1003 and stranger 1005 go to the
		// stranger list.
		View page = messages(tab, 2).getView();
		final ListView list = (ListView) page.findViewById(R.id.listview);
		// Rows sort as plain strings. 1002 sent two messages, so it shows the later one, "七点",
		// with a badge of 2.
		assertEquals("[周老师的摄影课 周三见 1, 陈一舟 七点 2]", rows(list));
		// strangeRows prints ids rather than names, because it reads the Strange objects and not
		// the rendered rows.
		assertEquals("[1003 你好 1, 1005 在吗 2]", strangeRows());
		assertEquals(View.VISIBLE, page.findViewById(R.id.strange_msg_diaplay).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.system_red).getVisibility());

		// live: a friend's message updates the friend's row only; a stranger keeps one row with its own count
		say("1002", "到了");
		say("1005", "还在吗");
		await(() -> rows(list).equals("[周老师的摄影课 周三见 1, 陈一舟 到了 3]")
				&& strangeRows().equals("[1003 你好 1, 1005 还在吗 3]"));

		// The index in the static friend_list is used as the list position, which assumes the
		// adapter shows friend_list in that order.
		int chen = friendRow("1002");
		list.performItemClick(null, chen, chen);
		Intent chat = shadowOf(tab).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1002", chat.getStringExtra("targetId"));
		// Opening the chat clears 1002's unread count, so its badge is hidden and rows() prints
		// "-".
		await(() -> rows(list).equals("[周老师的摄影课 周三见 1, 陈一舟 到了 -]"));
		assertEquals(0, unread("1002"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, chen, chen);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals("[周老师的摄影课 周三见 1]", rows(list));
		// -1 means the IM client no longer has the conversation at all, so delete removes more
		// than the visible row.
		assertEquals(-1, unread("1002"));

		page.findViewById(R.id.strange_news).performClick();
		// Opening the stranger screen hides the stranger dot. The screen receives the current
		// stranger list (1003 and 1005) as a serializable extra.
		assertEquals(View.GONE, page.findViewById(R.id.strange_msg_diaplay).getVisibility());
		Intent strangers = shadowOf(tab).getNextStartedActivity();
		assertEquals(StrangeNewsActivity.class.getName(), strangers.getComponent().getClassName());
		assertEquals(2, ((List<?>) strangers.getSerializableExtra("list")).size());
		page.findViewById(R.id.mail_list).performClick();
		Intent contacts = shadowOf(tab).getNextStartedActivity();
		assertEquals(SortListActivity.class.getName(), contacts.getComponent().getClassName());
		assertEquals(2, ((List<?>) contacts.getSerializableExtra("list")).size());
		page.findViewById(R.id.system).performClick();
		assertEquals(SystemMsgActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		// Opening the system messages resets the flag to "0", which also hides the red dot.
		assertEquals("0", Utils.getValue(tab, "system_msg", ""));
		assertEquals(View.GONE, page.findViewById(R.id.system_red).getVisibility());
	}

	@Test
	public void contacts() throws Exception {// J26
		TabActivity tab = start();
		// Following each other makes 1005 a friend, so the contacts list gains 英语角.
		StubServer.state.following(ME).add(1005);
		StubServer.state.following(1005).add(ME);
		messages(tab, 0).getView().findViewById(R.id.mail_list).performClick();
		SortListActivity screen = next(tab, SortListActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.country_lvcountry);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.username));
		}
		assertEquals(Arrays.asList("陈一舟", "英语角", "周老师的摄影课"), names);// by pinyin; fan 1003 not followed back

		// Position 1 in the pinyin order (陈, 英, 周) is 英语角, so the chat must target 1005 with that
		// title.
		list.performItemClick(null, 1, 1);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1005", chat.getStringExtra("targetId"));
		assertEquals("英语角", chat.getStringExtra("title"));
	}

	@Test
	public void strangers() throws Exception {// J27
		TabActivity tab = start();
		say("1003", "你好");
		say("1003", "在吗");
		awaitUnread(2);
		messages(tab, 0).getView().findViewById(R.id.strange_news).performClick();
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertEquals(StrangeNewsActivity.class.getName(), open.getComponent().getClassName());
		// Robolectric only records the started intent, so the screen is built here from a parceled
		// copy of that intent, as a device would deliver it.
		StrangeNewsActivity screen = Robolectric.buildActivity(StrangeNewsActivity.class, parceled(open)).setup().get();
		subscribers.add(screen);
		final ListView list = (ListView) screen.findViewById(R.id.listview);
		// A stranger who writes twice still gets one row, which shows the latest message and a
		// count of 2.
		assertEquals("[王若溪 在吗 2]", rows(list));

		// live: a new stranger gets one row, its next message updates it, a friend's message adds none
		say("1005", "hello");
		await(() -> rows(list).equals("[王若溪 在吗 2, 英语角 hello 1]"));
		say("1002", "晚上打球吗");
		say("1005", "还在吗");
		// Waiting for 1002's unread count proves the friend's message was delivered. The unchanged
		// row set then shows it added no row, rather than that it had not arrived yet.
		await(() -> unread("1002") == 1 && rows(list).equals("[王若溪 在吗 2, 英语角 还在吗 2]"));

		// Positions are looked up by id, because rows() sorts its output and does not reflect
		// adapter order.
		int wang = row(list, "1003");
		list.performItemClick(null, wang, wang);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1003", chat.getStringExtra("targetId"));
		await(() -> rows(list).equals("[王若溪 在吗 -, 英语角 还在吗 2]"));
		assertEquals(0, unread("1003"));

		int ying = row(list, "1005");
		// Delete removes the row and, as unread -1 shows, the IM conversation too.
		list.getOnItemLongClickListener().onItemLongClick(list, null, ying, ying);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals("[王若溪 在吗 -]", rows(list));
		assertEquals(-1, unread("1005"));
		say("1005", "又来了");// deleted, then writes again: a new row
		await(() -> rows(list).equals("[王若溪 在吗 -, 英语角 又来了 1]"));
	}

	@Test
	public void privateChat() throws Exception {// J28
		TabActivity tab = start();
		say("1002", "晚上打球吗");
		awaitUnread(1);
		// Only 1002 has written, so the list holds one friend and position 0 is that conversation.
		ListView rows = (ListView) messages(tab, 1).getView().findViewById(R.id.listview);
		rows.performItemClick(null, 0, 0);
		ConversationActivity chat = next(tab, ConversationActivity.class);
		// find() returns the first ListView in a depth-first walk of the chat window, which holds
		// the message lines.
		final ListView lines = find(chat.getWindow().getDecorView(), ListView.class);
		assertEquals("[1002: 晚上打球吗]", lines(lines));

		// The server's message count before sending marks where a new outgoing message will land.
		int sent = StubServer.state.messages.size();
		find(chat.getWindow().getDecorView(), Button.class).performClick();// nothing typed: nothing sent
		// Sending may be asynchronous, so the clock is advanced before the count is compared.
		// Comparing at once could pass even if a message were on its way.
		idle(500);
		assertEquals(sent, StubServer.state.messages.size());

		find(chat.getWindow().getDecorView(), EditText.class).setText("好啊");
		find(chat.getWindow().getDecorView(), Button.class).performClick();
		await(() -> lines(lines).equals("[1002: 晚上打球吗, 我: 好啊]"));
		// No other message is sent in between, so the entry at index sent is the one just typed.
		State.ImMessage mine = StubServer.state.messages.get(sent);
		// The content is a JSON object with a "content" field, the same shape say() builds for
		// incoming messages.
		assertEquals(Arrays.asList("1001", "PRIVATE", "1002", "好啊"), Arrays.asList(mine.senderUserId, mine.type,
				mine.targetId, JsonParser.parseString(mine.content).getAsJsonObject().get("content").getAsString()));

		say("1002", "七点见");// seen while the chat is open: read
		await(() -> lines(lines).equals("[1002: 晚上打球吗, 我: 好啊, 1002: 七点见]"));
		assertEquals(0, unread("1002"));
	}

	@Test
	public void systemMessages() throws Exception {// J29
		TabActivity tab = start();
		// Screen type 1 on the live video makes the player take the stored m3u8 address (asserted
		// below).
		StubServer.state.video(LIVE).screenType = 1;
		// The second stored message's video is set to state 4, so tapping it gives the offline
		// toast.
		StubServer.state.video("5a1c0e7f3b9d0003").state = 4;
		String m3u8 = "http://app.videoapp.example/files/hls/" + LIVE + ".m3u8";
		// Both messages share one timestamp, so only insertion order decides which shows first.
		String now = String.valueOf(System.currentTimeMillis());
		List<SystemMsg> stored = new ArrayList<SystemMsg>(Arrays.asList(
				new SystemMsg("1004", "周老师的摄影课开始直播了", now, "", LIVE, 2, m3u8),
				new SystemMsg("1001", "樱花大道漫步", now, "", "5a1c0e7f3b9d0003", 1, "")));
		// Both messages are written straight into the "scenelist" preferences under "system_list",
		// the same store push() reads. The live message goes first and the recorded one second;
		// the screen shows them reversed.
		systemList().edit().putString("system_list", Utils.SceneList2String(stored)).commit();
		messages(tab, 0).getView().findViewById(R.id.system).performClick();
		SystemMsgActivity screen = next(tab, SystemMsgActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("樱花大道漫步", text(list.getAdapter().getView(0, null, list), R.id.content));// newest first
		assertEquals("周老师的摄影课开始直播了", text(list.getAdapter().getView(1, null, list), R.id.content));

		list.performItemClick(null, 0, 0);// its video is offline now
		await(() -> "该视频已下线".equals(ShadowToast.getTextOfLatestToast()));
		list.performItemClick(null, 1, 1);
		// The tap's handling is asynchronous, so the test waits for a started activity.
		// getNextStartedActivity then consumes it, so the later peek sees only the next start.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(DemoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(m3u8, player.getStringExtra("PATH"));// live, screen type 1: the stored m3u8 address
		assertEquals("周老师的摄影课开始直播了", player.getStringExtra("TITLE"));
		assertEquals(1004, player.getIntExtra("liveUserId", 0));
		assertEquals("1004_20160520190000", player.getStringExtra("chatroomId"));
		// With the video's state changed to 2, the same tap must now open DemoPlayerTwo.
		StubServer.state.video(LIVE).state = 2;// recorded now: the replay player
		list.performItemClick(null, 1, 1);
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(DemoPlayerTwo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// A new SystemMsgActivity also shows zero rows, so clear emptied the stored list and not
		// only the adapter.
		click(screen, R.id.clear);
		assertEquals(0, list.getAdapter().getCount());
		SystemMsgActivity again = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
		assertEquals(0, ((ListView) again.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void push() throws Exception {// J30
		final TabActivity tab = start();
		final Application app = RuntimeEnvironment.getApplication();
		// The push registration id is saved asynchronously. The server must then hold it among its
		// devices before pushes can be addressed to it.
		await(() -> Utils.getValue(app, "regId", "").length() > 0);
		String regId = Utils.getValue(app, "regId", "");
		assertTrue(StubServer.state.devicesByImei.containsValue(regId));
		assertEquals(View.GONE, tab.findViewById(R.id.no_reading).getVisibility());

		// The video-less push is sent first. After the list turns non-empty, a size of 1 shows
		// this push added nothing.
		StubServer.push(regId, "message", "校园直播", "没有视频", "{}");// no "video": not stored
		StubServer.push(regId, "message", "校园直播", "你关注的周老师的摄影课开始直播了", LIVE_EXTRAS);
		await(() -> systemList().getString("system_list", "").length() > 0);
		List<SystemMsg> stored = Utils.String2SceneList(systemList().getString("system_list", ""));
		assertEquals(1, stored.size());
		SystemMsg msg = stored.get(0);
		// The flv and m3u8 addresses are both derived from the hashed id. The role comes from the
		// extras' "role" of 2.
		assertEquals(Arrays.asList("1004", "你关注的周老师的摄影课开始直播了", "1463742000000", LIVE, "2",
				"http://app.videoapp.example/files/live/" + LIVE + ".flv", "http://app.videoapp.example/files/hls/" + LIVE + ".m3u8"),
				Arrays.asList(msg.getId(), msg.getContent(), msg.getTime(), msg.getHashed_id(), String.valueOf(msg.getRole()),
						msg.getUrl(), msg.getM3u8Url()));
		// Storing a system message also sets system_msg to "1", which makes the tab's no_reading
		// dot appear.
		assertEquals("1", Utils.getValue(app, "system_msg", ""));
		await(() -> tab.findViewById(R.id.no_reading).getVisibility() == View.VISIBLE);

		// The "notification" type posts a notification instead of storing a message silently.
		StubServer.push(regId, "notification", "校园直播", "你关注的周老师的摄影课开始直播了", LIVE_EXTRAS);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).size() == 1);
		// Sending the notification's content intent does what a user's tap would do.
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();// the user's tap
		// The player is started from the application context, so the application's shadow records
		// it.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(DemoPlayer.class.getName(), player.getComponent().getClassName());
		// Here PATH is the flv address, unlike the stored m3u8 address that systemMessages expects
		// for screen type 1.
		assertEquals("http://app.videoapp.example/files/live/" + LIVE + ".flv", player.getStringExtra("PATH"));
		assertEquals(1004, player.getIntExtra("liveUserId", 0));
		assertEquals(LIVE, player.getStringExtra("hashed_id"));
		assertEquals("1004_20160520190000", player.getStringExtra("chatroomId"));

		StubServer.state.video(LIVE).state = 2;// recorded now: the tap opens the replay player
		tap(notifications, regId, LIVE_EXTRAS);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(DemoPlayerTwo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Extras without a "video" object make the tap open WelcomActivity instead of a player.
		tap(notifications, regId, "{}");// a plain notification opens the app
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(WelcomActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The intent as a device hands it to the started screen: through a parcel, so its extras are copies. */
	private static Intent parceled(Intent intent) {
		// Writing the intent to a parcel and reading it back makes the extras pass through
		// serialization, as they would on a device.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the first byte written. Without this
		// it would read past the data.
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	/** A new notification through the push stand-in, tapped by the user. */
	private static void tap(NotificationManager notifications, String regId, String extras) throws Exception {
		// Clearing earlier notifications makes size()==1 and get(0) refer only to the one pushed
		// next.
		notifications.cancelAll();
		StubServer.push(regId, "notification", "校园直播", "你关注的周老师的摄影课开始直播了", extras);
		await(() -> shadowOf(notifications).size() == 1);
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
	}

	/**
	 * ME signed in with an IM token, started as the launcher does: WelcomActivity connects IM (and registers the
	 * app's receive listener), then opens the tabs.
	 */
	private TabActivity start() throws Exception {
		server();
		Context context = signIn(ME);
		// Registers the IM token with the server as ME's, so connecting with it makes
		// getCurrentUserId() return "1001".
		StubServer.state.imTokens.put("im-token-1001", ME);
		Utils.saveValue(context, "rong_token", "im-token-1001");
		final WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		// Only once welcome has started its next screen and the IM client reports ME as its user
		// are both setup steps done.
		idle(3000);
		await(() -> shadowOf(welcome).peekNextStartedActivity() != null
				&& String.valueOf(ME).equals(RongIMClient.getInstance().getCurrentUserId()));
		TabActivity tab = next(welcome, TabActivity.class);
		// TabActivity is recorded because its bus subscription would otherwise outlive the test.
		subscribers.add(tab);
		return tab;
	}

	/** Taps the Messages tab and waits until its list shows this many friends. */
	private ConversationListFragment messages(TabActivity tab, final int friends) throws Exception {
		// Fragments are looked up after the tap. If several ConversationListFragments exist, the
		// last one wins. If none exists, page stays null and getView() fails.
		click(tab, R.id.msg);
		idle(100);
		ConversationListFragment page = null;
		for (Fragment each : tab.getSupportFragmentManager().getFragments()) {
			if (each instanceof ConversationListFragment) {
				page = (ConversationListFragment) each;
			}
		}
		subscribers.add(page);
		final ListView list = (ListView) page.getView().findViewById(R.id.listview);
		// The adapter is filled in the background, so the test waits until it exists and holds
		// exactly the expected number of friends.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == friends);
		return page;
	}

	/** A private message to ME through the server. */
	private static void say(String from, String text) {
		// The text is pasted into the JSON unescaped, so it must contain no quote or backslash.
		StubServer.imSend(from, "PRIVATE", String.valueOf(ME), "{\"content\":\"" + text + "\"}");
	}

	private static void awaitUnread(final int total) throws Exception {
		await(() -> RongIMClient.getInstance().getTotalUnreadCount() == total);
	}

	/** The IM client's unread count with this user; -1 without a conversation. */
	private static int unread(String id) {
		// Linear search over the IM client's conversations, matched by target id.
		for (Conversation each : RongIMClient.getInstance().getConversationList()) {
			if (each.getTargetId().equals(id)) {
				return each.getUnreadMessageCount();
			}
		}
		return -1;
	}

	/**
	 * The rows of a conversation list as shown once their names have come (the adapters fetch them in the
	 * background): name, last message, unread badge ("-" when hidden); sorted.
	 */
	private static String rows(ListView list) throws Exception {
		// getView with a null convertView builds fresh row views, so list recycling cannot mix up
		// rows.
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			views.add(list.getAdapter().getView(i, null, list));
		}
		// Names arrive later than the rows, so the test waits until every row has a non-empty name
		// before reading them.
		await(() -> views.stream().noneMatch(row -> text(row, R.id.username).isEmpty()));
		List<String> rows = new ArrayList<String>();
		for (View row : views) {
			// A hidden badge prints "-" instead of its number, so a cleared count is distinct from
			// a stale one.
			boolean badge = row.findViewById(R.id.no_read_area).getVisibility() == View.VISIBLE;
			rows.add(text(row, R.id.username) + " " + text(row, R.id.content) + " " + (badge ? text(row, R.id.no_read) : "-"));
		}
		// Sorting by string makes the comparison independent of adapter order. For example, "周老师…"
		// sorts before "陈一舟…" by character code.
		Collections.sort(rows);
		return rows.toString();
	}

	private static int row(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are cast to Strange, so this works only on lists backed by Strange
			// items, such as the stranger screen.
			if (((Strange) list.getAdapter().getItem(i)).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static int friendRow(String id) {
		// Reads ConversationListFragment's static friend list, so the result reflects the
		// fragment's latest load.
		for (int i = 0; i < ConversationListFragment.friend_list.size(); i++) {
			if (ConversationListFragment.friend_list.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** The Messages tab's stranger rows: id, last message, unread count; sorted. */
	private static String strangeRows() {
		List<String> rows = new ArrayList<String>();
		for (Strange each : ConversationListFragment.strangeList) {
			// The raw no-read count is printed, never "-", so a zero count would print 0.
			rows.add(each.getId() + " " + each.getContent() + " " + each.getNo_read());
		}
		Collections.sort(rows);
		return rows.toString();
	}

	private static String lines(ListView list) {
		List<Object> lines = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Relies on each item's toString, which the assertions expect as "sender: text", with
			// "我" for ME.
			lines.add(list.getAdapter().getItem(i));
		}
		return lines.toString();
	}

	private static SharedPreferences systemList() {
		// Reads the same preferences file and key that the app stores received system messages in.
		return RuntimeEnvironment.getApplication().getSharedPreferences("scenelist", Context.MODE_PRIVATE);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A depth-first, pre-order search: the view itself is tested first, then each child in order.
	 * The first match is returned, or null if nothing matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test sits in the loop condition, so a leaf view ends the loop before any
		// cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
