/*
 * Shows a paged list of class videos fetched by POST, and opens the chosen one in a player.
 * onActivityCreated picks a token and starts the first load. The pull listener sets the shared
 * type and page fields before each VideoList call. VideoList's callback fills list and hands off
 * to InitData, which binds or redraws the adapter. Tapping a row sends a viewing-access request
 * through UserAccess, and its reply supplies the audience data that startPlayer packs into an
 * intent. The handler takes userId messages from rows and routes them to the personal tab or to
 * another user's home page.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.schoolcut.adapter.ClassAdapter;
import com.yx.schoolcut.base.MyFragment;
import com.yx.schoolcut.entity.ClassVideo;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.player.VideoFile;
import com.yx.schoolcut.refresh.PullToRefreshLayout;
import com.yx.schoolcut.refresh.PullableListView;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CassFragment extends MyFragment{
	
	/**
	 * Filled by ViewUtils.inject in onCreateView, so layout and listView are null until the view
	 * is created.
	 */
	@ViewInject(R.id.refresh_view)
	PullToRefreshLayout layout;
	@ViewInject(R.id.content_view)
	PullableListView listView;
	
	/**
	 * One HttpUtils instance serves both the video list requests and the viewing-access requests.
	 */
	HttpUtils http = new HttpUtils();
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
	/**
	 * Backing list of the adapter. Refreshes clear and refill it, load-mores append to it, and row
	 * clicks index into it by position.
	 */
	ArrayList<ClassVideo> list = new ArrayList<ClassVideo>();//视屏数据
	/**
	 * Filled by UserAccess from the reply's userList, handed to startPlayer, then cleared.
	 */
	ArrayList<UserInfo> AudienceList = new ArrayList<UserInfo>();//在线人数
	ClassAdapter adapter;
	Bundle bundle;
	
	public static ImageLoader imageLoader;
	/**
	 * InitData gives this handler to the adapter. A message with what 1 carries the tapped user's
	 * id as a string under "userId" in its data bundle.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				//传递userId
				bundle=msg.getData();
				// The id arrives as text and is parsed here; Integer.parseInt throws
				// NumberFormatException for text that is not a whole number.
				int userId=Integer.parseInt(bundle.getString("userId"));
				if (Utils.isNotEmpty(TabActivity.real_token)) {//判断是否登录，已登录 
					int ownId = Integer.parseInt(Utils.getValue(getActivity(), "externalId", "").trim());//获取当前id
					// When the tapped user is the current user, this switches a tab on the host
					// instead of starting an activity, so this cast needs the fragment to be
					// hosted by TabActivity.
					if (userId==ownId) {//进入本人个人页面
						TabActivity tabActivity = (TabActivity) getActivity();
						tabActivity.change_personal();
					}
					else {
						//进入个人主页时传递该用户Id和进入权限
						Intent intent=new Intent();
						Bundle bundle =new Bundle();
						bundle.putString("look","1");
						bundle.putInt("userId", userId);//传递用户Id
						intent.putExtras(bundle);
						intent.setClass(getActivity(), UserHomeActivity.class);
						startActivity(intent);
					}
				}
				else {//未登录 只能进入查看别人个人主页
					//进入个人主页时传递该用户Id和进入权限
					bundle=msg.getData();
					userId=Integer.parseInt(bundle.getString("userId"));
					Intent intent=new Intent();
					Bundle bundle =new Bundle();
					bundle.putString("look","1");
					bundle.putInt("userId", userId);//传递用户Id
					intent.putExtras(bundle);
					intent.setClass(getActivity(), UserHomeActivity.class);
					startActivity(intent);
				}
				break;
			}
		}
	};
	
	int type = 0;//刷新模式0为下拉刷新，1为上拉加载
	/**
	 * Server page number. It is 1 on the first load and after each refresh, and each load-more
	 * raises it by one.
	 */
	int page =1;
	
	/**
	 * Sent as the token header on every request from this fragment; set once in onActivityCreated.
	 */
	String token = "";
	/**
	 * Starts at 1 and is incremented by each pull. InitData builds the adapter when the first list
	 * arrives, whichever load brings it.
	 */
	int first=1;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_cass, null);
		// Binds the @ViewInject fields from v, which is why it must run before anything touches
		// layout or listView.
		ViewUtils.inject(this, v);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// When no user token is stored, default_token is used instead, so requests carry one of
		// the two.
		token = Utils.getValue(getActivity(), "token", "");
		if (token == null || token.equals("")) {
			token = Utils.getValue(getActivity(), "default_token", "");
		}
		
		// This is a separate instance from the injected layout. It is only used for the first
		// load; refreshFinish and loadmoreFinish do nothing on it.
		final PullToRefreshLayout pullToRefreshLayout= new PullToRefreshLayout(getActivity());
			layout.setOnRefreshListener(listener);
			// The first load runs with type 0 and page 1, so it takes the refresh path: list is
			// cleared and then refilled.
			VideoList(pullToRefreshLayout);
		}
	
	PullToRefreshLayout.OnRefreshListener listener = new PullToRefreshLayout.OnRefreshListener() {  //下拉刷新的两个方法加载更多
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			type = 0;
			// A refresh restarts paging at 1 and load-more advances it. After a refresh, two
			// load-mores request pages 2 and 3; a load-more that fails takes its page back.
			page = 1;
			first++;
			VideoList(pullToRefreshLayout );
		
			
		}
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			type = 1;
			page++;
			first++;
			VideoList(pullToRefreshLayout );
		}
   };
	
	/**
	 * 视屏列表
	 */
	private void VideoList( final PullToRefreshLayout pullToRefreshLayout) {
		// Sends a JSON object with type, page and role 2 as the postparam form field. After a
		// refresh that is type 0, page 1, role 2; the next load-more sends type 1, page 2.
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("type", type);
		hashMap.put("page", page);
		hashMap.put("role", 2);
		
		Gson gson = new Gson();
		String postJson = gson.toJson(hashMap );
		
		params.addHeader("token", token);
		params.addBodyParameter("postparam", postJson);
		System.out.println("视频列表参数:"+postJson);
		
		// The callbacks read the type and page fields when the reply arrives, not when the request
		// was sent. If a second pull starts before this one answers, the reply is handled in the
		// later pull's mode.
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.VIDEOLIST,params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String error) {
				// The spinner is ended with code 1. If the network is down, a toast is shown as
				// well.
				Boolean Network_state = MobileInformation.isNetworkAvailable(getActivity());
				if (!Network_state) {
					Toast.makeText(getActivity(), "请检查您的网络", Toast.LENGTH_LONG).show();
				}
				if (type == 0) {
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.refreshFinish(1);//下拉刷新 如果请求网络失败 
					}
				}else if (type == 1) {
					page--;//没加载到的页下次再取
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.loadmoreFinish(1);
					}
				}
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("视频列表返回数据:"+responseInfo.result);
				
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// Only resCode 200 counts as success. Any other code, or a body that fails to
					// parse, goes through onFailure with a null exception: the gesture ends with
					// 1, and a load-more gives its page back.
					if (jsonObject.optInt("resCode")==200) {
						
						JSONArray ja=jsonObject.optJSONArray("contentList");
						// A refresh replaces the rows, while a load-more appends, so page 2's rows
						// follow page 1's.
						if (type == 0) {
							list.clear();
						}
						// If "contentList" is missing, ja is null and the page is empty; the rows
						// already cleared are still redrawn below.
						for (int i = 0; ja != null && i < ja.length(); i++) {
							JSONObject jsonObj=(JSONObject) ja.opt(i);
							// Missing keys become 0 or empty text through the opt getters, so a
							// sparse item still makes a row.
							ClassVideo vo=new ClassVideo(
									jsonObj.optInt("id"),
									jsonObj.optString("hashed_id"),
									jsonObj.optString("userId"),
									jsonObj.optString("userName"),
									jsonObj.optString("pic"),
									jsonObj.optString("url"),
									jsonObj.optString("size"),
									jsonObj.optString("title"),
									jsonObj.optInt("audience"),
									jsonObj.optInt("praise"),
									jsonObj.optInt("state"),
									jsonObj.optString("path"),
									jsonObj.optString("groupId"),
									jsonObj.optLong("createTime"),
									jsonObj.optString("duration"),
									jsonObj.optInt("type"),
									jsonObj.optString("typePic"),
									jsonObj.optInt("screenType"),
									jsonObj.optString("m3u8Url"));
							list.add(vo);
						}
						InitData(pullToRefreshLayout);
					}
					else{
						// For a non-200 resCode, the server's "reason" text is shown as it is, and the
						// pull ends as a failure.
						String reason=jsonObject.optString("reason");
						Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
						onFailure(null, reason);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(null, e.getMessage());
				}
			}
			
		});
		
	}
	/**
	 * 数据显示
	 */
	private void InitData(final PullToRefreshLayout pullToRefreshLayout) {
		
		// The first list that arrives (from the first load, or from a pull after it failed) binds
		// the adapter to list and gives it handler, so rows can post userId messages back. Every
		// load then redraws and ends the gesture with code 0.
		if (adapter==null) {
				adapter = new ClassAdapter(getActivity(), list,handler);
				listView.setAdapter(adapter);
			
		}
		if (type == 0) {
			adapter.notifyDataSetChanged();
			pullToRefreshLayout.refreshFinish(0);
		}else if (type == 1) {
			adapter.notifyDataSetChanged();
			pullToRefreshLayout.loadmoreFinish(0);
		}
		//监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String chatroomId = list.get(position).getGroupId();
				System.out.println("聊天室id:"+chatroomId);
				System.out.println("加入聊天室成功");
				String url = list.get(position).getUrl().toString();
				
				String hashed_id=list.get(position).getHashed_id();//视频id   
				int state=list.get(position).getState();//1直播
				int screenType = list.get(position).getScreenType();
				System.out.println("卡斯视频连接："+url);
				int liveId = list.get(position).getId();
				int audience = list.get(position).getAudience(); //服务器返回的在线人数
				// The row's title and stream URL are filled in. startPlayer forwards getName and
				// getPath as TITLE and PATH.
				VideoFile vf = new VideoFile(list.get(position).getTitle(), url, "", 0);
				// The owner id is stored as text on the row and is parsed to int here.
				int liveUserId = Integer.parseInt(list.get(position)
						.getUserId());
				int likeCount = list.get(position).getPraise();
				String pic = list.get(position).getPic();
				// Only live rows (state 1) join the chat room. The join runs alongside the access
				// request, and its result does not hold up the player.
				if (state == 1) {
					/**
					 * 加入聊天室
					 */
					RongIMClient.getInstance().joinChatRoom(chatroomId, -1, new RongIMClient.OperationCallback() {
						
						@Override
						public void onSuccess() {
							System.out.println("观看者加入聊天室成功");
						}
						
						@Override
						public void onError(RongIMClient.ErrorCode arg0) {
							
						}
					});
				}
				//开始播放之前，先进入用户访问接口
				UserAccess(liveId,vf,hashed_id,chatroomId,liveUserId,likeCount,state,audience,screenType,pic);
			
				}
		});
	}
	
	/**
	 * 用户进入直播观看接口
	 */
	private void UserAccess(
			final int liveId,
			final VideoFile video, 
			final String hashed_id, 
			final String chatroomId,
			final int liveUserId, 
			final int likeCount,
			final int state, 
			int audience, 
			final int screenType,
			final String pic
			) {
		
		// The access request sends the row's hashed_id under the key liveId, not the numeric id,
		// together with state.
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("liveId", hashed_id);
		hashMap.put("state", state);
		
		Gson gson = new Gson();
		String postJson = gson.toJson(hashMap);
		params.addHeader("token", token);
		params.addBodyParameter("postparam", postJson);
		System.out.println("用户进入直播观看参数:"+postJson);
		// On failure only a toast with the error text is shown, and no player is started.
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.USERACCESS, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String error) {
				System.out.println("用户进入直播观看直播失败");
				Toast.makeText(getActivity(), "用户进入直播观看失败:" + error, Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				System.out.println("用户进入直播观看返回的数据:" + responseInfo.result);
				
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// A non-200 resCode does nothing. A missing content object throws
					// JSONException, which is only logged, so in either case the tap has no
					// visible effect.
					if (jsonObject.optInt("resCode") == 200) {
						JSONObject jo = jsonObject.getJSONObject("content");
						//是否点赞过0未赞过,1赞过
						int isPraised = jo.optInt("isPraised");
						int totalUser = jo.optInt("totalUser");//观看人数
						JSONArray ja = jo.optJSONArray("userList");//观看用户列表
						for (int i = 0; ja != null && i < ja.length(); i++) {//没有userList时列表为空
							JSONObject jsonObj = (JSONObject) ja.opt(i);
							UserInfo user = new UserInfo(jsonObj.optInt("userId"), jsonObj.optString("nickName"), jsonObj.optString("headPic"));
							AudienceList.add(user);
						}
						// The audience count passed on is totalUser from this reply, not the count
						// carried by the row.
						startPlayer(liveId,video, hashed_id,chatroomId, liveUserId, likeCount,state, totalUser,isPraised,screenType ,AudienceList,pic);//启动播放器
						// Cleared after startPlayer, so the next tap starts with an empty list.
						AudienceList.clear();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		});
	}
	/**
	 * Packs the row and access data into extras. State 1 (live) opens DemoPlayer; every other
	 * state (2 recorded, 3 replay) opens DemoPlayerTwo.
	 */
	private void startPlayer(
			int liveId,
			VideoFile video, 
			String hashed_id,
			String chatroomId, 
			int liveUserId, 
			int likeCount,
			int state, 
			int audience, 
			int isPraised,
			int screenType,
			ArrayList<UserInfo> AudienceList,
			String pic) {
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", video.getName());
		bundle.putString("PATH", video.getPath());
		bundle.putString("hashed_id", hashed_id);
		bundle.putString("chatroomId", chatroomId);
		bundle.putInt("liveUserId", liveUserId);
		bundle.putInt("liveId", liveId);
		
		bundle.putInt("likeCount", likeCount);
		bundle.putInt("state", state);
		bundle.putInt("audience", audience);
		bundle.putInt("isPraised", isPraised);
		bundle.putInt("screenType", screenType);
		bundle.putSerializable("audienceList", AudienceList);
		bundle.putString("pic", pic);
		intent.putExtras(bundle);
		if (state == 1) {
			intent.setClass(getActivity(), DemoPlayer.class);
		} else {
			intent.setClass(getActivity(), DemoPlayerTwo.class);
		}
		// Started through the host activity, so the result for request code 4 comes back to that
		// activity's onActivityResult rather than to this fragment.
		getActivity().startActivityForResult(intent, 4);
	}
	
}
