/*
 * Plays one video or live stream in a full-screen player surface, with an optional chat overlay,
 * an audience count, praise, follow, report and share actions. onCreate reads the launch extras,
 * sets the orientation, injects views, builds the shared handler and then calls newPlayer, which
 * hands that handler to the Player. The handler receives player events, share results and the exit
 * code 0, and it drives the once-every-500 ms progress loop in SeekUpdater. Chat text arrives on
 * the main thread through EventBus. Join and quit notices of the form "##id_join_nick##" and
 * "##id_quit_nick##" keep userList in step. CheckThread wakes every 2 s and posts praise taps
 * gathered in zan_num.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.yx.schoolcut.adapter.CustomArrayAdapter;
import com.yx.schoolcut.adapter.LiveChatAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.ChatRoom;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.rong.CharRoomEvent;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.DlgInterface;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.SystemUtils;
import com.yx.schoolcut.utils.ToastUtils;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.garnebex.player.Player;
import org.garnebex.player.Surface;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoPlayerTwo extends MyBaseActivity implements
		OnGestureListener, OnClickListener, PlatformActionListener, Callback {
	private String TAG = "DemoPlayer";
	private Player player = null;
	/**
	 * Duration in milliseconds as returned by player.getDuration(); it stays 0 until MSG_OPEN_OK,
	 * and while it is 0 the seek bar is never moved.
	 */
	private int totalDuration = 0;
	/**
	 * Stays null until the player reports MSG_OPEN_OK. onPause, onResume and sign_out check it for
	 * null for that reason.
	 */
	private SeekUpdater seekUpdater = null;
	private GestureDetector gestureDetector = null;
	private String fileName;// 演示Demo所选取的视频文件
	@ViewInject(R.id.avatar)
	private CircleImageView avatar;// 播放器左上角的头像图标
	@ViewInject(R.id.right)
	private ImageView right;// 播放器右上角按钮图标
	@ViewInject(R.id.report)
	private ImageView report;// 播放器右上角举报按钮图标
	private ImageView share;// 播放器右上角分享按钮图标
	@ViewInject(R.id.quit_playing)
	private ImageView quit_playing;// 播主直播界面的退出直播按钮
	@ViewInject(R.id.load)
	private ImageView load;// 加载显示的展示
	/**
	 * Replaced by the "audienceList" extra when present. Later join and quit notices add and
	 * remove entries, and its size is what lookNum shows.
	 */
	ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ListView listview;// 显示弹幕的listview
	HttpUtils http = new HttpUtils();
	private TextView lookNum;// 看点直播人数
	private String hashed_id;// 直播表的hashed_id字段值
	private String chatroomId;// 直播关联的聊天室id
	String nickName;// 用户名称
	LiveChatAdapter adapter;// 直播聊天的适配器
	@ViewInject(R.id.praise_area)
	private RelativeLayout praise_area;// 直播点赞的区域
	@ViewInject(R.id.praise_number)
	private TextView praise_number;// 直播点赞数的显示
	int liveUserId;// 视频发布者的id
	int likeCount;// 直播点赞的总个数
	@ViewInject(R.id.progressbar)
	private SeekBar mSeekBar;// 进度条
	@ViewInject(R.id.currenttime)
	private TextView currentTime;// 时间显示
	@ViewInject(R.id.totaltime)
	private TextView totalTime;// 所播放文件的总时间显示
	List<ChatRoom> chatList = new ArrayList<ChatRoom>();
	CustomArrayAdapter customAdapter;
	Dialog dialog;
	/**
	 * Set from the card response's followState (0 means not following, 1 means following), then
	 * flipped locally on each follow tap.
	 */
	int followState = 0;// 关注的状态 0关注，1取消关注
	/**
	 * 1 turns on the live-room features: chat list, join and quit notices, audience count and the
	 * current-user lookup. Any other value leaves them off.
	 */
	int state = 0;// 是否展示弹幕
	/**
	 * 1 forces landscape and 2 forces portrait. Any other value leaves the orientation alone and
	 * picks no loading image.
	 */
	int screenType = 0;// 视频横竖屏的状态
	int audience = 0;// 观众人数
	/**
	 * Falls back to "default_token" when no login token is saved. real_token keeps the raw login
	 * value, which may be empty.
	 */
	String token = "";
	String real_token = "";
	String pic = "";// 直播头像
	String share_videotitle = "";// 分享视频、直播名称
	UserInfo user;
	boolean HideView = false;// 隐藏操作按钮
	boolean isWebVideo = false;// 是否网络视频
	/**
	 * Read from the "liveId" extra; report requests are only offered while it is non-zero.
	 */
	int videoId = 0;// 视频id
	int isPraised = 0;// 视频是否点赞

	PowerManager powerManager = null;
	/**
	 * A FULL_WAKE_LOCK taken in onResume and released in onPause, so the screen stays on only
	 * while the activity is in the foreground.
	 */
	PowerManager.WakeLock wakeLock = null;

	// 视频页面初始化,设定Activity画面背景
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A data URI wins over the extras. In that case only its path is used and every other
		// field keeps its default, so state is 0 and chat stays off.
		Uri tmpUri = getIntent().getData();
		if (tmpUri != null) {
			fileName = tmpUri.getPath();
		} else {
			Bundle bundle = getIntent().getExtras();
			if (null != bundle) {
				this.fileName = bundle.getString("PATH");
				this.share_videotitle = bundle.getString("TITLE", "");
				this.hashed_id = bundle.getString("hashed_id");
				this.chatroomId = bundle.getString("chatroomId");
				this.liveUserId = bundle.getInt("liveUserId");
				this.likeCount = bundle.getInt("likeCount");
				this.state = bundle.getInt("state");
				this.screenType = bundle.getInt("screenType");
				this.audience = bundle.getInt("audience");
				this.isPraised = bundle.getInt("isPraised");
				this.HideView = bundle.getBoolean("hideview", false);
				this.isWebVideo = bundle.getBoolean("iswebvideo", false);
				this.videoId = bundle.getInt("liveId");
				userList.clear();
				// 没有观众列表时保留空列表
				if (bundle.getSerializable("audienceList") != null) {
					// The extra is only read when present, so a missing list leaves the cleared,
					// empty list in place rather than null.
					this.userList = (ArrayList<UserInfo>) bundle
							.getSerializable("audienceList");
				}
				this.pic = bundle.getString("pic");
			}
		}
		System.out.println("screenType:" + screenType);
		// The orientation is requested before setContentView so the layout is inflated for the
		// chosen orientation.
		if (screenType == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (screenType == 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.player_two);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
		// Lifts all StrictMode thread checks for this thread on API levels above 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Injection must come before anything touches the @ViewInject fields, such as load just
		// below and mSeekBar in findViews. Registering with EventBus is what routes
		// onEventMainThread; the registration is undone in sign_out or onDestroy.
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		if (screenType == 1) {

			load.setImageResource(R.drawable.loading_bg_two);
		} else if (screenType == 2) {
			load.setImageResource(R.drawable.loading_bg);
		}
		token = Utils.getValue(getBaseContext(), "token", "");
		real_token = Utils.getValue(getBaseContext(), "token", "");
		// findViews runs after injection because it attaches the listener to the injected
		// mSeekBar.
		findViews();
		if (token == null || token.equals("")) {
			token = Utils.getValue(getApplicationContext(), "default_token",
					"");
		}
		// The handler has to exist before newPlayer, because the Player, SeekUpdater and every
		// exit path post to it. playCount and retry live only inside this instance.
		handler = new Handler() {
			// 记录已经播放过视频次数
			int playCount = 0;
			boolean retry = false;

			@Override
			public void handleMessage(Message msg) {
				if (Thread.currentThread().isInterrupted())
					return;
				// Progress ticks arrive every 500 ms, so they are kept out of the verbose log.
				if (msg.what != Player.MSG_PROGRESS_UPDATE) {
					Log.v(TAG, "receive msg : " + msg.what);
				}

				switch (msg.what) {
				case Player.MSG_OPEN_ERROR:
					Log.e(TAG, "读取视频文件失败: " + fileName);
					Toast.makeText(getApplication(), "读取视频文件失败!", Toast.LENGTH_LONG)
							.show();
					break;
				// Opening succeeded, so the loading image is hidden and the duration read starts
				// the progress loop. The duration cannot be read earlier.
				case Player.MSG_OPEN_OK:
					Log.i(TAG, "读取视频文件成功: " + fileName);
					load.setVisibility(View.GONE);
					startUpdateProgress();
					break;

				// The end of playback finishes the activity directly without sign_out. onDestroy
				// then stops the player and the praise thread.
				case Player.MSG_PLAYER_STOPPED:
					Toast.makeText(getApplication(), "播放结束", Toast.LENGTH_LONG)
							.show();
					++playCount;
					Log.d(TAG, String.format(
							"--------------------- play count: %d ------------",
							playCount));

					finish();
					break;
				case Player.MSG_READ_ERROR:
					retry = true;
					break;
				// 刷新时间显示
				case Player.MSG_PROGRESS_UPDATE:
					if (seekUpdater != null) {
						seekUpdater.refresh();
					}
					break;

				// The literal codes 3, 4, 5 and 0 are dispatched in the same switch as the Player
				// MSG_ constants. 3, 4 and 5 come from the share callbacks and the share cancel
				// button; 0 comes from the quit button and Close.
				case 3:// 分享取消
					Toast.makeText(getApplicationContext(), "取消分享",
							Toast.LENGTH_LONG).show();
					break;
				case 4:// 分享成功
					Toast.makeText(getApplicationContext(), "分享成功",
							Toast.LENGTH_LONG).show();
					break;
				case 5:// 分享失败
					Toast.makeText(getApplicationContext(), "分享失败",
							Toast.LENGTH_LONG).show();
					break;
				case 0:
					sign_out(-1);
					break;
				}
				super.handleMessage(msg);
			}
		};
		// 直播的左上角头像
		if (Utils.isNotEmpty(pic)) {
			PicUtils.ShowHeadPic(pic, avatar);
		} else {
			avatar.setImageResource(R.drawable.tx);
		}
		SetPraiseCount();
		// 如果是点看界面的直播
		if (state == 1) {
			currentTime.setVisibility(View.GONE);
			totalTime.setVisibility(View.GONE);
			Utils.getValue(getApplicationContext(), "token", "");
			if (userList != null) {
				this.lookNum.setText(String.valueOf(userList.size()));
			}
		}
		// 已登录时获取当前用户的信息
		String userToken = Utils.getValue(getBaseContext(), "token", "");
		String savedToken = Utils.getValue(getApplicationContext(), "token", "");
		// The current user's nickname is only looked up when a login token is saved, because the
		// join notice needs it.
		if (state == 1) {
			if (Utils.isNotEmpty(savedToken)) {
				GetNowUserMsg();
			}
		}
		if (state == 1) {
			LoadUserInfo();
		}
		// This activity is its own gesture listener. Every callback returns false, so no gesture
		// is consumed.
		gestureDetector = new GestureDetector(this);
		String username = Utils.getValue(getBaseContext(), "username", "");
		System.out.println("state:" + state);
		// The player is created after the handler and avatar set-up. CheckHideView then hides
		// controls that do not apply to web videos.
		newPlayer();
		CheckHideView();
	}

	/**
	 * 判断是否隐藏部分view
	 */
	public void CheckHideView() {
		// Web videos have no broadcaster, report target or praise count, so these views are both
		// hidden and disabled.
		if (isWebVideo) {
			avatar.setVisibility(View.GONE);
			avatar.setEnabled(false);
			report.setVisibility(View.GONE);
			report.setEnabled(false);
			praise_area.setVisibility(View.GONE);
			praise_area.setEnabled(false);
		}
	}

	/**
	 * 获取当前用户的信息
	 */
	private void GetNowUserMsg() {
		// Integer.parseInt throws if the saved externalId is empty or not a number. onCreate only
		// calls this when a token is saved.
		final int userId = Integer.parseInt(Utils.getValue(getBaseContext(),
				"externalId", "").trim());
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(ScConstants.Global.INFO
				+ userId).header("token", token).get().build();
		// 异步请求, 结果回到主线程处理
		client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request failedRequest, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					final String result = response.body().string();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.optInt("resCode") == 200) {
									nickName = jsonObject.getJSONObject("content")
											.optString("nickName");
									// 已退出时不再发送加入通知
									if (state == 1 && !isFinishing()) {
										listview.setVisibility(View.VISIBLE);
										// A fresh adapter over the same chatList replaces the one
										// made in findViews, so earlier rows are kept.
										adapter = new LiveChatAdapter(DemoPlayerTwo.this, chatList);
										listview.setAdapter(adapter);
										// Sends a join notice such as "##42_join_Amy##" for user
										// 42 named Amy. Other clients split it with
										// parseMemberNotice.
										SendMsg("##" + String.valueOf(userId) + "_join_"
												+ nickName + "##");
										share.setVisibility(View.VISIBLE);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 加载用户信息
	 */
	private void LoadUserInfo() {
		// customAdapter stays null for an empty list, so the notifyDataSetChanged calls that guard
		// on null do nothing.
		if (userList != null && userList.size() > 0) {
			customAdapter = new CustomArrayAdapter(this, userList);
		}
	}

	/**
	 * 显示用户名片
	 */
	private void ShowDialog(final int userId) {
		// Opens a card dialog for userId, loads the user's card, and wires the follow and
		// home-page buttons.
		dialog = new Dialog(context, R.style.FullHeightDialog);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogAnimtion);
		dialog.setContentView(R.layout.dialog);
		WindowManager.LayoutParams lp = window.getAttributes();
		// Landscape uses half the width and height/1.5. Otherwise the size is width/1.1 by
		// height/2.5; for example, 1080x1920 gives 981x768 after truncation.
		if (screenType == 1) {
			lp.width = SystemUtils.getDisplayWidth(context) / 2;
			lp.height = (int) (SystemUtils.getDisplayHeight(context) / 1.5);
		} else {

			lp.width = (int) (SystemUtils.getDisplayWidth(context) / 1.1);
			lp.height = (int) (SystemUtils.getDisplayHeight(context) / 2.5);
		}
		window.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		final ImageView concern = (ImageView) dialog
				.findViewById(R.id.concern);
		final CircleImageView avatar = (CircleImageView) dialog
				.findViewById(R.id.avatar);
		final TextView username = (TextView) dialog.findViewById(R.id.username);
		final TextView liveNum = (TextView) dialog.findViewById(R.id.liveNum);
		final TextView fansNum = (TextView) dialog.findViewById(R.id.fansNum);
		final TextView signature = (TextView) dialog
				.findViewById(R.id.signature);
		final ImageView personal_home = (ImageView) dialog
				.findViewById(R.id.personal_home);
		final ImageView close = (ImageView) dialog.findViewById(R.id.close);
		// 判断当前用户是否是自己
		String externalId = Utils.getValue(getBaseContext(), "externalId", "").trim();
		// Viewers cannot follow themselves, so the button is hidden when the card is the logged-in
		// user's own. Logged-out viewers always see it.
		if (Utils.isNotEmpty(externalId)) {
			int userid = Integer.parseInt(externalId);
			if (userId == userid) {
				concern.setVisibility(View.GONE);
			} else {
				concern.setVisibility(View.VISIBLE);
			}
		} else {
			concern.setVisibility(View.VISIBLE);
		}
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		RequestParams params = new RequestParams();
		params.addHeader("token", token);
		System.out.println("获取用户名片URL：" + ScConstants.Global.CARD + userId);
		http.send(HttpMethod.GET, ScConstants.Global.CARD + userId, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						System.out.println("获取用户名片失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("获取用户名片返回的数据:"
								+ responseInfo.result);
						try {
							JSONObject jo = new JSONObject(responseInfo.result);
							if (jo.optInt("resCode") == 200) {
								JSONObject json = jo.getJSONObject("content");
								String headPic = json.optString("headPic");
								if (Utils.isNotEmpty(headPic)) {
									PicUtils.ShowHeadPic(headPic, avatar);
								} else {
									avatar.setImageResource(R.drawable.tx);
								}
								username.setText(json.optString("nickName"));
								// An empty "state" field hides the signature line instead of
								// showing blank text.
								if ("".equals(json.optString("state"))) {
									signature.setVisibility(View.GONE);
								} else {
									signature
											.setText(json.optString("state"));
								}
								System.out.println("直播数:"
										+ json.optInt("movie"));
								System.out.println("粉丝数:" + json.optInt("fan"));
								liveNum.setText(new StringBuilder(String
										.valueOf(json.optInt("movie")))
										.toString());
								fansNum.setText(new StringBuilder(String
										.valueOf(json.optInt("fan"))).toString());
								// The button image tracks followState: 0 shows the follow icon and
								// 1 shows the cancel-follow icon.
								followState = json.optInt("followState");
								if (followState == 0) {// 关注
									concern
											.setImageResource(R.drawable.concern_af_normal);
								} else if (followState == 1) {// 取消关注
									concern
											.setImageResource(R.drawable.cancel_attention_af);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		// 点击关注
		concern.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestParams params = new RequestParams();
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				String externalId = Utils.getValue(getApplicationContext(),
						"externalId", "").trim();
				if (Utils.isNotEmpty(externalId)) {
					int fromId = Integer.parseInt(externalId);
					System.out.println("fromId:" + fromId);
					hashMap.put("fromId", fromId);
					hashMap.put("targetId", userId);
					// followState is flipped before the request, so the body carries the target
					// state, for example 0 becomes 1 to follow.
					if (followState == 0) {// 未关注
						followState = 1;
					} else if (followState == 1) {// 已关注
						followState = 0;
					}
					hashMap.put("state", followState);
					// The body is {fromId, targetId, state, serial}, where serial is the current
					// time in milliseconds. The JSON is passed through DES.encrypt3DES and sent as
					// "postparam".
					String stamps = String.valueOf(System.currentTimeMillis());
					hashMap.put("serial", stamps);
					Gson gson = new Gson();
					String encrypted = DES.encrypt3DES(gson.toJson(hashMap));
					System.out.println("关注的请求参数:" + gson.toJson(hashMap));
					params.addHeader("token", token);
					params.addBodyParameter("postparam", encrypted);
					http.send(HttpMethod.POST, ScConstants.Global.FOLLOW,
							params, new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException arg0,
										String arg1) {
									Toast.makeText(getApplicationContext(),
											"关注失败", Toast.LENGTH_LONG).show();
									dialog.dismiss();
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									System.out.println("关注返回的数据:"
											+ responseInfo.result);
									try {
										JSONObject object = new JSONObject(
												responseInfo.result);
										int resCode = object.optInt("resCode");
										// The icon is only changed when the server answers resCode
										// 200.
										if (resCode == 200) {
											if (followState == 0) {// 取消关注
												concern
														.setImageResource(R.drawable.concern_af_normal);
											} else if (followState == 1) {// 关注
												concern
														.setImageResource(R.drawable.cancel_attention_af);
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				} else {// 未登录
					// Logged-out viewers are sent to MainActivity with "sign_out" set to "0", and
					// this player is closed.
					dialog.dismiss();
					Intent intent = new Intent(DemoPlayerTwo.this,
							MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("sign_out", "0");
					intent.putExtras(bundle);
					startActivity(intent);
					sign_out(-1);
				}
			}
		});
		// 进入个人首页
		personal_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String externalId = Utils.getValue(getApplicationContext(),
						"externalId", "").trim();
				if (Utils.isNotEmpty(externalId)) {
					int fromId = Integer.parseInt(externalId);
					// Tapping one's own home page closes with code 4, which sign_out turns into
					// RESULT_OK for the caller. Any other user opens UserHomeActivity with look
					// "1".
					if (fromId == userId) {
						sign_out(4);
					} else {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("look", "1");
						bundle.putInt("userId", userId);
						intent.putExtras(bundle);
						intent.setClass(DemoPlayerTwo.this,
								UserHomeActivity.class);
						startActivity(intent);
						sign_out(-1);
					}
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("look", "1");
					bundle.putInt("userId", userId);
					intent.putExtras(bundle);
					intent.setClass(DemoPlayerTwo.this, UserHomeActivity.class);
					startActivity(intent);
					sign_out(-1);
				}

			}
		});
	}

	private void newPlayer() {
		// 播放第一个视频
		Log.v("41C_Player", "play url: " + fileName);
		// The Player reports open, progress, read-error and stop events through handler. The
		// Surface renders it and is sized to fill framecontainer.
		player = new Player(getApplication(), handler, fileName);
		player.toggleFullScreen();
		player.setFullscreenMode(Player.FullscreenMode.FULLSCREEN_ZOOM);
		surface = new Surface(getApplication(), player);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		surface.setLayoutParams(params);
		FrameLayout frameContainer = (FrameLayout) this
				.findViewById(R.id.framecontainer);
		frameContainer.addView(surface);
		// Starts the praise-posting thread; CheckThread.start does nothing when no token is saved.
		run.start();
	}

	private void startUpdateProgress() {

		// The total time label is set once, from milliseconds turned into seconds. The SeekUpdater
		// is created only once even if MSG_OPEN_OK repeats.
		totalDuration = player.getDuration();
		totalTime.setText(formatTime(totalDuration / 1000));
		if (this.seekUpdater == null) {
			this.seekUpdater = new SeekUpdater();
			seekUpdater.startIt();
		}
	}

	/**
	 * Formats seconds as mm:ss, or h:mm:ss from one hour up. For example, 125 gives "02:05" and
	 * 3725 gives "1:02:05".
	 */
	private String formatTime(long sec) {
		int h = (int) sec / 3600;
		int m = (int) (sec % 3600) / 60;
		int s = (int) sec % 60;
		return h == 0 ? String.format("%02d:%02d", m, s) : String.format(
				"%d:%02d:%02d", h, m, s);
	}

	private void findViews() {
		lookNum = (TextView) findViewById(R.id.lookNum);
		listview = (ListView) findViewById(R.id.listview);
		// 未登录或名片未返回时也能显示收到的聊天
		adapter = new LiveChatAdapter(this, chatList);
		listview.setAdapter(adapter);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CheckisLogin())// 如果已登录
				{
					// The link is the saved "video_share" base plus
					// ?groupId=<chatroomId>&hashed_id=<hashed_id>. Web videos share their own path
					// instead.
					String url = Utils.getValue(DemoPlayerTwo.this,
							"video_share", "")
							+ "?groupId="
							+ chatroomId
							+ "&hashed_id=" + hashed_id;
					System.out.println("分享微信url:" + url);
					if (isWebVideo)// 点看界面网络视频的分享
					{
						url = fileName;
					}
					ShareDialog(url);
				}
			}

		});
	}

	// 发送聊天室消息
	private void SendMsg(final String content) {
		// Sends content as a text message to the chatroomId room through RongIM. Only the
		// stored-message callback acts on the result.
		RongIM.getInstance()
				.getRongIMClient()
				.sendMessage(Conversation.ConversationType.CHATROOM, chatroomId,
						TextMessage.obtain(content), "", "",
						new RongIMClient.SendMessageCallback() {
							public void onError(Integer messageId,
									RongIMClient.ErrorCode e) {
							}

							public void onSuccess(Integer integer) {
							}
						}, new RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {
							public void onSuccess(io.rong.imlib.model.Message message) {
								System.out.println("发送成功：" + content);
								// Join and quit notices are not echoed locally. Ordinary text is
								// added as a row under the sender's own externalId.
								if (content.indexOf("_join_") == -1
										&& content.indexOf("_quit_") == -1) {
									String id = Utils
											.getValue(getBaseContext(),
													"externalId",
													"").trim();
									ChatRoom chatroom = new ChatRoom(id, "", "",
											content);
									chatList.add(chatroom);
								}
								if (state == 1) {
									adapter.notifyDataSetChanged();
								}
								// Scrolls the list to the newest row.
								listview.setSelection(chatList.size() - 1);
							}

							public void onError(RongIMClient.ErrorCode errorCode) {
							}
						});
	}

	// 播放器播放时进入后台,设定为暂停播放
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		// The progress loop is stopped while paused, so no ticks run in the background. onResume
		// restarts it.
		if (seekUpdater != null) {
			seekUpdater.stopIt();
		}
		// 暂停播放
		player.onActivityPause();
		wakeLock.release();
	}

	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		if (seekUpdater != null) {
			seekUpdater.startIt();
		}
		// 激活播放
		player.onActivityResume();
		wakeLock.acquire();
	}

	// 退出Activity,结束所有线程
	protected void sign_out(int resultCode) {
		// Tears down the player and progress loop before finish. Code 4 returns RESULT_OK, and
		// other codes leave the result unset.
		player.onDestroy();
		if (seekUpdater != null) {
			seekUpdater.stopIt();
		}
		if (resultCode == 4) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}
		EventBus.getDefault().unregister(this);
		finish();
	}

	// 注销所有线程
	protected void onDestroy() {
		super.onDestroy();
		// Stops the praise thread whatever path closed the activity.
		run.stop();
		// 播放结束或被系统关闭时没有经过sign_out
		player.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		String savedToken = Utils.getValue(getApplicationContext(), "token",
				"");
		if (Utils.isNotEmpty(savedToken)) {
			// A logged-in live viewer announces leaving with "##<id>_quit_<nickName>##". This
			// requires externalId to parse as an integer.
			if (state == 1) {
				int userid = Integer.parseInt(Utils.getValue(getBaseContext(),
						"externalId", "").trim());
				SendMsg("##" + String.valueOf(userid) + "_quit_" + nickName
						+ "##");
			}
		}
	}

	/**
	 * Assigned in onCreate and shared by the Player, SeekUpdater, Close and the share callbacks.
	 */
	private Handler handler;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	// 在UI线程接收聊天室消息
	public void onEventMainThread(CharRoomEvent event) {
		// Chat is ignored unless state is 1. Messages whose target is another chatroom are
		// dropped.
		if (state == 1) {
			listview.setVisibility(View.VISIBLE);
			io.rong.imlib.model.Message message = event.getMessage();
			String receiveid = message.getTargetId();
			TextMessage textMessage = (TextMessage) message.getContent();
			System.out.println("及时获取到的聊天室数据:" + textMessage.getContent());
			if (receiveid.equals(chatroomId)) {
				ChatRoom chatroom = null;
				String talk_data = textMessage.getContent();
				String[] strs;
				// A join notice adds a "<nick> joined" row and fetches the card, which adds the
				// user to userList.
				if (talk_data.indexOf("_join_") != -1
						&& (strs = parseMemberNotice(talk_data, "_join_")) != null) {
					String id = strs[0];
					String nickname = strs[1];
					chatroom = new ChatRoom(id, nickname, "", nickname + "加入聊天室");
					getUserCard(id);
				} else if (talk_data.indexOf("_quit_") != -1
						&& (strs = parseMemberNotice(talk_data, "_quit_")) != null) {
					String id = strs[0];
					String nickname = strs[1];
					chatroom = new ChatRoom(id, nickname, "", nickname + "退出聊天室");
					// Removes every entry with the quitting id. The i-- keeps the index on the
					// element that slid into the removed slot, so duplicates added by repeated
					// joins are all dropped.
					if (userList != null && userList.size() > 0) {
						for (int i = 0; i < userList.size(); i++) {
							if (Integer.parseInt(id) == userList.get(i)
									.getUserId()) {
								userList.remove(i);
								i--;
								lookNum.setText(String.valueOf(userList
										.size()));
								if (customAdapter != null) {
									customAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				} else {
					// Ordinary messages keep their raw text and use the RongIM sender id.
					String id = message.getSenderUserId();
					chatroom = new ChatRoom(id, "", "", talk_data);
				}
				chatList.add(chatroom);
				adapter.notifyDataSetChanged();
				listview.setSelection(chatList.size() - 1);
			}
		}
	}

	/**
	 * 解析"##id_join_nickname##"/"##id_quit_nickname##"格式的进出通知,格式不符时返回null
	 */
	private String[] parseMemberNotice(String talk_data, String marker) {
		// Strips the two-character wrap at each end, then splits on marker. For example,
		// "##42_join_Amy##" gives ["42","Amy"]. "##42_join_##" splits to ["42"] and returns null,
		// and so does a non-numeric id. Extra parts from a nickname that contains the marker are
		// kept but not read by the caller.
		if (talk_data.length() < 4) {
			return null;
		}
		String body = talk_data.substring(2, talk_data.length() - 2);
		String[] strs = body.split(marker);
		if (strs.length < 2) {
			return null;
		}
		try {
			Integer.parseInt(strs[0]);
		} catch (NumberFormatException e) {
			return null;
		}
		return strs;
	}

	AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * 根据id获取用户信息
	 */
	private void getUserCard(final String userId) {
		// Uses TabActivity.real_token as the header, not this activity's token.
		client.addHeader("token", TabActivity.real_token);
		System.out.println("获取用户名片url：" + ScConstants.Global.CARD + userId);
		client.get(ScConstants.Global.CARD + userId,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						System.out.println("获取用户名片返回的结果:"
								+ new String(response));

						try {
							JSONObject jo = new JSONObject(new String(response));
							if (jo.optInt("resCode") == 200) {
								JSONObject json = jo.getJSONObject("content");
								String nickName = json.optString("nickName");
								String headPic = json.optString("headPic");
								// Each successful lookup appends an entry, so a second join from
								// the same id is counted twice until a quit removes both.
								UserInfo userInfo = new UserInfo(Integer
										.parseInt(userId), nickName, headPic);
								userList.add(userInfo);
								lookNum.setText(String.valueOf(userList.size()));
								if (customAdapter != null) {
									customAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

	private void SetPraiseCount() {
		praise_number.setText(String.valueOf(likeCount));
	}

	// 直播点赞功能,传入liveUserId:视频发布人id liveId:视频直播id zan:点赞次数
	private void Praise(int liveUserId, String liveId, int zan) {

		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("liveUserId", liveUserId);
		hashMap.put("liveId", liveId);
		hashMap.put("likeCount", zan);
		Gson gson = new Gson();
		String paramJson = gson.toJson(hashMap);
		String token = Utils.getValue(getApplicationContext(), "token", "");
		System.out.println("直播点赞的参数:" + paramJson);
		params.addHeader("token", token);
		params.addBodyParameter("postparam", paramJson);
		http.send(HttpMethod.POST, ScConstants.Global.LIVELIKE, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("直播点赞返回的数据:"
								+ responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.optInt("resCode") == 200) {
								JSONObject json = jsonObject
										.getJSONObject("content");
								likeCount = json.optInt("totalLike");
								Log.v("TEST","total = "+json.optInt("totalLike"));
							}
							// Runs for any parseable response, so the label is redrawn even when
							// the server rejects the request.
							SetPraiseCount();
						} catch (Exception e) {
						}
					}
				});

	}

	@OnClick({ R.id.right, R.id.avatar, R.id.report, R.id.praise_area,
			R.id.quit_playing })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 播放器右上角按钮的点击事件
		case R.id.right:
			// The share icon's visibility decides which way the top-right bar toggles. The report
			// button stays hidden for web videos.
			if (share.getVisibility() == View.VISIBLE) {
				right.setImageResource(R.drawable.jt_left);
				report.setVisibility(View.GONE);
				share.setVisibility(View.GONE);
			} else if (share.getVisibility() == View.GONE) {
				right.setImageResource(R.drawable.jt_right);
				report.setVisibility(View.VISIBLE);
				share.setVisibility(View.VISIBLE);
				if (isWebVideo) {
					report.setVisibility(View.GONE);
				}
			}
			break;
		// 播放器左上角头像的点击事件
		case R.id.avatar:
			// Viewers never open a card on their own broadcast. Logged-out viewers always can.
			String externalId = Utils.getValue(getBaseContext(), "externalId", "")
					.trim();
			if (Utils.isNotEmpty(externalId)) {
				int userid = Integer.parseInt(externalId);
				if (liveUserId != userid) {
					ShowDialog(liveUserId);
				}
			} else {
				ShowDialog(liveUserId);
			}
			break;
		case R.id.report:
			if (CheckisLogin()) {
				// Reporting needs both a login and a non-zero videoId.
				if(videoId!=0)
				{
					ShowReportDialog();
				}
			}
			break;
		case R.id.praise_area:
			if(CheckisLogin())
			{
				// The tap is counted locally straight away. zan_num holds taps not yet posted,
				// which CheckThread sends in batches.
				zan_num.incrementAndGet();
				likeCount++;
				SetPraiseCount();
			}
			break;
		case R.id.quit_playing:
			Message message=new Message();
			message.what=0;
			handler.sendMessage(message);
			break;
		}
	}
	
	
	@SuppressLint("NewApi")
	public  boolean CheckisLogin()
	{
		boolean isLogin=true;
		// Only the "token" key counts as logged in, not the "default_token" fallback. Confirming
		// opens LoginActivity and then closes this player through Close.
		if(Utils.getValue(this, "token","").isEmpty())
		{
			dialogUtils.ShowSureDialog(
					"想要更多互动请登录", true,
					screenType, new DlgInterface() {

						@Override
						public void sure(Object obj) {
							Intent intent = new Intent(context, LoginActivity.class);
							startActivity(intent);
							Close();
						}

						@Override
						public void cancle(Object obj) {
						}

					});
			isLogin=false;
		}
		return isLogin;
	}
	
	public void ShowReportDialog() {
		dialogUtils.ShowSureDialog(
				"是否举报该视频", true, screenType,
				new DlgInterface() {

					@Override
					public void sure(Object obj) {
						report();

					}

					@Override
					public void cancle(Object obj) {
					}
				});

	}
	private void report() {
		
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		Gson gson = new Gson();
		hashMap.put("videoId", videoId);
		hashMap.put("hashed_id", hashed_id);
		// Integer.parseInt throws if the saved "role" is empty. The body is {videoId, hashed_id,
		// role, content, state 3}.
		int role = Integer.parseInt(Utils.getValue(getApplicationContext(),
				"role", ""));
		LogUtils.showLog(context, role + "");
		hashMap.put("role", role);
		hashMap.put("content", "举报");
		hashMap.put("state", 3);
		String postparam = gson.toJson(hashMap);
		params.addHeader("token", token);
		params.addBodyParameter("postparam", postparam);
		http.send(HttpMethod.POST, ScConstants.Global.REPORTVIDEO, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@SuppressLint("NewApi")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("直播点赞返回的数据:"
								+ responseInfo.result);
						LogUtils.showLog(context,
								"举报返回数据: " + responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// resCode 200 means the report was accepted and 2001 means a repeat
							// report. Other codes show nothing.
							if (jsonObject.optInt("resCode") == 200) {
								ToastUtils.showLongToast(context, "举报成功");
							} else if (jsonObject.optInt("resCode") == 2001) {
								ToastUtils.showLongToast(context, "重复举报");
							}
						} catch (Exception e) {
						}
					}
				});

	}

	
	/**
	 * 分享视频的功能，新浪微博和微信
	 */
	private void ShareDialog(final String url) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity to half alpha while the sheet is open. The dismiss listener restores
		// full alpha.
		lp.alpha = 0.5f;

		getWindow().setAttributes(lp);

		View view = LayoutInflater.from(this)
				.inflate(R.layout.share_dialog, null);
		LinearLayout sinaweibo = (LinearLayout) view
				.findViewById(R.id.sinaweibo);
		LinearLayout wechat = (LinearLayout) view.findViewById(R.id.wechat);
		LinearLayout wechatmoments = (LinearLayout) view
				.findViewById(R.id.wechatmoments);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);

		final PopupWindow pop = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		pop.setContentView(view);
		// A background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		pop.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1;
				getWindow().setAttributes(lp);
			}
		});

		final String content = "我在丝瓜咖上面看的" + share_videotitle + "节目，挺不错哦，分享给您哦";
		final String network_avatar = Utils.getValue(getApplicationContext(),
				"network_avatar", "");

		sinaweibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ShareParams sp = new ShareParams();
				// The link goes at the end of the text body. The image is pic, or else the saved
				// network_avatar. Results come back through onCancel, onComplete and onError.
				sp.setText(content + url);
				if (Utils.isNotEmpty(pic)) {
					sp.setImageUrl(pic);
				} else if (Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}
				Platform weibo = ShareSDK.getPlatform(DemoPlayerTwo.this,
						SinaWeibo.NAME);
				weibo.SSOSetting(true);
				weibo.setPlatformActionListener(DemoPlayerTwo.this); // 设置分享事件回调
				weibo.share(sp);

			}

		});
		wechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareParams sp = new ShareParams();
				sp.setTitle(share_videotitle);
				sp.setText(content);
				sp.setUrl(url);
				if (Utils.isNotEmpty(pic)) {
					sp.setImageUrl(pic);
				} else if (Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}
				// WeChat and Moments share a webpage card with title, text, url and the same image
				// fallback.
				sp.setShareType(Platform.SHARE_WEBPAGE);
				Platform wechatPlatform = ShareSDK.getPlatform(
						DemoPlayerTwo.this, Wechat.NAME);
				wechatPlatform.setPlatformActionListener(DemoPlayerTwo.this); // 设置分享事件回调
				wechatPlatform.share(sp); // 执行图文分享
				pop.dismiss();
			}
		});
		wechatmoments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareParams sp = new ShareParams();
				sp.setTitle(share_videotitle);
				sp.setText(content);
				sp.setUrl(url);
				if (Utils.isNotEmpty(pic)) {
					sp.setImageUrl(pic);
				} else if (Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}
				sp.setShareType(Platform.SHARE_WEBPAGE);
				Platform wechatmoments = ShareSDK.getPlatform(
						DemoPlayerTwo.this, WechatMoments.NAME);
				wechatmoments.setPlatformActionListener(DemoPlayerTwo.this); // 设置分享事件回调
				wechatmoments.share(sp); // 执行图文分享
				pop.dismiss();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				// Closing the sheet reuses code 3, the same toast as a share the user cancelled.
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		});

	}

	Surface surface = null;

	private class SeekUpdater {
		public void startIt() {
			// Posts the first tick. Each refresh posts the next one 500 ms later, so one start
			// keeps the loop going until stopIt removes the pending tick.
			handler.sendEmptyMessage(Player.MSG_PROGRESS_UPDATE);
		}

		public void stopIt() {
			handler.removeMessages(Player.MSG_PROGRESS_UPDATE);
		}

		public void refresh() {
			if (currentTime != null) {
				long playedDuration = 0;
				if (player != null) {
					playedDuration = player.getCurrentPosition();
				}
				currentTime.setText(formatTime(playedDuration / 1000));
				if (totalDuration != 0) {
					// Progress is in thousandths of the duration. For example, 30000 ms played of
					// 120000 gives 250. The 1000L keeps the product in long before the division.
					int progress = (int) (1000L * playedDuration / totalDuration);
					mSeekBar.setProgress(progress);
				}
			}
			handler.sendEmptyMessageDelayed(Player.MSG_PROGRESS_UPDATE, 500);
		}
	}

	OnSeekBarChangeListener mSeekBarChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			if (player != null) {
				int totalTime = player.getDuration();
				// The inverse of refresh, in milliseconds. With a duration of 120000 and progress
				// 250, the target is 120 * 250 = 30000. Dividing first drops any sub-second
				// remainder of the duration.
				int seekTo = totalTime / 1000 * progress;
				player.seekTo(seekTo);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

	};

	/**
	 * Taps not yet posted. They are written on the main thread and drained by CheckThread, hence
	 * the atomic counter.
	 */
	AtomicInteger zan_num = new AtomicInteger();// 点赞的个数
	int checkTime=2000;
	/**
	 * Receives the count each round posts. msg.obj holds an Integer.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int zan = Integer.parseInt(msg.obj.toString());
			Log.v("TEST","submit zan "+zan);
		}
	};
	CheckThread run = new CheckThread(context, null, myHandler);

	public class CheckThread implements Runnable {
		private Object mObject;
		private Context mContext;
		private Handler mHandler;
		private Thread mThread;
		private volatile boolean mStopped;

		public CheckThread(Context context, Object obj) {
			this(context, obj, null);
		}

		public CheckThread(Context context, Handler handler) {
			this(context, null, handler);
		}

		public CheckThread(Context context, Object obj, Handler handler) {
			mObject = obj;
			mContext = context;
			mHandler = handler;

		}

		/**
		 * Starts at most one thread, and only while a login token is saved.
		 */
		public void start() {
			String tokenValue=Utils.getValue(getApplicationContext(), "token", "");
			if(Utils.isNotEmpty(tokenValue))
			{
				if (mThread == null) {
					mStopped = false;
					mThread = new Thread(this, "CheckThread");
					mThread.start();
				}
			}
		}

		public void stop() {
			String tokenValue=Utils.getValue(getApplicationContext(), "token", "");
			if(Utils.isNotEmpty(tokenValue))
			{
				if (mThread != null) {
					// mStopped ends the loop, and the interrupt wakes the sleep. The
					// InterruptedException is caught inside the loop, which then sees mStopped and
					// exits.
					mStopped = true;
					mThread.interrupt();
					mThread = null;
				}
			}
		}

		// 定时提交累计的点赞数
		@Override
		public void run() {

			while (!mStopped) {
				try {
					Thread.sleep(checkTime);
					String tokenValue=Utils.getValue(getApplicationContext(), "token", "");
					if(Utils.isNotEmpty(tokenValue))
					{
						if(zan_num.get()!=0)
						{
							// Subtracting exactly the amount read keeps taps that arrive
							// meanwhile. For example, if 3 are read and 1 more tap lands, 1 is
							// left for the next round.
							int zan=zan_num.get();
							Praise(liveUserId, hashed_id, zan);
							zan_num.addAndGet(-zan);
							Message mess = new Message();
							mess.obj = zan;
							mHandler.sendMessage(mess);
						}
					}
				} catch (Exception e) {
				}
			}
		}

	}
	@Override
	public void onBackPressed() {
		LogUtils.showLog(context, "");
		// Back does not exit directly; confirming the dialog goes through Close.
		dialogUtils.ShowSureDialog(context.getResources().getString(R.string.dialog_exit_video),
				true, screenType, new DlgInterface() {

					@Override
					public void sure(Object obj) {
						Close();
					}

					@Override
					public void cancle(Object obj) {
					}

				});

	}
	
	public void Close()
	{
		// Code 0 makes the handler call sign_out(-1), so every exit runs on the main thread.
		Message message=new Message();
		message.what=0;
		handler.sendMessage(message);
	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
		// Share results are posted to handler, which shows the toasts on the thread that created
		// it, the main thread.
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		Message msg = new Message();
		msg.what = 4;
		handler.sendMessage(msg);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		Message msg = new Message();
		msg.what = 5;
		handler.sendMessage(msg);
	}

	/**
	 * The handler field is built without a callback, so this method is not reached through it. It
	 * returns false, so no message is consumed.
	 */
	@Override
	public boolean handleMessage(Message arg0) {

		return false;
	}
}
