/*
 * Tests broadcasting and watching. TabActivity starts XPAndroid through the Shoot tab, DemoPlayer
 * and DemoPlayerTwo play live rooms and replays, and IsShooting ends a shoot. StubServer answers
 * both the app's requests and the IM client, so tests push room messages with StubServer.imSend
 * and read StubServer.state for joins, likes, follows, reports and video states, taking the
 * StubServer.class lock around that state. play makes the surface callbacks Android would make,
 * and connectIm and joinRoom do the IM steps of login and the feed before a player opens.
 */
package com.yx.schoolcut;

import static com.yx.schoolcut.TestSupport.ME;
import static com.yx.schoolcut.TestSupport.await;
import static com.yx.schoolcut.TestSupport.click;
import static com.yx.schoolcut.TestSupport.idle;
import static com.yx.schoolcut.TestSupport.server;
import static com.yx.schoolcut.TestSupport.signIn;
import static com.yx.schoolcut.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.schoolcut.adapter.LiveChatAdapter;
import com.yx.schoolcut.entity.ChatRoom;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.player.Config;
import com.yx.schoolcut.player.XPHandler;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.zalviza.core.Manager;
import cn.sharesdk.framework.ShareSDK;
import de.greenrobot.event.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import stubserver.State;
import stubserver.StubServer;

/** J31-J36: starting a broadcast, broadcasting, watching live and replays, sharing, the finished-shooting screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	private static final String LIVE_ROOM = "1001_20160520190000";// seed video 1, live, by 1001
	private static final String REPLAY_ID = "5a1c0e7f3b9d0003";// seed video 3, replay, by 1001
	private static final int VIEWER = 1005;// 英语角, follows nobody but 1004

	/**
	 * The application cast to MyApplication, so APP_Error and popup lookups go through it.
	 */
	private MyApplication app;
	/** XPAndroid as TabActivity started it, for the result. */
	private IntentForResult started;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		app.APP_Error = 1;// what the splash sets on a normal start
		Constants.isFromWEB = false;
	}

	/** J31: the Shoot tab, title rules, camera, the room created, the cloud reached, XPAndroid for result 0. */
	@Test
	public void startBroadcast() throws Exception {
		TabActivity tab = tabs(ME);
		click(tab, R.id.shooting);
		ShootingOptionsFragment options = TestSupport.next(tab, ShootingOptionsFragment.class);
		click(options, R.id.start_shooting);
		// An empty title is refused with a toast before anything is sent.
		assertEquals("视频标题不能为空", ShadowToast.getTextOfLatestToast());
		// Sixteen characters is one over the limit of 15. The spinner staying hidden shows that no
		// request started.
		type(options, R.id.video_title, "一二三四五六七八九十一二三四五六");
		click(options, R.id.start_shooting);
		assertEquals("视频标题最多15个字符", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, options.findViewById(R.id.progress_lay).getVisibility());

		click(options, R.id.camera_change);
		// Each tap switches between the back and front camera, both on the label and in Manager.
		assertEquals("后置摄像头", text(options, R.id.camera_text));
		assertEquals(Manager.CameraID.CAMERA_BACK, Manager.getCameraId());
		click(options, R.id.camera_change);
		assertEquals("前置摄像头", text(options, R.id.camera_text));
		assertEquals(Manager.CameraID.CAMERA_FRONT, Manager.getCameraId());

		// Exactly fifteen characters pass and show the spinner.
		String title = "一二三四五六七八九十一二三四五";
		type(options, R.id.video_title, title);
		click(options, R.id.start_shooting);
		assertEquals(View.VISIBLE, options.findViewById(R.id.progress_lay).getVisibility());
		await(() -> startedXp(tab));
		IntentForResult xp = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(0, xp.requestCode);
		// time_stamp holds the room id, which starts with the broadcaster's id and an underscore.
		// The server's video for that group is live (state 1).
		String room = Utils.getValue(app, "time_stamp", "");
		assertTrue(room, room.startsWith(ME + "_"));
		assertEquals(title, Utils.getValue(app, "video_title", ""));
		State.Video video = StubServer.state.videoByGroup(room);
		assertEquals(ME, video.userId);
		assertEquals(1, video.state);
		assertEquals("http://ps.zhiboyun.com:9999", Config.getVSUrl);
		assertTrue(Manager.isConnected());
		// The room is made untitled. The title saved under video_title reaches the server only
		// once XPAndroid is built below.
		assertEquals("", video.title);
		Robolectric.buildActivity(XPAndroid.class, xp.intent).setup();// publishing hands the title to the cloud
		await(() -> title.equals(video.title));
	}

	/** J31 when the room can't be made: no network, or the server refuses; the spinner goes and says why. */
	@Test
	public void startBroadcastFails() throws Exception {
		server();
		signIn(ME);
		ShootingOptionsFragment options = Robolectric.buildActivity(ShootingOptionsFragment.class).setup().get();
		type(options, R.id.video_title, "招新");
		StubServer.stop();// no network
		click(options, R.id.start_shooting);
		// Failure hides the spinner and gives the reason in the toast.
		await(() -> options.findViewById(R.id.progress_lay).getVisibility() == View.GONE);
		assertEquals("请检查您的网络", ShadowToast.getTextOfLatestToast());
		StubServer.start();
		synchronized (StubServer.class) {// the room's name is taken for the next seconds
			// Group ids for now, now + 1 s and now + 2 s, formatted the way the app names rooms,
			// so whichever second the next tap falls in finds its name taken. The lock keeps the
			// server from reading the list mid-change.
			for (int s = 0; s < 3; s++) {
				State.Video taken = new State.Video();
				taken.groupId = ME + "_" + Utils.TransformationTimeTwo(String.valueOf(System.currentTimeMillis() + s * 1000));
				StubServer.state.videos.add(taken);
			}
		}
		click(options, R.id.start_shooting);
		await(() -> options.findViewById(R.id.progress_lay).getVisibility() == View.GONE);
		assertEquals("聊天室已存在", ShadowToast.getTextOfLatestToast());
	}

	/** J32 (and J35 from the tabs): publishing, clock, chat and viewers from the room, likes, ending with share. */
	@Test
	public void broadcast() throws Exception {
		TabActivity tab = tabs(ME);
		connectIm(ME);
		XPAndroid xp = startBroadcast(tab, "社团招新直播");
		String room = Utils.getValue(app, "time_stamp", "");
		// Publishing starts in the background, so the record state is awaited before the preview,
		// title and bit rate are checked.
		await(() -> Manager.getRecordStatus() == Manager.RecordStatus.RECORDING);
		assertSame(xp.findViewById(R.id.preview_view), Manager.getPreviewDisplay());
		assertEquals("社团招新直播", Manager.getStreamTitle());
		assertEquals(Config.videoBitRate, Manager.getVideoBitRate());

		// The clock reads hh:mm:ss, and two seconds of looper time must add exactly 2.
		int clock = seconds(text(xp, R.id.time));
		idle(2000);
		assertEquals(clock + 2, seconds(text(xp, R.id.time)));

		// A join message raises the viewer count to 1 and a quit brings it back to 0. All three
		// messages become chat rows.
		StubServer.imSend("1002", "CHATROOM", room, content("##1002_join_陈一舟##"));
		await(() -> "1".equals(text(xp, R.id.lookNum)));
		StubServer.imSend("1002", "CHATROOM", room, content("主播好"));
		StubServer.imSend("1002", "CHATROOM", room, content("##1002_quit_陈一舟##"));
		await(() -> rows(xp).size() == 3);
		assertEquals(Arrays.asList("陈一舟加入聊天室", "主播好", "陈一舟退出聊天室"), rows(xp));
		assertEquals("0", text(xp, R.id.lookNum));

		synchronized (StubServer.class) {
			// The like count is changed on the server only, so the screen must fetch it. The 5 s
			// idle gives it time before the await.
			StubServer.state.videoByGroup(room).praise = 7;
		}
		idle(5000);
		await(() -> "7".equals(text(xp, R.id.praise_number)));

		click(xp, R.id.finish);
		// Cancel keeps the broadcast going, and Back raises the same dialog instead of leaving.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertFalse(xp.isFinishing());
		xp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));// Back asks as the end button does
		xp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(xp.isFinishing());
		// Confirm leads to a second dialog whose share button ends the broadcast with share "1".
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
		await(xp::isFinishing);
		// Ending keeps the video as a replay (state 3), stops recording and disconnects.
		assertEquals(3, StubServer.state.videoByGroup(room).state);// kept as a replay
		assertEquals(Manager.RecordStatus.IDLE, Manager.getRecordStatus());
		assertFalse(Manager.isConnected());
		assertEquals("1", Utils.getValue(app, "view_show", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(xp).getResultCode());
		Intent result = shadowOf(xp).getResultIntent();
		assertEquals("1", result.getStringExtra("share"));

		// TabActivity gets XPAndroid's result under request code 0 and offers the share popup.
		shadowOf(tab).receiveResult(started.intent, Activity.RESULT_OK, result);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.wechatmoments).performClick();
		await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pop.isShowing());
	}

	/** J32's other ends: the connection lost (dialog, leave without sharing) and deleting the video. */
	@Test
	public void broadcastLostOrDeleted() throws Exception {
		TabActivity tab = tabs(ME);
		XPAndroid xp = startBroadcast(tab, "断网");
		// A cloud-disconnect message posted through XPHandler reaches the screen as if the stream
		// had dropped.
		XPHandler.getInstance().obtainMessage(Manager.MSG_CLOUD_DISCONNECTED, "timeout").sendToTarget();
		idle(100);
		assertEquals("网络已断开", ShadowToast.getTextOfLatestToast());
		Dialog lost = ShadowDialog.getLatestDialog();
		assertTrue(lost.isShowing());
		lost.findViewById(R.id.sure).performClick();
		await(xp::isFinishing);
		// Leaving from the lost-connection dialog returns share "0", so the tabs offer no sharing.
		assertEquals("0", shadowOf(xp).getResultIntent().getStringExtra("share"));

		signIn(1004);// another broadcaster, so the room id differs within the same second
		XPAndroid second = startBroadcast(tab, "删除");
		String room = Utils.getValue(app, "time_stamp", "");
		assertTrue(room, room.startsWith("1004_"));
		click(second, R.id.finish);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		await(second::isFinishing);
		// Delete sets the server video to state 4, and again there is no share.
		assertEquals(4, StubServer.state.videoByGroup(room).state);
		assertEquals("0", shadowOf(second).getResultIntent().getStringExtra("share"));
	}

	/** J33: DemoPlayer plays the live stream, joins, chats, counts viewers, likes, follows, reports, leaves. */
	@Test
	public void watchLive() throws Exception {
		server();
		signIn(VIEWER);
		connectIm(VIEWER);
		synchronized (StubServer.class) {// what USERACCESS left when the row was opened
			State.Video v = StubServer.state.videoByGroup(LIVE_ROOM);
			v.viewers.add(VIEWER);
			// audience goes from 12 to 13 here and must be back at 12 after leaving. praise 200 is
			// the server's total.
			v.audience++;
			v.praise = 200;
		}
		joinRoom(LIVE_ROOM);// as the feed does before opening the player
		ArrayList<UserInfo> audience = new ArrayList<UserInfo>();
		audience.add(new UserInfo(1002, "陈一舟", ""));
		Intent intent = playerIntent(DemoPlayer.class, StubServer.state.videoByGroup(LIVE_ROOM), "live/", ".flv");
		// likeCount 100 differs from the server's 200, so a tap first shows the local 101 and then
		// the server's 201.
		intent.putExtra("likeCount", 100);
		intent.putExtra("audienceList", audience);
		DemoPlayer player = Robolectric.buildActivity(DemoPlayer.class, intent).setup().get();
		play(player);
		// One viewer, from the one-entry audience list.
		assertEquals("1", text(player, R.id.lookNum));
		// Opening the player sends the viewer's join message to the room.
		await(() -> sent(VIEWER, LIVE_ROOM, "##1005_join_英语角##"));

		click(player, R.id.chat);
		assertEquals(View.VISIBLE, player.findViewById(R.id.bottom).getVisibility());
		// An empty message is refused with a toast.
		click(player, R.id.send);
		assertEquals("聊天信息不能为空", ShadowToast.getTextOfLatestToast());
		type(player, R.id.edittext, "主播加油");
		click(player, R.id.send);
		await(() -> rows(player).contains("主播加油"));
		assertTrue(sent(VIEWER, LIVE_ROOM, "主播加油"));
		// A sent message is added to the rows, stored on the server and cleared from the field.
		assertEquals("", text(player, R.id.edittext));

		StubServer.imSend("1003", "CHATROOM", LIVE_ROOM, content("##1003_join_王若溪##"));
		// A join raises the count to 2 and a quit lowers it to 1. The viewer's own message stays
		// first of the four rows.
		await(() -> "2".equals(text(player, R.id.lookNum)));
		StubServer.imSend("1002", "CHATROOM", LIVE_ROOM, content("##1002_quit_陈一舟##"));
		StubServer.imSend("1003", "CHATROOM", LIVE_ROOM, content("欢迎欢迎"));
		await(() -> rows(player).size() == 4);
		assertEquals(Arrays.asList("主播加油", "王若溪加入聊天室", "陈一舟退出聊天室", "欢迎欢迎"), rows(player));
		assertEquals("1", text(player, R.id.lookNum));

		click(player, R.id.praise_area);
		assertEquals("101", text(player, R.id.praise_number));
		await(() -> "201".equals(text(player, R.id.praise_number)));// the server's total after LIVELIKE

		// The avatar opens the broadcaster's card, filled in once the user info answers. Its
		// follow button makes the viewer follow ME.
		click(player, R.id.avatar);
		Dialog card = ShadowDialog.getLatestDialog();
		await(() -> "林小夏".equals(((TextView) card.findViewById(R.id.username)).getText().toString()));
		card.findViewById(R.id.concern).performClick();
		await(() -> following(VIEWER, ME));
		card.findViewById(R.id.close).performClick();

		// A second report of the same video is refused by the server.
		report(player, "举报成功");
		report(player, "重复举报");

		click(player, R.id.quit_playing);
		await(player::isFinishing);
		assertEquals("播放结束", ShadowToast.getTextOfLatestToast());
		// Quitting sends the quit message and leaves the chatroom, and the server removes the
		// viewer, taking the audience from 13 back to 12.
		await(() -> sent(VIEWER, LIVE_ROOM, "##1005_quit_英语角##") && !joined(VIEWER, LIVE_ROOM));
		State.Video v = StubServer.state.videoByGroup(LIVE_ROOM);
		assertFalse(v.viewers.contains(VIEWER));
		assertEquals(12, v.audience);
	}

	/** J33 opened without an audience list: joins count from none; quitting before the stream shows closes it. */
	@Test
	public void watchLiveWithoutAudienceList() throws Exception {
		tabs(VIEWER);// the room messages reach its red dot
		connectIm(VIEWER);
		joinRoom(LIVE_ROOM);
		Intent intent = playerIntent(DemoPlayer.class, StubServer.state.videoByGroup(LIVE_ROOM), "live/", ".flv");
		// Without audienceList the count starts from none, so one join shows 1.
		intent.removeExtra("audienceList");
		DemoPlayer player = Robolectric.buildActivity(DemoPlayer.class, intent).setup().get();
		StubServer.imSend("1003", "CHATROOM", LIVE_ROOM, content("##1003_join_王若溪##"));
		await(() -> "1".equals(text(player, R.id.lookNum)));
		// Quitting works even though play was never called, so no stream was open.
		click(player, R.id.quit_playing);
		await(player::isFinishing);
	}

	/** J34's screen on a live room: the viewer's card comes without holding the screen up, then join, chat, quit. */
	@Test
	public void watchLiveOnReplayScreen() throws Exception {
		tabs(VIEWER);// the room messages reach its red dot
		connectIm(VIEWER);
		joinRoom(LIVE_ROOM);
		Intent intent = playerIntent(DemoPlayerTwo.class, StubServer.state.videoByGroup(LIVE_ROOM), "live/", ".flv");
		DemoPlayerTwo player;
		synchronized (StubServer.class) {// a slow server: nothing answers while the screen opens
			player = Robolectric.buildActivity(DemoPlayerTwo.class, intent).setup().get();
		}
		// The join message goes out once the lock is released and the server answers again.
		await(() -> sent(VIEWER, LIVE_ROOM, "##1005_join_英语角##"));
		StubServer.imSend("1003", "CHATROOM", LIVE_ROOM, content("欢迎欢迎"));
		await(() -> rows(player).contains("欢迎欢迎"));
		click(player, R.id.quit_playing);
		await(player::isFinishing);
	}

	/** J33/J34: a player the system closes, with no quit tapped, stops taking the room's messages. */
	@Test
	public void closedPlayersLetGo() throws Exception {
		server();
		signIn(VIEWER);
		for (Class<? extends Activity> screen : Arrays.asList(DemoPlayer.class, DemoPlayerTwo.class)) {
			// Each player is opened on the replay, played, then destroyed without a tap on quit.
			ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, playerIntent(screen, StubServer.state.video(REPLAY_ID), "videos/", ".mp4")).setup();
			play(shown.get());
			shown.pause().stop().destroy();
			// The destroyed player must no longer be registered on the EventBus, which is how room
			// messages reach it.
			assertFalse(EventBus.getDefault().isRegistered(shown.get()));
		}
	}

	/** J32/J33 chat rows: an avatar reply that comes once its view shows another row stays off that row. */
	@Test
	public void chatAvatarStaysWithItsRow() throws Exception {
		server();
		signIn(VIEWER);
		List<ChatRoom> chat = Arrays.asList(new ChatRoom("1002", "", "", "主播好"), new ChatRoom("1003", "", "no", "欢迎欢迎"));
		LiveChatAdapter adapter = new LiveChatAdapter(app, chat);
		View row = adapter.getView(0, null, null);
		// Rebinding row 0's view to row 1 before row 0's avatar answer arrives is the scroll case
		// under test.
		adapter.getView(1, row, null);// scrolled: the view shows the second row, whose sender has no avatar
		// The wait ends once the reply has filled in row 0's avatar.
		await(() -> Utils.isNotEmpty(chat.get(0).getAvatar()));// the first row's reply
		ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
		// That answer must not start a load into the view now showing row 1, which keeps the
		// default drawable tx.
		assertNull(ImageLoader.getInstance().getLoadingUriForView(avatar));
		assertEquals(R.drawable.tx, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	/** J34: DemoPlayerTwo plays a replay, shows its progress, seeks, likes, reports, shows the card, quits. */
	@Test
	public void watchReplay() throws Exception {
		server();
		signIn(VIEWER);
		DemoPlayerTwo player = replay();
		play(player);
		// The server holds the duration once playing starts: 356 s shows as 05:56 (5 × 60 + 56).
		assertEquals("356.0", StubServer.state.video(REPLAY_ID).duration);
		assertEquals("05:56", text(player, R.id.totaltime));
		SeekBar bar = (SeekBar) player.findViewById(R.id.progressbar);
		bar.setProgress(500);
		// A seek happens when the thumb is let go, so the listener's onStopTrackingTouch is called
		// after the progress is set to 500.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(600);
		// 600 ms of playing may move the bar on, but not to 600 or beyond, and the time must read
		// 02:5x.
		assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 500 && bar.getProgress() < 600);
		assertTrue(text(player, R.id.currenttime), text(player, R.id.currenttime).matches("02:5\\d"));

		click(player, R.id.praise_area);
		// The tap adds one to the shown count at once, and the server reaches the same 241.
		assertEquals("241", text(player, R.id.praise_number));
		await(() -> StubServer.state.video(REPLAY_ID).praise == 241);

		report(player, "举报成功");
		// The report stores the video's hashed_id and its state 3.
		JsonObject report = StubServer.state.reports.get(0);
		assertEquals(REPLAY_ID, report.get("hashed_id").getAsString());
		assertEquals(3, report.get("state").getAsInt());

		click(player, R.id.avatar);
		Dialog card = ShadowDialog.getLatestDialog();
		await(() -> "林小夏".equals(((TextView) card.findViewById(R.id.username)).getText().toString()));
		card.findViewById(R.id.close).performClick();

		click(player, R.id.quit_playing);
		await(player::isFinishing);
	}

	/** J35: a player's share popup to Weibo, WeChat failing, and cancelled. */
	@Test
	public void share() throws Exception {
		server();
		signIn(VIEWER);
		DemoPlayerTwo player = replay();
		click(player, R.id.share);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.sinaweibo).performClick();
		assertFalse(pop.isShowing());
		await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// Makes the next share attempt fail, which shows 分享失败.
		ShareSDK.setNextOutcome(ShareSDK.OUTCOME_ERROR);
		click(player, R.id.share);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.wechat).performClick();
		await(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
		click(player, R.id.share);
		pop = shadowOf(app).getLatestPopupWindow();
		// Cancel closes the popup with its own toast.
		pop.getContentView().findViewById(R.id.cancel).performClick();
		await(() -> "取消分享".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pop.isShowing());
	}

	/** J36: IsShooting's confirm (cancel keeps it), then share, save (to MyHomeActivity) or delete. */
	@Test
	public void finishedShooting() throws Exception {
		server();
		signIn(ME);
		IsShooting done = Robolectric.buildActivity(IsShooting.class).setup().get();
		click(done, R.id.finish_shooting);
		// Cancel in the first dialog keeps the screen open.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertFalse(done.isFinishing());
		// Share shows a toast and keeps the screen. Save in the choice dialog, still open, then
		// finishes it and opens MyHomeActivity.
		choose(done, R.id.share);
		assertEquals("分享", ShadowToast.getTextOfLatestToast());
		assertFalse(done.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertTrue(done.isFinishing());
		TestSupport.next(done, MyHomeActivity.class);

		IsShooting other = Robolectric.buildActivity(IsShooting.class).setup().get();
		// Delete finishes a fresh IsShooting at once.
		choose(other, R.id.delete);
		assertTrue(other.isFinishing());
	}

	/** Config keeps the settings in the prefs; getVSUrl follows mvHost and mvPort on save and load. */
	@Test
	public void configFollowsHostAndPort() {
		Config.load(app);
		Config.mvHost = "ps.zhiboyun.com";
		Config.mvPort = "9999";
		Config.videoBitRate = 768;
		Config.save();
		assertEquals("http://ps.zhiboyun.com:9999", Config.getVSUrl);
		// The fields are overwritten so that only load can bring the saved values back, getVSUrl
		// included.
		Config.mvHost = "other.example";
		Config.mvPort = "1";
		Config.getVSUrl = "";
		Config.videoBitRate = 0;
		Config.load(app);
		assertEquals("ps.zhiboyun.com", Config.mvHost);
		assertEquals(768, Config.videoBitRate);
		assertEquals("http://ps.zhiboyun.com:9999", Config.getVSUrl);
		// An empty port drops the colon and port from getVSUrl.
		Config.mvPort = "";
		Config.save();
		assertEquals("http://ps.zhiboyun.com", Config.getVSUrl);
	}

	// ---- helpers ----

	private TabActivity tabs(int user) {
		server();
		signIn(user);
		return Robolectric.buildActivity(TabActivity.class).setup().get();
	}

	/** The Shoot tab with a title, up to the XPAndroid TabActivity starts for result 0, shown. */
	private XPAndroid startBroadcast(TabActivity tab, String title) throws Exception {
		click(tab, R.id.shooting);
		ShootingOptionsFragment options = TestSupport.next(tab, ShootingOptionsFragment.class);
		type(options, R.id.video_title, title);
		click(options, R.id.start_shooting);
		await(() -> startedXp(tab));
		// Kept in started so broadcast can later return XPAndroid's result to TabActivity.
		started = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		return Robolectric.buildActivity(XPAndroid.class, started.intent).setup().get();
	}

	/** Whether tab has started XPAndroid last (Robolectric lists plain starts here too, with -1). */
	private static boolean startedXp(Activity tab) {
		IntentForResult last = shadowOf(tab).peekNextStartedActivityForResult();
		// The component is null for starts made by action only, so it is checked first.
		return last != null && last.intent.getComponent() != null && last.intent.getComponent().getClassName().equals(XPAndroid.class.getName());
	}

	/** What a login does for IM: connect with the token REGIM hands out, then listen. */
	private static void connectIm(int user) throws Exception {
		String token = "im-live-" + user;
		synchronized (StubServer.class) {
			// The token is registered for the user under the lock before connecting.
			StubServer.state.imTokens.put(token, user);
		}
		// A one-element array lets the callback set a flag that the await lambda can read.
		final boolean[] done = new boolean[1];
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			@Override
			public void onTokenIncorrect() {
			}

			@Override
			public void onSuccess(String userId) {
				// Listening starts only after the connection succeeds.
				Utils.receiveMessages();
				done[0] = true;
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
		await(() -> done[0]);
	}

	private static void joinRoom(String room) throws Exception {
		final boolean[] done = new boolean[1];
		// The flag is set only on success. An error leaves await waiting until it gives up.
		RongIMClient.getInstance().joinChatRoom(room, -1, new RongIMClient.OperationCallback() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
		await(() -> done[0]);
	}

	/** The extras a feed row gives a player (SquareFragment.startPlayer). */
	private Intent playerIntent(Class<? extends Activity> screen, State.Video v, String dir, String ext) {
		Intent intent = new Intent(app, screen);
		intent.putExtra("TITLE", v.title);
		// dir and ext pick the file: callers pass live/ with .flv for live rooms and videos/ with
		// .mp4 for replays.
		intent.putExtra("PATH", "http://app.videoapp.example/files/" + dir + v.hashed_id + ext);
		intent.putExtra("hashed_id", v.hashed_id);
		intent.putExtra("chatroomId", v.groupId);
		intent.putExtra("liveUserId", v.userId);
		intent.putExtra("liveId", v.id);
		intent.putExtra("likeCount", v.praise);
		intent.putExtra("state", v.state);
		intent.putExtra("audience", v.audience);
		intent.putExtra("isPraised", 0);
		intent.putExtra("screenType", v.screenType);
		// Starts as an empty list. watchLive replaces it and watchLiveWithoutAudienceList removes
		// it.
		intent.putExtra("audienceList", new ArrayList<UserInfo>());
		intent.putExtra("pic", "");
		return intent;
	}

	private DemoPlayerTwo replay() {
		Intent intent = playerIntent(DemoPlayerTwo.class, StubServer.state.video(REPLAY_ID), "videos/", ".mp4");
		return Robolectric.buildActivity(DemoPlayerTwo.class, intent).setup().get();
	}

	/** Android shows the player's surface (Robolectric never does), then the stream opens. */
	private static void play(Activity player) throws Exception {
		ViewGroup frame = (ViewGroup) player.findViewById(R.id.framecontainer);
		SurfaceView surface = null;
		for (int i = 0; i < frame.getChildCount(); i++) {
			// The surface is the framecontainer child of the player library's Surface type.
			if (frame.getChildAt(i) instanceof org.garnebex.player.Surface) {
				surface = (SurfaceView) frame.getChildAt(i);
			}
		}
		assertNotNull(surface);
		org.garnebex.player.Surface callback = (org.garnebex.player.Surface) surface;
		callback.surfaceCreated(surface.getHolder());
		// The callback gets a 720 × 1280 RGB_565 surface. The load view hides once the stream has
		// opened.
		callback.surfaceChanged(surface.getHolder(), PixelFormat.RGB_565, 720, 1280);
		await(() -> player.findViewById(R.id.load).getVisibility() == View.GONE);
	}

	private static void report(Activity player, String toast) throws Exception {
		click(player, R.id.report);
		// btn_sure confirms the report, and the toast tells a success from a repeat.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void choose(IsShooting screen, int choice) {
		click(screen, R.id.finish_shooting);
		// confirm in the first dialog opens the choice dialog that holds share, save and delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
	}

	/** The texts of the chat rows as the list shows them. */
	private static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// A null adapter gives an empty list. Each row is built fresh, so rows off screen are
		// counted too.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.msg)).getText().toString());
		}
		return rows;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int seconds(String hms) {
		String[] parts = hms.split(":");
		// Needs hh:mm:ss: "00:01:05" gives 0 × 3600 + 1 × 60 + 5 = 65.
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
	}

	private static String content(String text) {
		// Room messages carry their text under content, which sent() reads back.
		JsonObject o = new JsonObject();
		o.addProperty("content", text);
		return o.toString();
	}

	/** Whether the server holds this text sent by user to the room. */
	private static boolean sent(int user, String room, String text) {
		synchronized (StubServer.class) {
			for (State.ImMessage m : StubServer.state.messages) {
				// A match needs the sender, the CHATROOM type, the room and the content text.
				if (m.senderUserId.equals(String.valueOf(user)) && m.type.equals("CHATROOM") && m.targetId.equals(room)
						&& text.equals(JsonParser.parseString(m.content).getAsJsonObject().get("content").getAsString())) {
					return true;
				}
			}
			return false;
		}
	}

	private static boolean joined(int user, String room) {
		synchronized (StubServer.class) {
			// rooms maps each user to the rooms that user is in.
			return StubServer.state.rooms.containsKey(user) && StubServer.state.rooms.get(user).containsKey(room);
		}
	}

	private static boolean following(int from, int target) {
		synchronized (StubServer.class) {
			// following(from) lists whom from follows.
			return StubServer.state.following(from).contains(target);
		}
	}
}
