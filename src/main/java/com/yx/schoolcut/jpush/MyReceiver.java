/*
 * Handles JPush broadcasts: it saves the registration id and, for custom messages and opened
 * notifications whose extras hold a "video" object, copies role, hashed_id, userId and time into
 * fields. A received message posts that video to the live-status endpoint and appends one
 * SystemMsg per returned entry to a serialized list in the "scenelist" preferences. An opened
 * video notification calls the same endpoint, then either shows an offline toast or calls the
 * user-access endpoint and opens a player activity. Any other opened notification opens
 * WelcomActivity. Network replies come back in asynchronous callbacks that read the fields set in
 * onReceive, so those fields must be filled before each request is sent.
 */
package com.yx.schoolcut.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.yx.schoolcut.DemoPlayer;
import com.yx.schoolcut.DemoPlayerTwo;
import com.yx.schoolcut.WelcomActivity;
import com.yx.schoolcut.entity.Share;
import com.yx.schoolcut.entity.SystemMsg;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	
	//id
	String id;
	/**
	 * Filled from the "video" object in onReceive; the SendSystemMsg callback later builds each
	 * SystemMsg from id, content, time, hashed_id and role.
	 */
	int role;
	String hashed_id;
	String content;
	String time;
	
	//存放极光推送的EXTRA_EXTRA的数据
	String data = "";
	
	//1表示自定义消息，2表示通知
	String type = "1";
	String system_type = "1";
	//系统广播的集合
	List<SystemMsg> system_msg_list = new ArrayList<SystemMsg>();
	
	/**
	 * Set at the start of each onReceive; the toast handler and UserAccess use it after a network
	 * reply arrives.
	 */
	Context receiverContext;
	/**
	 * Created without a Looper argument, so it posts to the thread that built the receiver. The
	 * OkHttp callback in RefreshLiveStatus runs off that thread and shows the toast through this
	 * handler.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			Toast.makeText(receiverContext, "该视频已下线", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Shared xUtils client that UserAccess uses; RefreshLiveStatus and SendSystemMsg build their
	 * own OkHttp clients instead.
	 */
	HttpUtils http = new HttpUtils();
	/**
	 * Filled from the user-access reply, handed to startPlayer, then cleared so the next reply
	 * starts from an empty list.
	 */
	ArrayList<UserInfo> AudienceList = new ArrayList<UserInfo>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Posted for every broadcast, before the action is checked, so registration and connection
		// events post it too.
		EventBus.getDefault().post(new Share("1"));
		receiverContext = context;
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		System.out.println("接收到的数据:" + printBundle(bundle));
		//获取的自定义消息的EXTRA_EXTRA
		data = removeBom(bundle.getString(JPushInterface.EXTRA_EXTRA));
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			System.out.println("从极光获取到的id：" + regId);
			// Stored under "regId" through Utils.saveValue.
			Utils.saveValue(context, "regId", regId);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                        
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

			// Each broadcast reaches a new receiver instance, so type does not carry over to a
			// later open; the open decides from its own extras.
			type = "1";
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));


			// With empty extras nothing is parsed and no request is sent.
			if (Utils.isNotEmpty(data))
			{
				content = removeBom(bundle.getString(JPushInterface.EXTRA_MESSAGE));
				JSONObject jo = null;
				try
				{
					// The extras must be a JSON object with a "video" key whose value is an object
					// or JSON text, since getString returns either one as text for the next parse.
					// A missing key throws, is logged, and skips the request. optInt and optString
					// give 0 and "" for absent fields; for example
					// {"video":{"role":1,"hashed_id":"ab","userId":"7"}} yields role 1, hashed_id
					// "ab", id "7" and time "".
					jo = new JSONObject(data);
					String video = jo.getString("video");
					System.out.println(video);
					JSONObject jsonObj = new JSONObject(video);
					role = jsonObj.optInt("role");
					hashed_id = jsonObj.optString("hashed_id");
					System.out.println("获取自定义消息的role:" + role + "hashed_id:" + hashed_id);
					id = jsonObj.optString("userId");
					time = jsonObj.optString("time");

					//发送消息
					SendSystemMsg(role, hashed_id, context);

				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				
				
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

			// Marks this broadcast as a notification; it does not carry over to a later open.
			type = "2";

			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			// Read only for the log line.
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			// A new receiver instance handles each broadcast, so type is taken from this
			// notification's own extras: one with a video is "1", any other "2".
			type = Utils.isNotEmpty(data) && data.contains("\"video\"") ? "1" : "2";
			System.out.println("type:" + type);
			if (type.equals("1"))
			{
				
				if (Utils.isNotEmpty(data))
				{
					content = removeBom(bundle.getString(JPushInterface.EXTRA_MESSAGE));
					JSONObject jo = null;
					try
					{
						jo = new JSONObject(data);
						String video = jo.getString("video");
						System.out.println(video);
						JSONObject jsonObj = new JSONObject(video);
						role = jsonObj.optInt("role");
						hashed_id = jsonObj.optString("hashed_id");
						System.out.println("点击打开的role:" + role + "hashed_id:" + hashed_id);
						id = jsonObj.optString("userId");
						time = jsonObj.optString("time");
						// Same parsing as a received message, but this path may open a player
						// instead of saving a system message.
						RefreshLiveStatus(role, hashed_id, context);
					} catch (JSONException e1)
					{
						e1.printStackTrace();
					}

				}
			}
			else
			{

				//打开自定义的Activity
				Intent i = new Intent(context, WelcomActivity.class);
				// Forwards every JPush extra to WelcomActivity. FLAG_ACTIVITY_NEW_TASK is required
				// because a receiver's context is not an Activity.
				i.putExtras(bundle);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);

		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Posts the form field "postparam" set to the Gson text of {"hash_ids": hashed_id, "role":
	 * role}, for example hash_ids "ab" and role 1. The saved token goes in the header, or "" if
	 * none is saved.
	 */
	private void RefreshLiveStatus(int role, String hashed_id, final Context context)
	{
		HashMap<String, Object> pmap = new HashMap<String, Object>();
		pmap.put("hash_ids", hashed_id);
		pmap.put("role", role);
		Gson gson = new Gson();
		String str = gson.toJson(pmap);
		System.out.println("刷新直播视频状态返回的参数:" + str);
		OkHttpClient client = new OkHttpClient();
		RequestBody formBody = new FormEncodingBuilder()
				.add("postparam", str)
				.build();
		String token = Utils.getValue(context, "token", "");
		Request request = new Request.Builder().url(ScConstants.Global.REFRESHLIVESTATUS)
				.header("token", token)
				.post(formBody)
				.build();
		// Timeouts are set on this per-call client before newCall, so they apply to this request.
		client.setConnectTimeout(10, TimeUnit.SECONDS);
		client.setWriteTimeout(10, TimeUnit.SECONDS);
		client.setReadTimeout(10, TimeUnit.SECONDS);
		client.newCall(request).enqueue(new com.squareup.okhttp.Callback()
		{
			@Override
			public void onFailure(Request request, IOException e)
			{
				// A failure is only logged, so the user sees neither a player nor a toast.
				System.out.println("刷新直播请求失败 ：" + e);
			}

			@Override
			public void onResponse(Response response) throws IOException
			{
				try
				{
					// The body can be read only once. A reply that is not a JSON object throws
					// JSONException, which is logged and dropped.
					JSONObject jo = new JSONObject(response.body().string());
					System.out.println("刷新直播视频状态返回的结果:" + jo.toString());
					// Any resCode other than 200 ends the flow silently.
					if (jo.optInt("resCode") == 200)
					{
						JSONArray ja = jo.optJSONArray("content");
						String pic = null;
						String userId = null;
						String playUrl = null;
						int state = 0;
						int screenType = 0;
						String chatroomId = null;
						//直播ID
						int liveId = 0;
						//点赞总数
						int likeCount = 0;
						//直播观看人数
						int audience = 0;
						// Each pass overwrites the locals, so only the last array entry is used.
						// With an empty array, state stays 0 and the strings stay null, and with
						// no userId nothing is opened.
						for (int i = 0; i < ja.length(); i++)
						{
							// Each entry must be a JSON object for this cast; optString gives ""
							// and optInt gives 0 for missing keys.
							JSONObject jsonObj = (JSONObject) ja.opt(i);
							pic = jsonObj.optString("pic");
							playUrl = jsonObj.optString("url");
							state = jsonObj.optInt("state");
							chatroomId = jsonObj.optString("groupId");
							userId = jsonObj.optString("userId");
							screenType = jsonObj.optInt("screenType");
							liveId = jsonObj.optInt("liveId");
							likeCount = jsonObj.optInt("likeCount");
							audience = jsonObj.optInt("audience");
						}
						//直播 已结束
						if (state == 4 || state == 5 || state == 6)
						{
							// States 4, 5 and 6 count as ended. The empty message only triggers
							// the handler's toast. Any other state with a non-empty userId goes on
							// to UserAccess.
							handler.sendMessage(new android.os.Message());
						}
						else if (Utils.isNotEmpty(userId))
						{
							//判断用户是否点赞
							UserAccess(hashed_id, state, playUrl, pic, userId, screenType, chatroomId, liveId, likeCount, audience);
						}

					}
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}
		});
	}

	//用户进入直播观看(和判断是否点赞)
	private void UserAccess(final String hashed_id, final int state, final String playUrl, final String pic, final String userId, final int screenType, final String chatroomId, final int liveId, final int likeCount, final int audience)
	{
		// Sends {"liveId": hashed_id, "state": state} as "postparam", with the token read through
		// receiverContext. This is why receiverContext must still hold the context from onReceive.
		RequestParams params = new RequestParams();
		HashMap<String, Object> pmap = new HashMap<String, Object>();
		pmap.put("liveId", hashed_id);
		pmap.put("state", state);
		Gson gson = new Gson();
		String str = gson.toJson(pmap);
		String token = Utils.getValue(receiverContext, "token", "");
		params.addHeader("token", token);
		params.addBodyParameter("postparam", str);
		System.out.println("用户进入直播观看参数:" + str);
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.USERACCESS, params, new RequestCallBack<String>()
		{
			@Override
			public void onFailure(HttpException arg0, String arg1)
			{
				// A failure is only logged, and no player opens.
				System.out.println("用户进入直播观看直播失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				System.out.println("用户进入直播观看返回的数据:" + responseInfo.result);
				JSONObject jo;
				try
				{
					jo = new JSONObject(responseInfo.result);
					if (jo.optInt("resCode") == 200)
					{
						// isPraised and the user list come from the "content" object. Absent
						// numbers read as 0.
						JSONObject result = jo.optJSONObject("content");
						//红心的状态
						int isPraised = result.optInt("isPraised");
						//直播的总人数
						int totalUser = result.optInt("totalUser");
						JSONArray ja = result.optJSONArray("userList");
						// With an empty userList the player still opens, with an empty audience
						// list.
						if (ja.length() > 0)
						{
							for (int i = 0; i < ja.length(); i++)
							{
								JSONObject jsonObj = (JSONObject) ja.opt(i);
								// optInt gives 0 when a user entry has no numeric userId.
								UserInfo userInfo = new UserInfo(jsonObj.optInt("userId"), jsonObj.optString("nickName"), jsonObj.optString("headPic"));
								AudienceList.add(userInfo);
							}
						}
						// The list is cleared only after startPlayer has called startActivity.
						startPlayer(hashed_id, playUrl, receiverContext, pic, userId, state, screenType, isPraised, AudienceList, chatroomId, liveId, likeCount, audience);
						AudienceList.clear();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	//查询视频数据并保存为系统消息
	private void SendSystemMsg(final int role, final String hashed_id, final Context context) {
		// Sends the same request as RefreshLiveStatus, but records each returned entry as a system
		// message instead of opening a player. Failures are ignored silently.
		HashMap<String, Object> pmap = new HashMap<String, Object>();
		pmap.put("hash_ids", hashed_id);
		pmap.put("role", role);
		Gson gson = new Gson();
		String str = gson.toJson(pmap);
		System.out.println("刷新直播视频状态返回的参数:" + str);
		OkHttpClient client = new OkHttpClient();
		RequestBody formBody = new FormEncodingBuilder()
				.add("postparam", str)
				.build();
		String token = Utils.getValue(context, "token", "");
		Request request = new Request.Builder().url(ScConstants.Global.REFRESHLIVESTATUS)
				.header("token", token)
				.post(formBody)
				.build();
		client.setConnectTimeout(10, TimeUnit.SECONDS);
		client.setWriteTimeout(10, TimeUnit.SECONDS);
		client.setReadTimeout(10, TimeUnit.SECONDS);
		client.newCall(request).enqueue(new com.squareup.okhttp.Callback()
		{
			@Override
			public void onFailure(Request request, IOException e)
			{
			}

			@Override
			public void onResponse(Response response) throws IOException
			{
				try
				{
					JSONObject jo = new JSONObject(response.body().string());
					System.out.println("刷新直播视频状态返回的结果:" + jo.toString());
					if (jo.optInt("resCode") == 200)
					{
						// "content" is read as text and parsed again, so both an array and array
						// text work. A missing key throws, is logged, and nothing is saved.
						JSONArray ja = new JSONArray(jo.getString("content"));
						for (int i = 0; i < ja.length(); i++)
						{
							JSONObject jsonObj = (JSONObject) ja.opt(i);
							String title = jsonObj.optString("title");
							String path = jsonObj.optString("url");
							String m3u8Url = jsonObj.optString("m3u8Url");

							System.out.println("title:" + title + "path:" + path);

							//发送到消息会话列表界面的系统消息
							System.out.println("发送到会话列表界面的系统消息:" + id + content + time + path);
							// id, content and time come from the fields filled in onReceive before
							// this request was sent.
							SystemMsg systemMsg = new SystemMsg(id, content, time, path, hashed_id, role, m3u8Url);
							// The unread flag is saved before the list itself.
							Utils.saveValue(context, "system_msg", "1");
							// The red dot is refreshed once the flag is saved.
							EventBus.getDefault().post(new Share("1"));
							// The stored list is reloaded for each entry, so one that an earlier
							// pass of this loop saved is included. If nothing is stored, the
							// field's current list is used.
							SharedPreferences preferences = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
							String liststr = preferences.getString("system_list", null);
							try
							{
								//新消息  系统广播 
								if (liststr != null)
								{
									// If deserializing fails, the exception is logged and the
									// in-memory list is kept. The save below then writes that list
									// plus the new message over the stored one.
									system_msg_list = Utils.String2SceneList(liststr);
								}
							} catch (StreamCorruptedException e)
							{
								e.printStackTrace();
							} catch (IOException e)
							{
								e.printStackTrace();
							} catch (ClassNotFoundException e)
							{
								e.printStackTrace();
							}

							// For example, a stored list of 3 messages is written back with 4.
							system_msg_list.add(systemMsg);
							SharedPreferences schedule = context.getSharedPreferences("scenelist", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = schedule.edit();

							try
							{
								// If serializing throws, nothing is saved, but the flag and event
								// above have already been posted.
								String list_str = Utils.SceneList2String(system_msg_list);
								edit.putString("system_list", list_str);
								edit.commit();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Packs the stream and room values into extras for the player activity. userId must hold a
	 * decimal integer, because Integer.parseInt reads it and any other text throws
	 * NumberFormatException.
	 */
	private void startPlayer(String hashed_id, String path, Context context, String pic, String userId, int state, int screenType, int isPraised,
							 ArrayList<UserInfo> AudienceList,
							 String chatroomId, int liveId, int likeCount, int audience)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("PATH", path);
		bundle.putString("hashed_id", hashed_id);
		bundle.putInt("liveUserId", Integer.parseInt(userId));
		bundle.putInt("state", state);
		bundle.putString("chatroomId", chatroomId);
		bundle.putInt("isPraised", isPraised);
		bundle.putInt("screenType", screenType);
		bundle.putSerializable("audienceList", AudienceList);
		bundle.putString("chatroomId", chatroomId);
		bundle.putInt("liveId", liveId);
		bundle.putInt("likeCount", likeCount);
		bundle.putInt("audience", audience);
		bundle.putString("pic", pic);
		// NEW_TASK is required because the context may be a receiver's, not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		// State 1 (live) opens DemoPlayer; any other state that gets here (2 recorded, 3 replay)
		// opens DemoPlayerTwo.
		if (state == 1)
		{
			intent.setClass(context, DemoPlayer.class);
		}
		else
		{
			intent.setClass(context, DemoPlayerTwo.class);
		}

		context.startActivity(intent);
	}

	/**
	 * Reads the notification id as an int, the connection flag as a boolean and every other key as
	 * a string. A non-string value under another key prints as null.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value1:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value2:" + bundle.getBoolean(key));
			}
			else {
				sb.append("\nkey:" + key + ", value3:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	//send msg to WelcomActivity
	private void processCustomMessage(Context context, Bundle bundle) {
		// Acts only while WelcomActivity reports that it is in the foreground. The message is
		// rebroadcast, and the extras are attached only when they parse as a non-empty JSON
		// object; malformed extras are dropped silently.
		if (WelcomActivity.isForeground) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent msgIntent = new Intent(WelcomActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(WelcomActivity.KEY_MESSAGE, message);
			if (!ExampleUtil.isEmpty(extras)) {
				try {
					JSONObject extraJson = new JSONObject(extras);
					if (null != extraJson && extraJson.length() > 0) {
						msgIntent.putExtra(WelcomActivity.KEY_EXTRAS, extras);
					}
				} catch (JSONException e) {

				}
			}
			context.sendBroadcast(msgIntent);
		}
	}

	public String removeBom(String in)
	{
		// consume an optional byte order mark (BOM) if it exists
		if (in != null && in.startsWith("\ufeff")) {
			in = in.substring(1);
		}
		return in;
	}
}
