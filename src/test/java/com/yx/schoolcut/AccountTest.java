/*
 * Robolectric tests of the sign-in flows against StubServer. Each test clicks through real
 * activities, waits for toasts or newly started activities, and then checks stored preferences,
 * the server's State and the IM connection. The helpers split the work: main opens MainActivity
 * the way TabActivity does, started waits for and consumes the next launched screen, signedIn
 * matches the stored token and externalId with a server user, and imConnected checks the Rong
 * client's current user and the stored IM token.
 */
package com.yx.schoolcut;

import static com.yx.schoolcut.TestSupport.await;
import static com.yx.schoolcut.TestSupport.click;
import static com.yx.schoolcut.TestSupport.idle;
import static com.yx.schoolcut.TestSupport.server;
import static com.yx.schoolcut.TestSupport.signIn;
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
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import io.rong.imlib.RongIMClient;
import stubserver.State;
import stubserver.StubServer;

/** J4-J8: the sign-in hub, third-party sign-in, phone login, registering and resetting the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		((MyApplication) app).APP_Error = 1;// what the splash sets on a normal start
		// isFromWEB is static, so it is reset before and after every test to keep one test's value
		// from reaching the next.
		Constants.isFromWEB = false;
	}

	@After
	public void tearDown() {
		Constants.isFromWEB = false;
	}

	/** J4: Login (both buttons), Register, the user protocol; back closes, and returns to the web page it came from. */
	@Test
	public void signInHub() throws Exception {
		MainActivity main = main();
		click(main, R.id.login);
		TestSupport.next(main, LoginActivity.class);
		click(main, R.id.account_btn);
		TestSupport.next(main, LoginActivity.class);
		click(main, R.id.register);
		TestSupport.next(main, RegisterActivity.class);
		click(main, R.id.user_protocol);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView page = (WebView) dialog.findViewById(R.id.wv_content);
		assertEquals(Constants.user_protocol_url, shadowOf(page).getLastLoadedUrl());
		main.onBackPressed();// the hardware key is blocked
		assertFalse(main.isFinishing());
		// With isFromWEB false, back only finishes the screen and starts nothing.
		click(main, R.id.back);
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// With isFromWEB set, back instead opens WebActivity with fromWebViewType 1.
		Constants.isFromWEB = true;
		main = main();
		click(main, R.id.back);
		assertTrue(main.isFinishing());
		assertEquals(1, started(main, WebActivity.class).getIntExtra("fromWebViewType", -1));
	}

	/** J5: Weibo / WeChat through ShareSDK, cancel and error; REGISTER with the channel; first time the profile screen. */
	@Test
	public void thirdPartySignIn() throws Exception {
		State state = server();
		MainActivity main = main();
		// Sets the result the next authorization reports, here a cancel.
		ShareSDK.setNextOutcome(ShareSDK.OUTCOME_CANCEL);
		click(main, R.id.weibo_btn);
		// While an authorization is pending, the other button is disabled and the progress layer
		// shows; both are restored after the cancel.
		assertFalse(main.findViewById(R.id.wechat_btn).isEnabled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress_lay).getVisibility());
		await(() -> "取消授权".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.findViewById(R.id.wechat_btn).isEnabled());
		assertEquals(View.GONE, main.findViewById(R.id.progress_lay).getVisibility());
		ShareSDK.setNextOutcome(ShareSDK.OUTCOME_ERROR);
		click(main, R.id.wechat_btn);
		await(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.findViewById(R.id.weibo_btn).isEnabled());
		// The count is taken after the two failed attempts, so only the successful sign-in may add
		// a user.
		int users = state.users.size();

		// This click is expected to authorize, register a new user and open the profile screen,
		// because the user is new.
		click(main, R.id.weibo_btn);
		started(main, PerfectMsgActivity.class);
		assertTrue(main.isFinishing());
		State.User user = signedIn();
		assertEquals(users + 1, state.users.size());
		assertEquals(ShareSDK.getPlatform(app, SinaWeibo.NAME).getDb().getUserId(), user.openid);
		// A Weibo sign-in is expected to store channel 2.
		assertEquals(2, user.channel);
		assertEquals("1", Utils.getValue(app, "role", ""));
		imConnected(user.externalId);

		// the same account again, profile done, coming from a web page: back to the page
		user.first = false;
		Constants.isFromWEB = true;
		main = main();
		click(main, R.id.weibo_btn);
		assertEquals(0, started(main, WebActivity.class).getIntExtra("fromWebViewType", -1));
		assertEquals(user, signedIn());
		assertEquals(users + 1, state.users.size());
	}

	/** J6: LoginActivity checks, a refused login, then LOGIN saves the tokens, opens the tabs (profile first time) and connects IM. */
	@Test
	public void phoneLogin() throws Exception {
		State state = server();
		// setup runs the create, start and resume lifecycle, so the screen is ready for clicks.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login);
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		// Ten digits pass the empty check but fail the phone-number check.
		type(login, R.id.et_name, "1380000000");
		type(login, R.id.et_pwd, TestSupport.PASSWORD);
		click(login, R.id.login);
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_name, "13800000004");
		type(login, R.id.et_pwd, "654321");
		click(login, R.id.login);
		await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login must leave no token stored.
		assertEquals("", Utils.getValue(app, "token", ""));

		type(login, R.id.et_pwd, TestSupport.PASSWORD);
		click(login, R.id.login);
		started(login, TabActivity.class);
		assertEquals(1004, signedIn().externalId);
		// StubServer records the scheme used for each path; login must go over https.
		assertEquals("https", StubServer.schemes.get("/api/user/login"));
		assertEquals("2", Utils.getValue(app, "role", ""));// 1004 is a VIP (Class) user
		assertEquals("13800000004", Utils.getValue(app, "username", ""));
		// lastToken is stored as a time text in the "yyyy-MM-dd HH:mm:ss" shape.
		assertTrue(Utils.getValue(app, "lastToken", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		imConnected(1004);

		// The LoginActivity is reused, and the password field still holds TestSupport.PASSWORD;
		// marking 1003 as first-time must send this login to PerfectMsgActivity.
		state.users.get(1003).first = true;
		type(login, R.id.et_name, "13800000003");
		click(login, R.id.login);
		started(login, PerfectMsgActivity.class);
		assertEquals(1003, signedIn().externalId);
	}

	/** J7: code with its 60 s countdown, REGISTER, tokens, IM with the new token and its messages, the profile screen. */
	@Test
	public void register() throws Exception {
		State state = server();
		signIn(1002);// a former user's tokens are still stored
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(reg, R.id.obtain);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		String phone = "13912345678";
		type(reg, R.id.username, phone);
		click(reg, R.id.obtain);
		// The code button stays disabled while its countdown runs.
		assertFalse(reg.findViewById(R.id.obtain).isEnabled());
		await(() -> StubServer.smsCode(phone) != null);
		String code = StubServer.smsCode(phone);
		// Two seconds on, the countdown must show a value from 50 to 59.
		idle(2000);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.num).getVisibility());
		assertTrue(text(reg, R.id.num).matches("剩余5\\d秒"));
		click(reg, R.id.register);
		assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.password, "abc123");
		// Chooses a code that is sure to differ from the one sent, so the server refuses it.
		type(reg, R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.register);
		await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		type(reg, R.id.verification_code, code);
		click(reg, R.id.register);
		started(reg, PerfectMsgActivity.class);
		assertTrue(reg.isFinishing());
		State.User user = signedIn();
		assertEquals(phone, user.phone);
		assertEquals("abc123", user.password);
		assertEquals("1", Utils.getValue(app, "role", ""));
		imConnected(user.externalId);
		// Running the clock a full 60 s ends the countdown, which re-enables the button and hides
		// the counter.
		idle(60000);
		assertTrue(reg.findViewById(R.id.obtain).isEnabled());
		assertEquals(View.GONE, reg.findViewById(R.id.num).getVisibility());

		// messages are handled from now on: one from another user lights the tabs' red dot
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		assertEquals(View.GONE, tabs.findViewById(R.id.no_reading).getVisibility());
		// A private message from user 1001 to the new user; the red dot shows that the listener is
		// working for the new IM connection.
		StubServer.imSend("1001", "PRIVATE", String.valueOf(user.externalId), "{\"content\":\"你好\"}");
		await(() -> tabs.findViewById(R.id.no_reading).getVisibility() == View.VISIBLE);
	}

	/** J8: from Login, code plus new password; RESETPWD's refusal as a toast; then the new password holds. */
	@Test
	public void resetPassword() throws Exception {
		State state = server();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.forget_pwd);
		ForgetPwdActivity forget = TestSupport.next(login, ForgetPwdActivity.class);
		String phone = "13800000003";
		type(forget, R.id.username, phone);
		click(forget, R.id.obtain);
		assertEquals(View.VISIBLE, forget.findViewById(R.id.num).getVisibility());
		await(() -> StubServer.smsCode(phone) != null);
		String code = StubServer.smsCode(phone);
		click(forget, R.id.submit);
		assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.new_password, "654321");
		type(forget, R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		click(forget, R.id.submit);
		await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The refused reset must leave the old password in place.
		assertEquals(TestSupport.PASSWORD, state.users.get(1003).password);

		type(forget, R.id.verification_code, code);
		click(forget, R.id.submit);
		started(forget, TabActivity.class);
		assertEquals("654321", state.users.get(1003).password);
	}

	private static MainActivity main() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("sign_out", "0");// as TabActivity opens it
		// Builds MainActivity with the intent and runs its lifecycle up to resumed.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Waits for the screen from started and checks it is of type next; returns its intent. */
	private static Intent started(Activity from, Class<? extends Activity> next) throws Exception {
		// peek does not consume, so the wait can repeat; getNext then consumes the launch so the
		// next call sees only later ones.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The user the stored token belongs to on the server; the stored externalId must be that user's. */
	private State.User signedIn() {
		Integer id;
		synchronized (StubServer.class) {
			// The token map is read while holding the StubServer class lock.
			id = StubServer.state.tokens.get(Utils.getValue(app, "token", ""));
		}
		// An unknown token makes id null, which String.valueOf turns into "null", so this
		// assertion fails rather than throwing.
		assertEquals(String.valueOf(id), Utils.getValue(app, "externalId", ""));
		return StubServer.state.users.get(id);
	}

	/** IM is connected as this user with the IM token REGIM handed out for it. */
	private void imConnected(int userId) throws Exception {
		// Waits until the Rong client reports this user id as the current user.
		await(() -> String.valueOf(userId).equals(RongIMClient.getInstance().getCurrentUserId()));
		synchronized (StubServer.class) {
			// The stored rong_token must be one that the server's imTokens map assigns to this
			// user.
			assertEquals(Integer.valueOf(userId), StubServer.state.imTokens.get(Utils.getValue(app, "rong_token", "")));
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
