/*
 * Runs the screen that captures and streams a live video. It sets up the Manager capture library
 * (portrait mode, frame rate, a resolution and bit rate picked by network type, audio), keeps a
 * recording clock that ticks once a second through handler, and polls the praise count every five
 * seconds through refreshHandler. Chat-room events arrive through EventBus and are added to the
 * chat list and the audience list, both filtered by chatroomId, which is read from the stored
 * "time_stamp" value. Ending goes from the confirm dialog to the choose dialog, then through
 * DeleteVideo's server call; only a resCode 200 reply posts what 1, which runs Sing_Out.
 * share_video and Network_switch carry the user's choice between these steps.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.zalviza.core.Manager;
import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.yx.schoolcut.adapter.CustomArrayAdapter;
import com.yx.schoolcut.adapter.LiveChatAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.ChatRoom;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.player.Config;
import com.yx.schoolcut.player.DialogFactory;
import com.yx.schoolcut.player.MainHandler;
import com.yx.schoolcut.player.XPHandler;
import com.yx.schoolcut.rong.CharRoomEvent;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import de.greenrobot.event.EventBus;

import io.rong.message.TextMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XPAndroid采集端推流页面
 *
 */
@SuppressWarnings("deprecation")
@TargetApi(5)
public class XPAndroid extends MyBaseActivity implements OnClickListener {
	private static String TAG = "XPAndroid";
	/**
	 * Set to the current activity in onCreate and never cleared here, so getInstance returns the
	 * most recently created screen, or null before the first onCreate.
	 */
	private static XPAndroid instance = null;

	public static XPAndroid getInstance() {
		return instance;
	}

	public static final int MENU_UPLOAD_VF_WHOLE = 20013;
	public static final int MENU_UPLOAD_VF = 20014;
	public static final int MENU_UPLOAD_PICTURE = 20004;

	private static Menu menu = null;

	static Menu getMenu() {
		return menu;
	}

	/**
	 * Replaced with a handler bound to the new activity on every onCreate.
	 */
	public static MainHandler mainHandler;
	private SurfaceView mPreview = null;
	private HorizontalListView mHlvCustomList;
	private OrientationEventListener orientationListener;
	public static String lastPictureFileName = null;
	/**
	 * Static, so it keeps its value across instances in the same process; onCreate resets it to
	 * false. It turns true once share, save or delete has sent the end request, and that stops
	 * onStop from sending a second one.
	 */
	public static boolean Network_switch = false;
	@ViewInject(R.id.listview)
	ListView listview;
	ImageView finish;
	Dialog confirm_dialog;
	Dialog choose_dialog;
	LiveChatAdapter adapter;
	ArrayList<Map<String, Object>> chatdata = new ArrayList<Map<String, Object>>();
	/**
	 * The audience shown in mHlvCustomList. getUserCard adds to it and a quit event removes from
	 * it, and lookNum is reset to its size after each change.
	 */
	ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
	HttpUtils http = new HttpUtils();
	@ViewInject(R.id.lookNum)
	private TextView lookNum;
	private boolean isrunning = true;
	@ViewInject(R.id.avatar)
	private CircleImageView avatar;
	@ViewInject(R.id.praise_number)
	private TextView praise_number;
	@ViewInject(R.id.time)
	private TextView time;
	/**
	 * Counts seconds since onCreate's first what-0 message. Utils.conversion_time formats it for
	 * the time view.
	 */
	int elapsedSeconds = 0;
	CustomArrayAdapter customAdapter;
	/**
	 * Key of this broadcast: incoming messages are kept only when their target id equals it, and
	 * DeleteVideo sends it as groupId.
	 */
	String chatroomId;
	private Thread clockThread;
	@ViewInject(R.id.finish_shooting)
	private ImageView finish_shooting;
	@ViewInject(R.id.praise_area)
	private RelativeLayout praise_area;

	/**
	 * Created in a field initializer, so it is bound to the main thread that constructs the
	 * activity. Worker-thread callbacks such as DeleteVideo's post here to reach the UI. Its codes
	 * are 0 for the clock tick, 1 to end the page and 2 for the lost-network toast.
	 */
	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("msg.what:" + msg.what);
			switch (msg.what) {
			case 0:
				// 每秒累加1秒并显示录制时长
				elapsedSeconds++;
				String counted_time = Utils
						.conversion_time(elapsedSeconds);
				time.setText(counted_time);
				Message message = new Message();
				message.arg1 = 0;
				// This repost has no what set, so it defaults to 0 and lands back in case 0; that
				// keeps the clock ticking once a second until Sing_Out or onDestroy removes what-0
				// messages.
				handler.sendMessageDelayed(message, 1000);
				break;
			case 1:
				// 退出页面
				Sing_Out();
				break;

			case 2:
				// Sent by onEventMainThread together with the abnormal-exit dialog when an event
				// reports no network.
				Toast.makeText(XPAndroid.this, "网络已断开", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}

		};
	};
	List<io.rong.imlib.model.Message> messageList = new ArrayList<io.rong.imlib.model.Message>();
	List<ChatRoom> chatList = new ArrayList<ChatRoom>();
	/**
	 * "1" is share, "2" save, "3" delete. Sing_Out passes "1" on as the share result and turns
	 * every other value into "0".
	 */
	String share_video = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		chatroomId = Utils.getValue(getBaseContext(),
				"time_stamp", "");
		instance = this;
		// 注册dialog工厂
		DialogFactory.register(this);
		XPHandler.register(this); // 注册消息处理器
		// 加载用户配置参数
		Config.load(this);
		// Reset here because the static field would otherwise keep true from an earlier broadcast
		// and keep onStop from sending the end request.
		Network_switch = false;
		// Manager设置强制竖屏录制
		Manager.forcePortrait(true);

		// Manager设置摄像头采集帧率
		Manager.setVideoFpsRange(20, 20);
		// Manager设置摄像头采集分辨率
		List<Manager.Resolution> res_list = Manager.getSupportedVideoResolutions();
		if (res_list != null && res_list.size() > 0) {
			// A size is chosen only when the device lists resolutions and Config holds no stored
			// width or height. Every branch picks 640x480; only a type of "4G" gets bit rate 768.
			// For example, "wifi" matches the first test and gets 512, "4G" fails it and then
			// matches the inner test for 768, and any unknown type string falls to the inner else
			// for 512.
			if (Config.videoWidth == 0 || Config.videoHeight == 0) {
				Manager.Resolution resolution = res_list.get(0);
				// 根据网络类型设置分辨率和码率
				if (!(MobileInformation.NetworkType(this).equals("2G")
						|| MobileInformation.NetworkType(this).equals("3G") || MobileInformation
							.NetworkType(this).equals("wifi"))) {
					// 是4G网络
					if (MobileInformation.NetworkType(this).equals("4G")) {
						Config.videoWidth = 640;
						Config.videoHeight = 480;
						// 码率调高
						Config.videoBitRate = 768;
					} else {
						Config.videoWidth = 640;
						Config.videoHeight = 480;
						Config.videoBitRate = 512;
					}

				} else {
					Config.videoWidth = 640;
					Config.videoHeight = 480;
					Config.videoBitRate = 512;
				}

			}
		}

		// 设置采集分辨率
		Manager.setVideoResolution(Config.videoWidth, Config.videoHeight);
		// Supported picture sizes are only logged; nothing below uses them.
		List<Camera.Size> pic_size_list = Manager.getSupportedPictureSizes();
		if (pic_size_list != null) {
			Iterator<Camera.Size> iter = pic_size_list.iterator();
			while (iter.hasNext()) {
				Camera.Size size = iter.next();
				Log.i(TAG,
						String.format("support picuture size %dx%d", size.width,
								size.height));
			}
		}
		// 设置网络自适应开/关
		Manager.setNetWorkingAdaptive(true);
		// 设置音频采集参数
		Manager.setAudioRecorderParams(Config.audioEncoderType,
				Config.channel, Config.audioSampleRate, Config.audioBitRate);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕的长亮
		setContentView(R.layout.xpandroid);
		// Fills the @ViewInject fields and binds the @OnClick method from the layout just set, so
		// it must follow setContentView. listview and lookNum, used at the end of onCreate, would
		// still be null without it.
		ViewUtils.inject(this);
		// 注册订阅者
		EventBus.getDefault().register(this);
		// 获取录制屏幕视图
		mPreview = (SurfaceView) findViewById(R.id.preview_view);
		// 获取用户信息视图
		mHlvCustomList = (HorizontalListView) findViewById(R.id.hlvCustomList);

		mPreview.setZOrderMediaOverlay(false);
		mPreview.setZOrderOnTop(false);
		// Created after setContentView, so it is ready before any capture callbacks that may use
		// it.
		mainHandler = new MainHandler(this);

		// Manager旋转角度
		Manager.updateOrientation(90);
		// Manager设置强制竖屏录制
		if (!Manager.forcePortrait(true)) {
			Log.w(TAG, "force portrait record fail");
		}

		// 退出直播
		finish = (ImageView) findViewById(R.id.finish);
		finish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfirmDialog();
			}
		});
		// Starts the clock. After this first what-0 message, handler re-posts a message every
		// second until what-0 messages are removed.
		Message message = new Message();
		message.what = 0;
		handler.sendMessageDelayed(message, 1000);
		// chatList backs the chat view, and onEventMainThread appends to it.
		adapter = new LiveChatAdapter(this, chatList);
		listview.setAdapter(adapter);
		// 获取当前直播间的用户信息
		LoadUserInfo();
		// userList is still empty here, so the counter starts at "0".
		lookNum.setText(String.valueOf(userList.size()));
	}

	// 刷新点赞数
	public void RefreshPraiseNum(){
		LogUtils.showLog(context, "RefreshPraiseNum");
		// Called by refreshHandler on each poll. The result text must parse as an int, and a
		// failed call leaves the last count shown.
		String token = Utils.getValue(getBaseContext(),"token", "");
		net.refreshPraiseNum(chatroomId, token, new NetInterface() {
			
			@Override
			public void ontokenInValid() {
				
			}
			
			@Override
			public void onSuccess(Object obj) {
				int praiseCount = Integer.parseInt(obj.toString());
				praise_number.setText(String.valueOf(praiseCount));
				
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}

	private void LoadUserInfo() {
		// 设置观众列表
		customAdapter = new CustomArrayAdapter(this, userList);
		mHlvCustomList.setAdapter(customAdapter);
	}

	// 加载状态栏头像
	private void LoadUserAvatar() {
		// Does a GET to INFO plus the trimmed externalId with the token header. execute() is
		// synchronous, so the calling thread waits for the reply. With resCode 200, a non-empty
		// headPic is stored as network_avatar and shown, and an empty one shows the default
		// drawable. Any other code, a non-success status, or an IO or JSON error leaves the avatar
		// as it was.
		String userid = Utils.getValue(getBaseContext(),
				"externalId", "").trim();
		OkHttpClient client = new OkHttpClient();
		String token = Utils.getValue(getBaseContext(), "token", "");

		Request request = new Request.Builder().url(ScConstants.Global.INFO + userid)
				.header("token", token).get().build();
		try {
			Response response;
			response = client.newCall(request).execute();

			if (response.isSuccessful()) {
				try {
					JSONObject jsonObject = new JSONObject(response.body()
							.string());
					if (jsonObject.optInt("resCode") == 200) {
						String headPic = jsonObject.getJSONObject("content")
								.optString("headPic");
						if (Utils.isNotEmpty(headPic)) {
							Utils.saveValue(getApplicationContext(),
									"network_avatar", headPic);
							PicUtils.ShowHeadPic(headPic, avatar);
						} else {
							avatar.setImageResource(R.drawable.tx);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	};

	/**
	 * 关闭页面前的确认弹框
	 */
	private void ConfirmDialog() {
		// Each call builds a new dialog and overwrites confirm_dialog. Confirm goes on to
		// ChooseDialog, and cancel only closes this dialog.
		confirm_dialog = new Dialog(XPAndroid.this, R.style.AsyncTaskDialog);
		confirm_dialog.setContentView(R.layout.confirm_dialog);
		confirm_dialog.show();
		LinearLayout confirm = (LinearLayout) confirm_dialog
				.findViewById(R.id.confirm);
		LinearLayout cancel = (LinearLayout) confirm_dialog
				.findViewById(R.id.cancel);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm_dialog.dismiss();
				ChooseDialog();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm_dialog.dismiss();
			}
		});
	}

	/**
	 * 选择分享、保存或删除视频的弹框
	 */
	private void ChooseDialog() {
		choose_dialog = new Dialog(XPAndroid.this, R.style.AsyncTaskDialog);
		choose_dialog.setContentView(R.layout.choose_dialog);
		choose_dialog.show();
		ImageView share = (ImageView) choose_dialog.findViewById(R.id.share);
		ImageView save = (ImageView) choose_dialog.findViewById(R.id.save);
		ImageView delete = (ImageView) choose_dialog.findViewById(R.id.delete);
		// Share and save both send saveState "1" and delete sends "0"; share_video records which
		// one was pressed for Sing_Out. Network_switch is set before the request so onStop does
		// not send it again.
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				share_video = "1";
				choose_dialog.dismiss();
				Network_switch = true;
				DeleteVideo("1");

			}
		});
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				share_video = "2";
				choose_dialog.dismiss();
				Network_switch = true;
				DeleteVideo("1");
			}
		});
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				share_video = "3";
				choose_dialog.dismiss();
				Network_switch = true;
				DeleteVideo("0");
			}
		});
	}

	private void DeleteVideo(String saveState) {
		OkHttpClient client = new OkHttpClient();
		// The body is one form field, "postparam", holding a JSON object with two keys, groupId
		// and saveState; HashMap decides their order. For example, delete sends saveState "0"
		// under the current chatroomId.
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		Log.v("msg", "保存删除的chatroomId：" + chatroomId);
		hashMap.put("groupId", chatroomId);
		hashMap.put("saveState", saveState);
		Gson gson = new Gson();
		String postparam = gson.toJson(hashMap);
		System.out.println("保存，删除视频的参数:" + postparam);
		RequestBody formBody = new FormEncodingBuilder().add("postparam",
				postparam).build();
		String token = Utils.getValue(getBaseContext(),
				"token", "");

		Request request = new Request.Builder().url(ScConstants.Global.VIDEOEND)
				.header("token", token).post(formBody).build();
		// Asynchronous: onResponse runs on an OkHttp worker thread, so it does not call Sing_Out
		// itself but posts what 1 to the main-thread handler. A network failure, a non-200 resCode
		// or a non-JSON body leaves the page open, and the user can pick again.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request failedRequest, IOException e) {

			}

			@Override
			public void onResponse(Response response) throws IOException {

				try {
					JSONObject jsonObject = new JSONObject(response.body()
							.string());
					System.out.println("视频结束通知返回的结果:"
							+ jsonObject.toString());

					if (jsonObject.optInt("resCode") == 200) {
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	// 监听按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, not only Back, opens the confirm dialog and is handled here, so the screen
		// stays under the dialog.
		ConfirmDialog();
		return true;
	}

	// 结束录制，退出页面
	private void Sing_Out() {
		// Marks app flags so other screens reload videos and user info, and stores view_show "1".
		LogUtils.showLog(context, "refreshVideo");
		app.NeedRefreshVideo = true;
		app.NeedRefreshUserInfo_fragment = true;
		Utils.saveValue(getBaseContext(), "view_show", "1");
		// Stops the clock first, so no pending tick updates the view after finish.
		handler.removeMessages(0);
		// 断开所有链接
		Manager.stopRecord();
		Manager.deInit();
		Manager.disconnect();

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Only a share choice returns "1" to the caller. Save, delete, and an exit from the
		// abnormal dialog with no choice all return "0".
		if (share_video.equals("1")) {
			bundle.putString("share", share_video);
		} else {
			bundle.putString("share", "0");
		}
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销订阅者
		EventBus.getDefault().unregister(this);
		// refreshHandler re-posts using Refresh_Status as the message code. A 1 hits the default
		// case, so the praise polling stops at its next tick.
		Refresh_Status = 1;
		// 停止计时(Sing_Out 之外的退出也要停)
		handler.removeMessages(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		// Starts a praise poll chain 5000 ms from now. Refresh_Status is set to 0 so each poll
		// schedules the next one.
		refreshHandler.sendEmptyMessageDelayed(0,Refresh_DelayTime);
		Refresh_Status = 0;

	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);

	}

	// 接收从服务器推送的消息
	public void onEventMainThread(CharRoomEvent event) {
		// Lost network shows a toast and the abnormal-exit dialog. Its button sends what 1, so the
		// page ends only when the user taps it.
		if (!event.isNewwork()) {
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			AbnormalExitDialog();
		} else if (event.isNewwork()) {
			io.rong.imlib.model.Message message = event.getMessage();
			String receiveid = message.getTargetId();
			Log.v("tag", "判断是否是这个聊天室receiveid:" + receiveid + "chatroomId:"
					+ chatroomId);

			// 判断是否接收到的id 跟当前直播者的id一样
			if (receiveid.equals(chatroomId)) {
				listview.setVisibility(View.VISIBLE);
				if (receiveid.equals(chatroomId)) {

					// Only text messages are shown; other content types are dropped before
					// touching chatList.
					if (!(message.getContent() instanceof TextMessage)) {
						return;
					}
					TextMessage textMessage = (TextMessage) message
							.getContent();
					System.out.println("及时获取到的聊天室数据:"
							+ textMessage.getContent());
					String talk_data = textMessage.getContent();
					if (talk_data == null) {
						return;
					}
					ChatRoom chat = null;
					String gift = "";
					String count = "";
					String id = "";
					String nickname = "";
					String beauty = "";
					// Join and quit notices are framed by two leading and two trailing characters
					// around "id" + marker + "nickname". For example, "ab42_join_nickxy" gives
					// data "42_join_nick", then id "42" and nickname "nick". Text that holds a
					// marker but does not split into two parts gets null from splitEvent and is
					// shown as a plain message.
					boolean isJoin = talk_data.indexOf("_join_") != -1;
					String[] data_array = null;
					if (isJoin) {
						data_array = splitEvent(talk_data, "_join_");
					} else if (talk_data.indexOf("_quit_") != -1) {
						data_array = splitEvent(talk_data, "_quit_");
					}
					if (data_array != null && isJoin) {
						gift = talk_data.substring(0, 2);
						count = talk_data.substring(
								talk_data.length() - 2, talk_data.length());
						id = data_array[0];
						nickname = data_array[1];
						beauty = "";
						chat = new ChatRoom(id, nickname, beauty, nickname
								+ "加入聊天室");
						// A card is fetched only for numeric ids, and its reply is what adds the
						// user to the audience list.
						if (isUserId(id)) {
							getUserCard(id);
						}
					} else if (data_array != null) {
						gift = talk_data.substring(0, 2);
						count = talk_data.substring(
								talk_data.length() - 2, talk_data.length());
						id = data_array[0];
						nickname = data_array[1];
						beauty = "";
						chat = new ChatRoom(id, nickname, beauty, nickname
								+ "退出聊天室");
						// 从观众列表中移除退出的用户
						if (isUserId(id) && userList != null && userList.size() > 0) {
							for (int i = 0; i < userList.size(); i++) {
								if (Integer.parseInt(id) == userList.get(i)
										.getUserId()) {
									userList.remove(i);
									i--;
									lookNum.setText(String.valueOf(userList.size()));
									customAdapter.notifyDataSetChanged();
								}
							}
						}
					} else {
						// Plain chat keeps the sender's id and the whole text as the line shown.
						id = message.getSenderUserId();
						nickname = "";
						beauty = "";
						chat = new ChatRoom(id, nickname, beauty, talk_data);
					}
					chatList.add(chat);
					adapter.notifyDataSetChanged();
					// Scrolls to the newest line after each append.
					listview.setSelection(chatList.size() - 1);
				}
			}
		}
	}

	/**
	 * Returns null for text shorter than four characters or with fewer than two parts after
	 * stripping the two-character frame. Parts beyond the second are ignored by the caller.
	 */
	private static String[] splitEvent(String talk_data, String separator) {
		if (talk_data.length() < 4) {
			return null;
		}
		String data = talk_data.substring(2, talk_data.length() - 2);
		String[] data_array = data.split(separator);
		if (data_array.length < 2) {
			return null;
		}
		return data_array;
	}

	/**
	 * True for anything Integer.parseInt accepts, including a sign such as "-5". Digits beyond the
	 * int range give false.
	 */
	private static boolean isUserId(String id) {
		try {
			Integer.parseInt(id);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void AbnormalExitDialog() {
		// The dialog is a local final, so each lost-network event opens its own dialog.
		// Network_switch stays false on this path, so onStop sends DeleteVideo("1") once the page
		// stops.
		final Dialog abnormal_dialog = new Dialog(XPAndroid.this,
				R.style.AsyncTaskDialog);
		abnormal_dialog.setContentView(R.layout.abnormal_dialog);
		abnormal_dialog.show();
		TextView sure = (TextView) abnormal_dialog.findViewById(R.id.sure);
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				abnormal_dialog.dismiss();
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * 从服务器获取user_card
	 */
	AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Every call adds the token header to the one shared client before the GET. The response
	 * handler is made on the main thread in onEventMainThread, so its callbacks can update lookNum
	 * and the adapter directly. A failed call or a non-200 resCode adds no one.
	 */
	private void getUserCard(final String userId) {
		client.addHeader("token", TabActivity.real_token);
		System.out.println("获取用户名片url：" + ScConstants.Global.CARD + userId);
		client.get(ScConstants.Global.CARD + userId,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						System.out.println("获取用户名片返回的结果:" + new String(response));
						try {
							JSONObject jo = new JSONObject(new String(response));
							if (jo.optInt("resCode") == 200) {
								JSONObject json = jo.getJSONObject("content");
								String nickName = json.optString("nickName");
								String headPic = json.optString("headPic");
								UserInfo userInfo = new UserInfo(Integer
										.parseInt(userId), nickName, headPic);
								userList.add(userInfo);
								lookNum.setText(String.valueOf(userList.size()));
								customAdapter.notifyDataSetChanged();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	@Override
	@OnClick({R.id.praise_area })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.praise_area:
		
			break;

		

		}
	}
	
	/**
	 * Becomes the code of the next refresh message: 0 keeps polling, and any other value ends the
	 * chain at its next tick.
	 */
	public int Refresh_Status = 0;
	/**
	 * Milliseconds between praise polls, and also the delay before the first poll in onResume.
	 */
	public int Refresh_DelayTime = 5000;
	@SuppressLint("HandlerLeak")
	Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				RefreshPraiseNum();
				// Re-posting with Refresh_Status, not a fixed 0, is how onStop and onDestroy stop
				// this loop without removing messages.
				refreshHandler.sendEmptyMessageDelayed(Refresh_Status,Refresh_DelayTime);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen without a choice reports the video as kept; if the server answers
		// 200, Sing_Out then finishes the page. After share, save or delete the choice has been
		// sent already, so nothing more goes.
		if (!Network_switch) {
			DeleteVideo("1");
		}
		// onResume sets this back to 0 and starts a new chain.
		Refresh_Status = 1;
	}
}
