/*
 * Drives the profile-completion, school picker, tag editor, settings, sign-out, feedback and about
 * screens under Robolectric against the stub server, then checks both what the screens show and
 * what the server's State recorded. Every test first runs setUp, which takes the State, signs in
 * ME and sets two static application flags before any screen is built. Android never launches the
 * screens a screen opens for a result here. The test reads the started intent off the shadow,
 * builds the child activity itself with that intent, and passes the child's result code and intent
 * back through receiveResult. The ResultLeavesOnFinish shadow, installed for the whole class
 * through @Config, makes each of those results a copy taken at finish().
 */
package com.yx.schoolcut;

import static com.yx.schoolcut.TestSupport.ME;
import static com.yx.schoolcut.TestSupport.await;
import static com.yx.schoolcut.TestSupport.click;
import static com.yx.schoolcut.TestSupport.next;
import static com.yx.schoolcut.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.Utils;

import io.rong.imlib.RongIMClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.State;
import stubserver.StubServer;

/** J9-J14: completing the profile, school, tags, settings, feedback, about. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileTest.ResultLeavesOnFinish.class)
public class ProfileTest {

	/**
	 * Server-side data the tests change before building a screen and read afterwards to see what
	 * the app sent.
	 */
	private State state;
	private Context context;

	@Before
	public void setUp() {
		state = TestSupport.server();
		// Kept so the tests can read the app's saved prefs through Utils.getValue.
		context = TestSupport.signIn(ME);
		// Both fields are static, so they are set here explicitly rather than left to whatever an
		// earlier test stored.
		MyApplication.getInstance().APP_Error = 1;
		Constants.isFromWEB = false;
	}

	/** J9: after a first sign-in, nickname, avatar (camera and gallery, crop, AVATAR), school, tags, COMPLETE, tabs. */
	@Test
	public void completeProfile() throws Exception {
		State.User me = state.users.get(ME);
		// Marks the user as on a first sign-in; COMPLETE must clear it, as asserted near the end.
		me.first = true;
		// Remembered so the test can tell when the avatar upload has replaced headPic.
		String oldPic = me.headPic;
		final PerfectMsgActivity screen = Robolectric.buildActivity(PerfectMsgActivity.class).setup().get();
		final EditText nickname = (EditText) screen.findViewById(R.id.nickname);
		// The profile arrives from the server asynchronously, so the field is filled only after
		// that fetch returns.
		await(() -> "林小夏".equals(nickname.getText().toString()));
		assertEquals("复旦大学", ((TextView) screen.findViewById(R.id.school_name)).getText().toString());
		// The seeded tags are shown joined by a single space.
		assertEquals("音乐 旅行", ((TextView) screen.findViewById(R.id.label_text)).getText().toString());

		// A lone space must count as an empty nickname; because nothing is sent, first stays true.
		type(screen, R.id.nickname, " ");
		click(screen, R.id.complete);
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(me.first);

		// The camera path is exercised with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(screen, R.id.avatar);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_camera).performClick();
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera returns no data intent because the photo goes to the EXTRA_OUTPUT URI; the
		// crop asserted next must read that same URI.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
		// Second way in: the gallery, whose picked content URI becomes the crop's data.
		click(screen, R.id.avatar);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_local).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(picked, crop.intent.getData());
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		// The crop hands its 60x60 bitmap back in the "data" extra, which triggers the upload.
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		await(() -> !me.headPic.equals(oldPic));
		// The stored file key is the part of the new headPic after the last '/', e.g. "a/b/c.png"
		// gives "c.png".
		assertTrue(state.files.containsKey(me.headPic.substring(me.headPic.lastIndexOf('/') + 1)));

		click(screen, R.id.school);
		IntentForResult school = shadowOf(screen).getNextStartedActivityForResult();
		// The chooser is built with the very intent the profile screen started, so its result
		// matches that request.
		ChooseSchoolActivity chooser = Robolectric.buildActivity(ChooseSchoolActivity.class, school.intent).setup().get();
		pickRow((ListView) chooser.findViewById(R.id.listview), "同济大学");
		shadowOf(screen).receiveResult(school.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("同济大学", ((TextView) screen.findViewById(R.id.school_name)).getText().toString());

		click(screen, R.id.label);
		IntentForResult label = shadowOf(screen).getNextStartedActivityForResult();
		// The current tags travel to the tag screen as a serializable "data" list in their shown
		// order.
		assertEquals(Arrays.asList("音乐", "旅行"), label.intent.getSerializableExtra("data"));
		LabelActivity tags = Robolectric.buildActivity(LabelActivity.class, label.intent).setup().get();
		// Two hot tags are added to the two existing ones, giving the four expected after
		// COMPLETE.
		chip(tags, R.id.flowlayout_two, "学霸").performClick();
		chip(tags, R.id.flowlayout_two, "单身狗").performClick();
		click(tags, R.id.complete);
		shadowOf(screen).receiveResult(label.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());

		// startActivityForResult also records each intent in the plain started-activity queue, so
		// camera, gallery, crop, school and tag intents are popped here; otherwise the TabActivity
		// check at the end would read one of them.
		drain(screen);
		type(screen, R.id.nickname, "夏夏");
		type(screen, R.id.signature, "新的签名");
		click(screen, R.id.complete);
		// The screen finishes only after the save round trip, so the server fields below are
		// settled once this returns.
		await(screen::isFinishing);
		assertEquals("夏夏", me.nickName);
		assertEquals("新的签名", me.signature);
		assertEquals("同济大学", me.school);
		assertEquals(Arrays.asList("音乐", "旅行", "学霸", "单身狗"), me.tags);
		assertFalse(me.first);
		// The saved nickname is also written to the "username" pref.
		assertEquals("夏夏", Utils.getValue(context, "username", ""));
		assertEquals(TabActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** J10: the seed list plus the server's schools, search, pick; a school added by hand is returned and uploaded. */
	@Test
	public void chooseSchool() throws Exception {
		ChooseSchoolActivity chooser = Robolectric.buildActivity(ChooseSchoolActivity.class).setup().get();
		final ListView list = (ListView) chooser.findViewById(R.id.listview);
		// The expected count is the server's school list, so the merged list must contain no
		// duplicates of the seed entries.
		final int all = state.schools.size();
		await(() -> list.getAdapter().getCount() == all);

		// Search filters the list in place and synchronously; one school name contains this text.
		type(chooser, R.id.search, "音乐");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("上海音乐学院", list.getAdapter().getItem(0));
		type(chooser, R.id.search, "");// reseeds and asks again, without doubles
		// Clearing the search refills the seed entries at once (16 of them) before the server
		// answer arrives; the next line checks the merge returns to all rather than all plus 16.
		assertEquals(16, list.getAdapter().getCount());
		await(() -> list.getAdapter().getCount() == all);
		type(chooser, R.id.search, "海事");
		pickRow(list, "上海海事大学");
		// A picked row ends the chooser with RESULT_OK and the name in "school_name".
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("上海海事大学", shadowOf(chooser).getResultIntent().getStringExtra("school_name"));

		ChooseSchoolActivity adder = Robolectric.buildActivity(ChooseSchoolActivity.class).setup().get();
		click(adder, R.id.add);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ed_content)).setText("上海新兴学院");
		dialog.findViewById(R.id.btn_sure).performClick();
		// Confirming a hand-typed school finishes the chooser at once; the upload to the server
		// completes afterwards, hence the await.
		assertTrue(adder.isFinishing());
		assertEquals("上海新兴学院", shadowOf(adder).getResultIntent().getStringExtra("school_name"));
		await(() -> state.schools.contains("上海新兴学院"));
	}

	/** J11: up to 5 tags, no doubles, a typed tag (uploaded), NewLabelActivity's tag, delete, result "data". */
	@Test
	public void tags() throws Exception {
		// An ArrayList is passed so the list goes through the intent as a Serializable extra.
		Intent intent = new Intent(context, LabelActivity.class).putExtra("data", new ArrayList<String>(Arrays.asList("音乐", "旅行")));
		LabelActivity screen = Robolectric.buildActivity(LabelActivity.class, intent).setup().get();
		ViewGroup chosen = (ViewGroup) screen.findViewById(R.id.flowlayout);
		assertEquals(2, chosen.getChildCount());
		chip(screen, R.id.flowlayout_two, "学霸").performClick();
		// A second tap on the same hot tag is refused with a toast, so the count stays at 3.
		chip(screen, R.id.flowlayout_two, "学霸").performClick();
		assertEquals("标签已存在，不能重复添加", ShadowToast.getTextOfLatestToast());
		assertEquals(3, chosen.getChildCount());

		ViewGroup hot = (ViewGroup) screen.findViewById(R.id.flowlayout_two);
		// The last child of the hot-tag layout is the add button, not a tag chip.
		View add = hot.getChildAt(hot.getChildCount() - 1);
		add.performClick();
		// Confirming an empty dialog gives a toast and adds nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		assertEquals("标签内容不能为空", ShadowToast.getTextOfLatestToast());
		add.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ed_content)).setText("篮球控");
		dialog.findViewById(R.id.btn_sure).performClick();
		// The typed tag appears at once; its upload to the server is awaited separately.
		assertEquals(4, chosen.getChildCount());
		await(() -> state.tags.contains("篮球控"));

		NewLabelActivity typed = Robolectric.buildActivity(NewLabelActivity.class).setup().get();
		// Five characters exceed the four-character limit.
		type(typed, R.id.label_text, "五个字标签");
		click(typed, R.id.add);
		assertEquals("标签内容最多四个字符", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(typed).getResultCode());
		// A refused tag leaves the result RESULT_CANCELED and the screen open.
		assertFalse(typed.isFinishing());// left open to be corrected
		typed = Robolectric.buildActivity(NewLabelActivity.class).setup().get();
		type(typed, R.id.label_text, "摄影");
		click(typed, R.id.add);
		assertEquals(Activity.RESULT_OK, shadowOf(typed).getResultCode());
		// NewLabelActivity was built by hand rather than started by the tag screen, so its result
		// is fed straight into onActivityResult.
		shadowOf(screen).callOnActivityResult(0, Activity.RESULT_OK, shadowOf(typed).getResultIntent());
		assertEquals(5, chosen.getChildCount());
		chip(screen, R.id.flowlayout_two, "游戏帝").performClick();
		// Five chips is the limit, so a sixth tap is refused.
		assertEquals("最多添加五个标签", ShadowToast.getTextOfLatestToast());

		((View) chip(screen, R.id.flowlayout, "旅行").getParent()).findViewById(R.id.delete).performClick();
		// The delete view sits in the chip's parent container; removing a middle tag keeps the
		// others in order.
		assertEquals(4, chosen.getChildCount());
		click(screen, R.id.complete);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result list holds the remaining tags in the order they were added.
		assertEquals(Arrays.asList("音乐", "学霸", "篮球控", "摄影"), shadowOf(screen).getResultIntent().getSerializableExtra("data"));
	}

	/** J12: toggles saved (push stopped / resumed), user protocol, profile (back returns), feedback, about. */
	@Test
	public void settings() throws Exception {
		// Saved before the screen is built, so the toggle starts unchecked.
		Utils.saveValue(context, "notification_switch", "0");
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertFalse(((ToggleButton) set.findViewById(R.id.notification_alert)).isChecked());
		SharedPreferences push = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);// JPush stand-in
		// Each read's default is the opposite of the expected value, so a flag that was never
		// written fails the assertion.
		assertTrue(push.getBoolean("stopped", false));
		click(set, R.id.notification_alert);
		assertEquals("1", Utils.getValue(context, "notification_switch", ""));
		assertFalse(push.getBoolean("stopped", true));
		click(set, R.id.notification_alert);
		assertEquals("0", Utils.getValue(context, "notification_switch", ""));
		assertTrue(push.getBoolean("stopped", false));

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		click(set, R.id.sound);// sound and vibration start on
		// Turning sound off stores "0" and silences the ringer; the second tap restores "1" and
		// normal mode.
		assertEquals("0", Utils.getValue(context, "sound_switch", ""));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		click(set, R.id.sound);
		assertEquals("1", Utils.getValue(context, "sound_switch", ""));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		click(set, R.id.vibration);
		assertEquals("0", Utils.getValue(context, "vibration_switch", ""));
		// Turning vibration off stops the vibrator; turning it back on makes it vibrate.
		assertFalse(shadowOf(vibrator).isVibrating());
		click(set, R.id.vibration);
		assertEquals("1", Utils.getValue(context, "vibration_switch", ""));
		assertTrue(shadowOf(vibrator).isVibrating());

		click(set, R.id.user_protocol);
		// The user protocol opens in a dialog's WebView loading Constants.user_protocol_url.
		WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_content);
		assertEquals(Constants.user_protocol_url, shadowOf(page).getLastLoadedUrl());
		click(set, R.id.help_feedback);
		next(set, HelpFeedback.class);
		click(set, R.id.about);
		next(set, AboutActivity.class);
		click(set, R.id.perfect_msg);
		PerfectMsgActivity profile = next(set, PerfectMsgActivity.class);
		// Back only finishes the profile screen; unlike COMPLETE, it starts no TabActivity.
		click(profile, R.id.back);
		assertTrue(profile.isFinishing());
		assertNull(shadowOf(profile).getNextStartedActivity());
	}

	/** J12: sign out ends IM, clears the user's prefs, closes the screens, goes to the tabs, which open MainActivity. */
	@Test
	public void signOut() throws Exception {
		// Registers the token with the stub server for ME so the connect below succeeds.
		state.imTokens.put("im-token-1001", ME);
		// The callbacks are empty because only the resulting current user id is checked.
		RongIMClient.connect("im-token-1001", new RongIMClient.ConnectCallback() {
			@Override
			public void onSuccess(String userId) {
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}

			@Override
			public void onTokenIncorrect() {
			}
		});
		await(() -> String.valueOf(ME).equals(RongIMClient.getInstance().getCurrentUserId()));
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		click(set, R.id.sign_out);
		// Sign-out disconnects IM and empties the token, externalId and role prefs.
		assertNull(RongIMClient.getInstance().getCurrentUserId());
		assertEquals("", Utils.getValue(context, "token", ""));
		assertEquals("", Utils.getValue(context, "externalId", ""));
		assertEquals("", Utils.getValue(context, "role", ""));
		assertTrue(set.isFinishing());
		TabActivity tabs = next(set, TabActivity.class);
		// The tabs screen, started on sign-out, opens MainActivity in turn.
		assertEquals(MainActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	/** J13: feedback reaches the server and the screen closes; with the server down, the failure toast. */
	@Test
	public void feedback() throws Exception {
		HelpFeedback screen = Robolectric.buildActivity(HelpFeedback.class).setup().get();
		type(screen, R.id.content, "希望增加夜间模式");
		// Stopped before the tap so the submit fails; the finally restarts the server even if an
		// assertion throws.
		StubServer.stop();
		try {
			click(screen, R.id.submit);
			await(() -> "用户反馈提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
			// A failed submit keeps the screen open with its text, so it can be sent again.
			assertFalse(screen.isFinishing());
		} finally {
			StubServer.start();
		}
		click(screen, R.id.submit);
		await(screen::isFinishing);
		// Only one entry is recorded because the failed attempt never reached the server.
		assertEquals(1, state.feedback.size());
		assertEquals("希望增加夜间模式", state.feedback.get(0).get("feedback").getAsString());
		// The entry carries the signed-in user's externalId next to the text.
		assertEquals(ME, state.feedback.get(0).get("externalId").getAsInt());
	}

	/** J14: the app's name and version. */
	@Test
	public void about() throws Exception {
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		// The version line is the app name, " V" and this versionName.
		assertEquals("1.0", version);// the manifest's versionName
		assertEquals("丝瓜咖 V1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
	}

	/**
	 * On Android a screen's result leaves the process as a parcel when it finishes; Robolectric keeps the very object,
	 * which LabelActivity empties right after finish(). This copies it at finish() as Android does.
	 */
	@Implements(Activity.class)
	public static class ResultLeavesOnFinish extends ShadowActivity {
		/**
		 * Replaces Activity.finish for every activity built in this class's tests.
		 */
		@Implementation
		@Override
		protected void finish() {
			// Without a result intent, finish goes ahead with nothing to copy.
			Intent data = getResultIntent();
			if (data != null) {
				Parcel parcel = Parcel.obtain();
				// Writing and reading back through a Parcel yields a separate Intent, so later
				// changes to the screen's own list no longer reach the result.
				data.writeToParcel(parcel, 0);
				// Rewinds to the start; without it createFromParcel would read from the end of the
				// written data.
				parcel.setDataPosition(0);
				setResult(getResultCode(), Intent.CREATOR.createFromParcel(parcel));
				parcel.recycle();
			}
			// Runs after the copy so the finishing state is set as usual.
			super.finish();
		}
	}

	/** The chip of a FlowLayout whose text is text. */
	private static TextView chip(Activity screen, int flow, String text) {
		// Each child of a flow layout is a container whose R.id.text view holds the tag; the
		// container is what callers reach through getParent.
		ViewGroup group = (ViewGroup) screen.findViewById(flow);
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView chip = (TextView) group.getChildAt(i).findViewById(R.id.text);
			if (text.equals(chip.getText().toString())) {
				return chip;
			}
		}
		// Fails the test with the missing tag's name instead of returning null.
		throw new AssertionError("no tag " + text);
	}

	/** Taps the row showing name. */
	private static void pickRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				// Builds a fresh row view for the position and passes the position as the id as
				// well.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Drops the screens already started (handled above through their results). */
	private static void drain(Activity screen) {
		// Each call pops one started intent; the empty body loops until the queue is empty.
		while (shadowOf(screen).getNextStartedActivity() != null) {
		}
	}
}
