/*
 * Robolectric tests of start-up, tab switching and app update against the stub server. setUp
 * resets the server to its seed state through TestSupport and keeps its State, so tests can change
 * what it serves or read what the app sent it. Each test builds its activities itself. It advances
 * the main looper with TestSupport.idle or await while network replies arrive, and follows started
 * screens with TestSupport.next. drain empties the queue of started activities, so the next
 * getNextStartedActivity sees only what the following click starts. updateDialog and shows find
 * the update dialog and the single visible tab fragment.
 */
package com.yx.schoolcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yx.schoolcut.entity.Share;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.service.UpdateService;
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.Utils;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

/** J1 start-up, J2 tabs, J3 update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Seed-state server data, reset before every test; tests edit it (update, imTokens) and read
	 * what the app sent (regUsers).
	 */
	private State server;
	private Context app;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// Static, so it is cleared here or it would carry over from an earlier test in the same
		// JVM.
		Constants.isFromWEB = false;
	}

	/** J1: a signed-in start caches CONF, the first square page and the card, checks the token, then the tabs. */
	@Test
	public void startUpSignedIn() throws Exception {
		TestSupport.signIn(TestSupport.ME);
		// The stored registration id is sent along with the token check; regUsers later shows it
		// reached the server tied to this user.
		Utils.saveValue(app, "regId", "R-start");
		final WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		// 2.9 s of looper clock with nothing started proves the tabs are not opened before 3 s.
		TestSupport.idle(2900);
		assertNull("tabs before 3 s", shadowOf(welcome).peekNextStartedActivity());
		// Waits until all three hold at once rather than assuming one result arrives after
		// another.
		TestSupport.await(() -> shadowOf(welcome).peekNextStartedActivity() != null
				&& MyApplication.getInstance().MyUserCard != null
				&& !app.getSharedPreferences("square_key", Context.MODE_PRIVATE).getString("square_data", "").isEmpty());

		assertEquals("http://app.videoapp.example/files/", Utils.getValue(app, "pic_prefix", ""));
		assertEquals("jpg", Utils.getValue(app, "pic_suffix", ""));
		assertEquals("http://app.videoapp.example/files/share.html", Utils.getValue(app, "video_share", ""));
		assertEquals("http://app.videoapp.example/files/share_pic.png", Utils.getValue(app, "share_pic", ""));
		// The cached square page is decoded back into VideoObjects to check that a seed title was
		// stored.
		List<VideoObject> cached = Utils.String2SceneList(
				app.getSharedPreferences("square_key", Context.MODE_PRIVATE).getString("square_data", ""));
		List<String> titles = new ArrayList<String>();
		for (VideoObject v : cached) {
			titles.add(v.getTitle());
		}
		assertTrue(titles.toString(), titles.contains("周末校园音乐节现场"));
		assertEquals("林小夏", MyApplication.getInstance().MyUserCard.getNickName());
		assertEquals(3, MyApplication.getInstance().MyUserCard.getFan());
		// TOKEN reached the server with the user's token: the registration id sent with it now reaches this user
		assertTrue(server.regUsers.containsValue(TestSupport.ME));
		TestSupport.next(welcome, TabActivity.class);
		assertTrue(welcome.isFinishing());
	}

	/** J1: signed out (no TOKEN, no card, the device's default_token); the splash picture is downloaded and shown next time. */
	@Test
	public void startUpSignedOutAndSplashPicture() throws Exception {
		final WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		ImageView splash = (ImageView) welcome.findViewById(R.id.welcome);
		assertEquals(R.drawable.welcome, shadowOf(splash.getDrawable()).getCreatedFromResId());
		// Signed out, the app creates its own default_token, which must be exactly 20 digits.
		assertTrue(Utils.getValue(app, "default_token", "").matches("\\d{20}"));
		TestSupport.await(() -> shadowOf(welcome).peekNextStartedActivity() != null
				&& !Utils.getValue(app, "wel_one_path", "").isEmpty()
				&& !app.getSharedPreferences("square_key", Context.MODE_PRIVATE).getString("square_data", "").isEmpty());
		TestSupport.next(welcome, TabActivity.class);
		assertNull(MyApplication.getInstance().MyUserCard);
		assertTrue("no TOKEN check without a token", server.regUsers.isEmpty());
		// Splash slot values from the server's config, saved under these keys: slot one's id and
		// slot two's start time.
		assertEquals("1", Utils.getValue(app, "pubid_one", ""));
		assertEquals("2100-01-01 00:00:00", Utils.getValue(app, "startTime_two", ""));
		assertTrue(new File(Utils.getValue(app, "wel_one_path", "")).length() > 0);

		// the next start falls inside slot one's window: the downloaded picture replaces the default splash
		WelcomActivity again = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		splash = (ImageView) again.findViewById(R.id.welcome);
		assertTrue(splash.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) splash.getDrawable()).getBitmap());
		// The drawable is no longer the one built from the default splash resource.
		assertTrue(shadowOf(splash.getDrawable()).getCreatedFromResId() != R.drawable.welcome);
	}

	/** J2: a signed-out user is sent to MainActivity, a signed-in one switches tabs; the red dot; Back twice quits. */
	@Test
	public void tabs() throws Exception {
		TestSupport.signIn(TestSupport.ME);
		// Registers the stored IM token with the server as user ME, so the server can deliver the
		// private message in the red-dot check below.
		server.imTokens.put("im-start-1001", TestSupport.ME);
		Utils.saveValue(app, "rong_token", "im-start-1001");
		final WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		TestSupport.await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		TabActivity tab = TestSupport.next(welcome, TabActivity.class);
		TestSupport.idle(200);
		View dot = tab.findViewById(R.id.no_reading);
		assertEquals(View.GONE, dot.getVisibility());

		// An empty token counts as signed out: each guarded tab then starts MainActivity with
		// sign_out "0" instead of switching fragments.
		Utils.saveValue(app, "token", "");
		for (int id : new int[] { R.id.shooting, R.id.msg, R.id.personal_homepage }) {
			// Draining first makes the intent read after the click the one this click started.
			drain(tab);
			TestSupport.click(tab, id);
			Intent intent = shadowOf(tab).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("0", intent.getStringExtra("sign_out"));
		}
		// The refused clicks leave the home tab showing.
		assertTrue(tab.homeFragment.isVisible());

		TestSupport.signIn(TestSupport.ME);
		shows(tab, R.id.active, ActivityFragment.class);
		shows(tab, R.id.msg, ConversationListFragment.class);
		shows(tab, R.id.personal_homepage, UserHomeFragment.class);
		shows(tab, R.id.home, HomeFragment.class);
		drain(tab);
		// Signed in, shooting starts ShootingOptionsFragment as a screen rather than switching the
		// visible fragment.
		TestSupport.click(tab, R.id.shooting);
		assertEquals(ShootingOptionsFragment.class.getName(),
				shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		// red dot: a new system message, then an unread private message
		Utils.saveValue(app, "system_msg", "1");
		// Posting a Share event makes the tabs re-read system_msg: "1" shows the dot and "0" hides
		// it.
		EventBus.getDefault().post(new Share("1"));
		TestSupport.idle(50);
		assertEquals(View.VISIBLE, dot.getVisibility());
		Utils.saveValue(app, "system_msg", "0");
		EventBus.getDefault().post(new Share("1"));
		TestSupport.idle(50);
		assertEquals(View.GONE, dot.getVisibility());
		// A private message from 1002 to ME comes through the stub IM server, so it needs await
		// rather than a fixed idle.
		StubServer.imSend("1002", "PRIVATE", "1001", "{\"content\":\"在吗\"}");
		TestSupport.await(() -> dot.getVisibility() == View.VISIBLE);

		// The first Back only shows the toast; a second Back right after finishes the activity.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(tab.isFinishing());
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tab.isFinishing());
	}

	/** J3: the tabs offer a newer version, UpdateService downloads it and opens the installer; settings say it is the latest. */
	@Test
	public void update() throws Exception {
		MyApplication.getInstance().APP_Error = 1;
		TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
		// TabActivity checks for updates by itself when built; the seed offers version 1.1.
		TestSupport.await(() -> updateDialog() != null);
		Dialog dialog = updateDialog();
		assertEquals("1.1", ((TextView) dialog.findViewById(R.id.new_version)).getText().toString());
		assertEquals(server.update.get("description").getAsString(),
				((TextView) dialog.findViewById(R.id.description)).getText().toString());
		// Accepting closes the dialog and records a start of UpdateService with the apk address in
		// the url extra.
		dialog.findViewById(R.id.immediate_updates).performClick();
		assertFalse(dialog.isShowing());
		Intent start = shadowOf(tab).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("http://app.videoapp.example/files/schoolcut-1.1.apk", start.getStringExtra("url"));

		drain(tab);
		// Robolectric only records started services, so the recorded intent is fed to a service
		// built here; startCommand passes flags 0 and start id 1.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		// The download finishes off the main thread, so await until the install screen has been
		// started.
		TestSupport.await(() -> shadowOf(tab).peekNextStartedActivity() != null);
		Intent install = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data path names the downloaded file; its size and leading PK signature must
		// match what the stub server serves.
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertEquals(4096, apk.length);
		assertEquals("PK", new String(apk, 0, 2, "US-ASCII"));

		// the server's version is this one: no dialog, a toast
		server.update.addProperty("newVersion", "1.0");
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		// SetActivity's version button runs the same check on demand; an equal version gives only
		// the toast.
		TestSupport.click(set, R.id.version_update);
		TestSupport.await(() -> ShadowToast.showedToast("已经是最新版本"));
		assertNull(updateDialog());
	}

	/** J3: versions compare part by part: "2" is newer than 1.0, and "1.0-beta" is not. */
	@Test
	public void updateComparesVersionParts() throws Exception {
		MyApplication.getInstance().APP_Error = 1;
		// Version "2" has fewer parts than 1.0 but must still count as newer, so a dialog must
		// appear.
		server.update.addProperty("newVersion", "2");
		Robolectric.buildActivity(TabActivity.class).setup();
		TestSupport.await(() -> updateDialog() != null);
		assertEquals("2", ((TextView) updateDialog().findViewById(R.id.new_version)).getText().toString());
		// Dismissed so that the later assertNull can only see a dialog from the second check.
		updateDialog().dismiss();

		// The suffixed version must not count as newer than 1.0, so the settings check reports the
		// latest version.
		server.update.addProperty("newVersion", "1.0-beta");
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		TestSupport.click(set, R.id.version_update);
		TestSupport.await(() -> ShadowToast.showedToast("已经是最新版本"));
		assertNull(updateDialog());
	}

	/** The update dialog now showing, if any. */
	private static Dialog updateDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The update dialog is recognised by its immediate_updates button; isShowing skips
			// dialogs from earlier checks that were closed.
			if (d.isShowing() && d.findViewById(R.id.immediate_updates) != null) {
				return d;
			}
		}
		return null;
	}

	/** Clicks a tab and checks that its fragment is the one shown. */
	private static void shows(TabActivity tab, int id, Class<?> expected) throws Exception {
		TestSupport.click(tab, id);
		TestSupport.idle(100);
		// A fragment field may still be null if its tab was never opened; null ones are skipped.
		Fragment[] all = { tab.homeFragment, tab.activityFragment, tab.conversationFragment, tab.personalFragment };
		Fragment shown = null;
		for (Fragment f : all) {
			if (f != null && f.isVisible()) {
				// Fails if a second fragment is visible, so switching must also hide the previous
				// tab.
				assertNull("two tabs shown", shown);
				shown = f;
			}
		}
		assertNotNull(shown);
		assertEquals(expected, shown.getClass());
	}

	private static void drain(Activity screen) {
		// Each call pops one recorded start, so the loop ends once the queue is empty.
		while (shadowOf(screen).getNextStartedActivity() != null) {
		}
	}
}
