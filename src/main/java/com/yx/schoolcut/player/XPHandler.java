/*
 * Singleton main-looper handler that links the streaming library's connection events to the
 * screens. It remembers the page last passed to register and uses it as the context for the stored
 * values and for toasts. On connect it joins the chatroom whose id is the stored time_stamp value
 * and opens XPAndroid from TabActivity. When XPAndroid later registers, a MSG_START_PUBLISH round
 * trip through this handler is forwarded to XPAndroid.mainHandler. A disconnect posts
 * CharRoomEvent(false) on EventBus unless XPAndroid.Network_switch is set.
 */
package com.yx.schoolcut.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.com.zalviza.core.Manager;

import com.yx.schoolcut.TabActivity;
import com.yx.schoolcut.XPAndroid;
import com.yx.schoolcut.rong.CharRoomEvent;
import com.yx.schoolcut.utils.Utils;

import de.greenrobot.event.EventBus;

import io.rong.imlib.RongIMClient;

/**
 * 云拍消息处理器, 交给 Manager.init. 连接直播服务器成功后打开 XPAndroid 并加入聊天室; XPAndroid 注册后
 * 开始预览和推流; 连接断开时通知 XPAndroid.
 */
public class XPHandler extends Handler {
	private static final String TAG = "XPHandler";
	// XPAndroid 已注册, 开始预览和推流
	public static final int MSG_START_PUBLISH = 0x3101;

	private static XPHandler instance = null;
	/**
	 * Last registered page; it stays set after that page closes until another page registers.
	 */
	private static Activity activity = null;

	private XPHandler() {
		super(Looper.getMainLooper());
	}

	public static Handler getInstance() {
		if (instance == null) {
			instance = new XPHandler();
		}
		return instance;
	}

	// 注册当前显示的页面
	public static void register(Activity a) {
		activity = a;
		if (a instanceof XPAndroid) {
			// XPAndroid 在 onCreate 中注册, 界面建好后再开始推流
			getInstance().sendEmptyMessage(MSG_START_PUBLISH);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case Manager.MSG_CLOUD_CONNECTED:
			Log.i(TAG, "连接直播服务器成功");
			// 加入自己的聊天室
			String chatroomId = Utils.getValue(activity, "time_stamp", "");
			RongIMClient.getInstance().joinChatRoom(chatroomId, -1, new RongIMClient.OperationCallback() {

				@Override
				public void onSuccess() {
					System.out.println("主播加入聊天室成功");
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					Log.e(TAG, "主播加入聊天室失败: " + errorCode);
				}
			});
			// 打开直播页面, 结果(share)交给 TabActivity
			Intent intent = new Intent(TabActivity.activity, XPAndroid.class);
			// Request code 0; the result comes back to TabActivity's onActivityResult.
			TabActivity.activity.startActivityForResult(intent, 0);
			break;
		case Manager.MSG_CLOUD_CONNECT_FAILED:
			Log.e(TAG, "连接直播服务器失败: " + msg.obj);
			// With no registered page the failure is only logged.
			if (activity != null) {
				Toast.makeText(activity, "连接直播服务器失败", Toast.LENGTH_LONG).show();
			}
			break;
		case Manager.MSG_CLOUD_DISCONNECTED:
			Log.e(TAG, "直播服务器连接断开: " + msg.obj);
			// 用户主动结束直播时不提示
			if (!XPAndroid.Network_switch) {
				EventBus.getDefault().post(new CharRoomEvent(false));
			}
			break;
		case MSG_START_PUBLISH:
			// The message is dropped if XPAndroid has not created its MainHandler yet.
			if (XPAndroid.mainHandler != null) {
				XPAndroid.mainHandler.sendEmptyMessage(MainHandler.MSG_START_PUBLISH);
			}
			break;
		default:
			break;
		}
	}
}
