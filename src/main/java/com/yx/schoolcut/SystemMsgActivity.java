/*
 * Lists system messages read from the "scenelist" SharedPreferences under "system_list", shown
 * newest first, and opens the related video when one is tapped. A tap starts a chain:
 * RefreshLiveStatus posts the item's hashed id and role to get the current status, then UserAccess
 * posts the viewer's entry and collects the audience, and startPlayer launches one of two player
 * activities with everything in a Bundle. Both requests use the shared HttpUtils instance. Each
 * sends the stored token as a header and a JSON map in the "postparam" body field. The clear
 * button empties the shown list and blanks the stored value.
 */
package com.yx.schoolcut;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.adapter.SystemMsgAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.SystemMsg;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.ToastUtils;
import com.yx.schoolcut.utils.Utils;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//系统消息页面
public class SystemMsgActivity extends MyBaseActivity implements View.OnClickListener{

	@ViewInject(R.id.listview)
	private ListView listview;
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.clear)
	private TextView clear;
	SystemMsgAdapter adapter;
	
	/**
	 * system_msg_list keeps the stored order. sort_list is its reversed copy, which the adapter
	 * shows and the click handler indexes.
	 */
	List<SystemMsg> system_msg_list = new ArrayList<SystemMsg>();
	/**
	 * Shared across taps. UserAccess fills it, passes it to startPlayer, then clears it.
	 */
	ArrayList<UserInfo> AudienceList = new ArrayList<UserInfo>();
	List<SystemMsg> sort_list = new ArrayList<SystemMsg>();
	HttpUtils http = new HttpUtils();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		ViewUtils.inject(this);
		
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("scenelist", Context.MODE_PRIVATE);
		String liststr = preferences.getString("system_list", "");
		try {
			// If the conversion throws, the assignment does not happen and system_msg_list stays
			// the empty list from its field.
			system_msg_list= Utils.String2SceneList(liststr);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		//对集合进行倒序排列
		for(int i=0;i<system_msg_list.size();i++){
			// Reversal, for size 3: i=0 takes index 2, i=1 takes index 1, i=2 takes index 0.
			sort_list.add(system_msg_list.get(system_msg_list.size()-1-i));
		}
		
		if(sort_list!=null){
			adapter = new SystemMsgAdapter(SystemMsgActivity.this,sort_list);
			listview.setAdapter(adapter);
		}
		
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				String title = sort_list.get(position).getContent();
				String url = sort_list.get(position).getUrl();
				String userId = sort_list.get(position).getId();
				String hashed_id = sort_list.get(position).getHashed_id();
				int role = sort_list.get(position).getRole();
				String m3u8url = sort_list.get(position).getM3u8Url();
				// Both role and the stored m3u8 url are carried into the status request, because
				// the reply alone may not give the url to play.
				RefreshLiveStatus(userId, title, url, hashed_id, role, m3u8url);
			}
		});
		
	}
	
	
	private void RefreshLiveStatus(final String userId,final String title,final String url,final String hashed_id,int role,final String m3u8url) {
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// The "hash_ids" key holds the single hashed id of the tapped item.
		hashMap.put("hash_ids", hashed_id);
		hashMap.put("role", role);
		Gson gson = new Gson();
		String str = gson.toJson(hashMap);
		String token = Utils.getValue(getBaseContext(), "token", "");
		params.addHeader("token", token);
		params.addBodyParameter("postparam", str);
		System.out.println("刷新直播视频状态的请求参数:" + str);
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.REFRESHLIVESTATUS, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					System.out.println("刷新直播视频状态返回的结果:" + jsonObject.toString());
					// optInt returns 0 when resCode is missing, so such a reply takes no branch
					// and nothing happens on screen.
					int resCode = jsonObject.optInt("resCode");
					//刷新状态成功
					if(resCode==200){
						JSONArray ja = jsonObject.optJSONArray("content");
						String pic=null,playUrl=null,chatroomId=null,userId=null;
						int state=0,screenType=0,liveId=0,likeCount=0,audience=0;
						// Only the last element's values survive the loop. If the array is empty,
						// state stays 0 and userId stays null; optString gives "" for a missing
						// key. Either leads to the "cannot play" toast.
						for(int i=0;i<ja.length();i++){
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
						
						//该视频已下线
						if(state==4||state==5||state==6){
							Toast.makeText(context, "该视频已下线", Toast.LENGTH_SHORT).show();
							return;
						}else{
							// States 4, 5 and 6 returned above as offline. For a live stream
							// (state 1) with screenType 1, the m3u8 url saved with the message
							// replaces the url from the status reply.
							if(state==1&&screenType==1){
								playUrl = m3u8url;
							}
							// A non-empty userId is required because startPlayer turns it into an
							// int with Integer.parseInt.
							if(Utils.isNotEmpty(userId)){
								UserAccess(hashed_id, state, title, playUrl, pic, userId,screenType,chatroomId,liveId,likeCount,audience);
							}else{
								ToastUtils.showShortToast(context, "无法播放改视频");
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	//用户进入直播观看
	private void UserAccess(final String hashed_id,final int state,final String title,final String playUrl,final String pic,final String userId,final int screenType,final String chatroomId,final int liveId,final int likeCount,final int audience) {
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// The "liveId" field of this request carries hashed_id. The numeric liveId from the status
		// reply is only forwarded to the player.
		hashMap.put("liveId", hashed_id);
		hashMap.put("state", state);
		Gson gson = new Gson();
		String str = gson.toJson(hashMap);
		String token = Utils.getValue(getBaseContext(), "token", "");
		params.addHeader("token", token);
		params.addBodyParameter("postparam", str);
		System.out.println("用户进入直播观看参数:" + str);
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.USERACCESS, params,new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0,String error) {
				System.out.println("用户进入直播观看直播失败");
				Toast.makeText(SystemMsgActivity.this, "用户进入直播观看失败:"+error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("用户进入直播观看返回的数据:"+responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					int resCode = jsonObject.optInt("resCode");
					//进入直播观看成功
					if(resCode==200){
						JSONObject jo = jsonObject.optJSONObject("content");
						int isPraised = jo.optInt("isPraised");
						jo.optInt("totalUser");
						JSONArray ja = jo.optJSONArray("userList");
						// Each listed user is added to the shared AudienceList, which the code
						// below hands to startPlayer and then empties for the next tap.
						if(ja.length()>0){
							for(int i=0;i<ja.length();i++){
								JSONObject jsonObj = (JSONObject) ja.opt(i);
								UserInfo user = new UserInfo(jsonObj.optInt("userId"), jsonObj.optString("nickName"), jsonObj.optString("headPic"));
								AudienceList.add(user);
							}
						}
						
						//成功后跳转播放器页面
						startPlayer(hashed_id,title,playUrl,context,pic,userId,state,screenType,isPraised,AudienceList,chatroomId,liveId,likeCount,audience);
						//清除 AudienceList数据中的数据
						AudienceList.clear();
					}
				} catch (JSONException e) {
							e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Besides the audience list, the Bundle is built only from values gathered by the two replies
	 * and the tapped message. userId must be numeric text here.
	 */
	private void startPlayer(String hashed_id, String title, String path,Context context, String pic,String userId, int state,int screenType, int isPraised,ArrayList<UserInfo> AudienceList,String chatroomId, int liveId, int likeCount, int audience) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", title);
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
		// NEW_TASK together with CLEAR_TOP: if the player activity is already in the task, the
		// activities above it are cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		// State 1 (live) opens DemoPlayer; any other state that gets here (2 recorded, 3 replay)
		// opens DemoPlayerTwo.
		if(state==1){
			intent.setClass(context,DemoPlayer.class);
		}else{
			intent.setClass(context, DemoPlayerTwo.class);
		}
		context.startActivity(intent);
	}
	
	
	@Override
	@OnClick({R.id.back,R.id.clear})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.clear:
			// Only the shown list is emptied. system_msg_list keeps its items in memory, and the
			// blank saved string means the list is empty on the next onCreate.
			sort_list.clear();
			adapter.notifyDataSetChanged();
			SharedPreferences preferences = getSharedPreferences("scenelist", Context.MODE_PRIVATE);
			SharedPreferences.Editor viewEdit = preferences.edit();
			try {
				Utils.SceneList2String(system_msg_list);
				viewEdit.putString("system_list", "");
				viewEdit.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}


}
