/*
 * Shows a feed of videos in a pull-to-refresh list that starts from a cached copy in shared
 * preferences, then is refreshed or extended from the server through VideoList, which fills the
 * one shared list the adapter displays. Tapping a row joins the chat room for live items, then
 * asks the server for access through UserAccess, and startPlayer packs the reply into an intent
 * for one of two player activities. A Handler takes messages from the adapter and from the
 * fragment itself, and an EventBus Share event named refresh reloads the first page. The type and
 * page fields carry the request mode from the refresh listener into the network callbacks, so they
 * must be set before VideoList runs.
 */
package com.yx.schoolcut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.schoolcut.adapter.MyAdapter;
import com.yx.schoolcut.base.MyFragment;
import com.yx.schoolcut.entity.Share;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.player.VideoFile;
import com.yx.schoolcut.refresh.PullToRefreshLayout;
import com.yx.schoolcut.refresh.PullableListView;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import de.greenrobot.event.EventBus;

import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareFragment extends MyFragment {
	MyAdapter adapter;
	/**
	 * One HttpUtils client is reused for both the access request and the live-status request.
	 */
	HttpUtils http =new HttpUtils();
	
	@ViewInject(R.id.refresh_view)
	PullToRefreshLayout layout;
	@ViewInject(R.id.content_view)
	PullableListView listView;
	List<VideoObject> list = new ArrayList<VideoObject>();
	/**
	 * Filled from each access reply, handed to startPlayer, then cleared, so it holds viewers only
	 * between those two steps.
	 */
	ArrayList<UserInfo> AudienceList=new ArrayList<UserInfo>();

    public static ImageLoader imageLoader ;
	public static DisplayImageOptions options;
	Dialog dialog;
    Bundle bundle;
	/**
	 * Runs on the thread that created the fragment; the adapter is given this handler, so messages
	 * come both from it and from the fragment's own timer.
	 */
	public  Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			// A what-0 message posts a fresh Message ten seconds later, and since a new Message's
			// what is 0 this repeats until onDestroyView removes it; arg1 plays no part in the
			// switch.
			case 0:
				Message mes=new Message();
				mes.arg1=0;
				handler.sendMessageDelayed(mes, 10000);
				break;

			case 1://点击进入个人主页的头像
				int userId =0;
                // With a real token the tapped id is compared with the stored externalId, and both
                // must parse as integers or parseInt throws. Example: userId "12" and externalId "
                // 12 ", once trimmed, match and switch the host to its personal tab instead of
                // opening a profile screen.
                if (Utils.isNotEmpty(TabActivity.real_token)){
                	bundle=msg.getData();
                	userId=Integer.parseInt(bundle.getString("userId"));
					int ownId=Integer.parseInt(Utils.getValue(getActivity(), "externalId", "").trim());

					if (userId==ownId){//点到自己，跳转到tabactivity的个人页
						// The cast assumes the fragment is hosted by TabActivity.
						TabActivity tabActivity=(TabActivity) getActivity();
						tabActivity.change_personal();
					}else{
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("look", "1");
						bundle.putInt("userId", userId);
						intent.putExtras(bundle);
						intent.setClass(getActivity(),  UserHomeActivity.class);
						startActivity(intent);
					}

                }else{
                	// Without a real token there is no own-profile check, so every tapped user
                	// opens UserHomeActivity.
                	bundle=msg.getData();
                	userId=Integer.parseInt(bundle.getString("userId"));
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("look", "1");
					bundle.putInt("userId", userId);
					intent.putExtras(bundle);
					intent.setClass(getActivity(),  UserHomeActivity.class);
					startActivity(intent);
                }
				break;	
			case 2://点击赞主播头像,点赞按钮
				bundle=msg.getData();
				int liveUserId =bundle.getInt("liveUserId");//主播id
                String liveId=bundle.getString("liveId");//直播id
                int likeCount =bundle.getInt("likeCount");//点赞次数
                int position =bundle.getInt("position");//位置
				break;
			default:
				break;
			}

		};
	};
	int type=2;//0是刷新，１是加载更多,2代表进入app获取数据
	int page=1;//页数
	/**
	 * In the shown code first is only incremented, once per refresh, load-more or refresh event.
	 */
	int first=1;
	String token="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.activity_square, null);
		ViewUtils.inject(this, v);
		return v;
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
		// The saved token wins, and an empty or missing one falls back to default_token; this
		// field is the token header for the list and live-status requests.
		token=Utils.getValue(getActivity(), "token", "");
        if (token==null|| token.equals("")){
       	 token=Utils.getValue(getActivity(), "default_token", "");
       }
		new PullToRefreshLayout(this.getActivity());
		layout.setOnRefreshListener(listener); 

		//主界面广场默认数据
		String liststr=getActivity().getSharedPreferences("square_key", Activity.MODE_PRIVATE).getString("square_data", "");
		try {
			// The cached feed is decoded before the adapter is built; if decoding throws, list
			// stays the empty ArrayList it was created with.
			list =Utils.String2SceneList(liststr);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		
	    // VideoList later changes this same list object in place with clear and addAll and then
	    // notifies the adapter, rather than assigning a new list.
	    adapter =new MyAdapter(getActivity(),list,handler);
		listView.setAdapter(adapter);
        // Queues the first what-0 tick five seconds out, which starts the repeating ten-second
        // cycle in the handler.
        Message message=new Message();
        message.arg1=0;
        handler.sendMessageDelayed(message, 5000);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// Row data is read by position straight from list, so the position must index the
				// list the adapter shows.
				String chatroomId=list.get(position).getGroupId();
				System.out.println("聊天室id:"+chatroomId);
				String url=list.get(position).getUrl().toString();
				String video_title=list.get(position).getTitle().toString();
				String hashed_id=list.get(position).getHashed_id();//视频Hash_id
				final int liveId=list.get(position).getId();//直播id
				final int state=list.get(position).getState();//视频状态 1直播2录播3回看
				int audience=list.get(position).getAudience();//观众数量
				int screenType=list.get(position).getScreenType();//视频类型
				
				System.out.println("视频连接："+url);
				VideoFile vf=new VideoFile("", url, "", 0);
				// The anchor id is stored as a string and must be numeric, or parseInt throws
				// before the chat room join or the access request.
				int liveUserId=Integer.parseInt(list.get(position).getUserId());//主播id
				int likeCount=list.get(position).getPraise();//点赞次数
				String pic=list.get(position).getPic();  //主播头像
				System.out.println("视频类型:"+state);
				// Only live items join the chat room; the join is not waited for, and UserAccess
				// runs for every state right after.
				if (state==1){//直播视频
					//用户加入聊天室
					RongIMClient.getInstance().joinChatRoom(chatroomId, -1, new RongIMClient.OperationCallback() {

						@Override
						public void onSuccess() {
							System.out.println("观看者加入聊天室成功");
						}

						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {
						}
					});
				}				
				UserAccess(liveId,vf,hashed_id, chatroomId, liveUserId, 
							likeCount,state,audience,screenType,pic,video_title);
			}
		});
	}
	
    //广场刷新网络数据
    public void onEventMainThread(Share event){
    	// EventBus calls this on the main thread because of its onEventMainThread name; a refresh
    	// event resets to the first page just as a pull does, finishing on the layout field.
    	if(event.getShare().equals("refresh")){
    		type=0;
    		page=1;
    		first=++first;
    		VideoList(layout);
    	}
    }
	
	private void VideoList(final PullToRefreshLayout pullToRefreshLayout) {
		// Sends type, page and role 1 together as one JSON string in the postparam body field.
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("type", type);
		hashMap.put("page", page);
		hashMap.put("role", 1);
		// On load-more the id of the last row is added; an empty list or a last id of zero or
		// below leaves it out. Example: rows ending with id 87 on the third page send videoId 87
		// with page 3.
		if(type==1&&!list.isEmpty()&&list.get(list.size()-1).getId()>0){
			hashMap.put("videoId", list.get(list.size()-1).getId());
		}
		Gson gson = new Gson();
		String str = gson.toJson(hashMap);
		params.addHeader("token", token);
		params.addBodyParameter("postparam", str);
		System.out.println("视频列表参数:"+str);
		

		// The callbacks read type when the reply arrives, so a refresh or load-more started before
		// then changes whether the reply replaces or appends.
		net.GetVideoList(params, new NetInterface() {
			
			@Override
			public void onSuccess(Object obj) {
				// A refresh clears the list first so the new first page replaces the old rows; a
				// load-more only appends. A reply without contentList is an empty page.
				if(type==0){
					list.clear();
				}
				if(obj!=null){
					list.addAll((List<VideoObject>)obj);
				}
				InitData(pullToRefreshLayout);
				
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.v("tag", "请求视频列表数据失败");
				 Toast.makeText(getActivity(), "请检查您的网络", Toast.LENGTH_LONG).show();
				 // Failure passes 1 to the finish calls, while InitData passes 0 on success. A
				 // load-more that fails takes its page back.
				 if(type==0){
						//表示刷新
					 pullToRefreshLayout.refreshFinish(1);					}else if (type==1) {
							//加载更多
							page--;
							pullToRefreshLayout.loadmoreFinish(1);
				
			}}

			@Override
			public void ontokenInValid() {
				// An invalid token sends the user to MainActivity.
				Intent it = new Intent(context,MainActivity.class);
				startActivity(it);
			}
		});
	}
		
		/**
		 * Type 2, the value before any refresh or load-more, matches neither branch, so nothing is
		 * notified and no finish call is made.
		 */
		private void InitData(PullToRefreshLayout pullToRefreshLayout) {
			
			if(type==0){
				//表示刷新
				 adapter.notifyDataSetChanged();
				pullToRefreshLayout.refreshFinish(0);
			}else if (type==1) {
				//加载更多
				 adapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish(0);
			}
		}
		/**
		 * Reads the token afresh with the same default_token fallback instead of using the field.
		 * Most arguments only pass through to startPlayer, and the row's audience count is
		 * replaced by the reply's totalUser.
		 */
		private void UserAccess(final int liveId, final VideoFile video, final String hashed_id, final String chatroomId,
				final int liveUserId, final int likeCount, final int state, final int audience, 
				final int screenType, final String pic, final String video_title) {
		
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// The hashed id, not the numeric live id, is sent under the key liveId together with the
		// state.
		hashMap.put("liveId", hashed_id);
		hashMap.put("state", state);
		Gson gson = new Gson();
		String str = gson.toJson(hashMap);
		String token=Utils.getValue(getActivity(), "token", "");
        if (token==null|| token.equals("")){
       	 token=Utils.getValue(getActivity(), "default_token", "");
       }

		params.addHeader("token", token);
		params.addBodyParameter("postparam", str);
		System.out.println("用户进入直播观看参数:"+str);
		
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.USERACCESS, params,new RequestCallBack<String>() {
			@Override
			public void onFailure(com.lidroid.xutils.exception.HttpException arg0,
					String msg) {
				System.out.println("用户进入直播观看直播失败");
				Toast.makeText(getActivity(), "用户进入直播观看失败:"+msg, Toast.LENGTH_LONG).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("用户进入直播观看返回的数据:"+responseInfo.result);
				JSONObject jo;
				try {
					JSONObject jsonObject=new JSONObject(responseInfo.result);
					// Any resCode other than 200, or a reply without content, ends here and no player
					// starts.
					if (jsonObject.optInt("resCode")==200){
						jo=jsonObject.getJSONObject("content");
						int isPraised=jo.optInt("isPraised");//是否点过赞
						int totalUser=jo.optInt("totalUser");//直播间观众数量
						JSONArray ja=jo.optJSONArray("userList");//用户头像信息
						for(int i=0;ja!=null&&i<ja.length();i++){//没有userList时列表为空
							 JSONObject jsonObj=(JSONObject)  ja.opt(i);
							 UserInfo user=new UserInfo(jsonObj.optInt("userId"), jsonObj.optString("nickName"), jsonObj.optString("headPic"));
							AudienceList.add(user);
						}
						startPlayer(liveId,video,hashed_id, chatroomId, liveUserId, likeCount,
								state,totalUser,isPraised,screenType,AudienceList,pic,video_title);
						// Cleared after the player intent is built so viewers from this tap do not
						// carry into the next one.
						AudienceList.clear();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				
			}
		});
	}
			/**
			 * Packs the row and access data into one Bundle; PATH comes from the VideoFile built
			 * with the row's url.
			 */
			private void startPlayer(int  liveId, VideoFile video, String hashed_id,String chatroomId, 
					int liveUserId, int likeCount, int state, int audience, int isPraised, int screenType, 
			        ArrayList<UserInfo> AudienceList, String pic, String video_title) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("TITLE", video_title);
				bundle.putString("PATH", video.getPath());
				bundle.putString("hashed_id", hashed_id);//视频Hash_id
				bundle.putString("chatroomId", chatroomId);//聊天室id
				bundle.putInt("liveUserId", liveUserId);//主播id
				bundle.putInt("liveId", liveId);//直播id
				bundle.putInt("likeCount", likeCount);//点赞数量
				bundle.putInt("state", state);//直播状态 1直播2录播3回看
				bundle.putInt("audience", audience);//直播间观众
				bundle.putInt("isPraised", isPraised);//是否点过赞
				bundle.putInt("screenType", screenType);
				bundle.putSerializable("audienceList", AudienceList);//直播用户头像
				bundle.putString("pic", pic);//主播头像       
				intent.putExtras(bundle);
			
	        // State 1 (live) opens DemoPlayer; every other state (2 recorded, 3 replay) opens
	        // DemoPlayerTwo.
	        if(state==1){
				intent.setClass(getActivity(), DemoPlayer.class);
			}else{
				intent.setClass(getActivity(), DemoPlayerTwo.class);
			}
	        // Started through the host activity with request code 4, so any result goes to the
	        // activity's onActivityResult, not to this fragment.
	        getActivity().startActivityForResult(intent, 4);
	}
			   /**
		 * 刷新广场视频状态
		 */
		private void RefreshLiveStatus(){
     	   
    	   RequestParams params = new RequestParams();
    		// Uses the first visible row and the two after it; at least three rows must exist from
    		// that position, or list.get throws before any request is sent.
    		int position=listView.getFirstVisiblePosition();

			String	hash_ids_one=list.get(position).getHashed_id();
			String  hash_ids_two=	list.get(listView.getFirstVisiblePosition()+1).getHashed_id();
			String  hash_ids_three=	list.get(listView.getFirstVisiblePosition()+2).getHashed_id();

    		HashMap<String, Object> hashMap = new HashMap<String, Object>();
    		// Example: with row 5 first visible, the hashed ids of rows 5, 6 and 7 are joined as
    		// "a,b,c".
    		String hash_ids=hash_ids_one+","+hash_ids_two+","+hash_ids_three;
    		hashMap.put("hash_ids", hash_ids);//直播hashed
    		hashMap.put("role", 1);
    		Gson gson = new Gson();
    		String str = gson.toJson(hashMap);
    		params.addHeader("token", token);
    		params.addBodyParameter("postparam", str);
    		
    		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.REFRESHLIVESTATUS, params,new RequestCallBack<String>() {

    			// A failed status request is ignored, and the rows keep their old counts.
    			@Override
    			public void onFailure(HttpException arg0, String arg1) {

    				
    			}
    			@Override
    			public void onSuccess(ResponseInfo<String> responseInfo) {
    				   try {
    				       	JSONObject jsonObject=new JSONObject(responseInfo.result);
    					    System.out.println("刷新直播视频状态返回的结果:"+jsonObject.toString());
    					    if (jsonObject.optInt("resCode")==200){
    					       JSONArray ja=jsonObject.optJSONArray("content");
    					     
    					       int pos=0;
    					       // Reply entry i updates row position+i, and any entries past the
    					       // third all land on position+2. A missing content array throws
    					       // inside the try, leaving every row unchanged.
    					       for(int i=0;i<ja.length();i++){
    							 JSONObject jsonObj=(JSONObject)  ja.opt(i);
					        	  if(i==0){
					        		  pos=position;
					        	  }else if(i==1){
					        		  pos=position+1;
					        	  }else if(i==2){
					        		  pos=position+2;
					        	  }
    					    	   list.get(pos).setAudience(jsonObj.optInt("audience"));
    					    	   list.get(pos).setPraise(jsonObj.optInt("praise"));
    					    	   
    					       }
    					   
    							 adapter.notifyDataSetChanged();
     					    }				
					    	
    				 } catch (Exception e) {						 
    					e.printStackTrace();
    				}
    			}

    		});
    	   
       }

	
	 /**
	  * Each gesture sets type and page before calling VideoList so its callbacks know whether to
	  * replace or append.
	  */
	 PullToRefreshLayout.OnRefreshListener listener=new PullToRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				type=0;
				page=1;
				first=++first;
				VideoList(pullToRefreshLayout);
				
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				type=1;
				// page rises by one on each load-more (and falls back when it fails) and returns to 1
				// on refresh.
				page=++page;
				first=++first;
				VideoList(pullToRefreshLayout);
			
			}
	    };
	    

	@Override
	public void onDestroy() {
		super.onDestroy();
	    // Pairs with the register call in onActivityCreated so Share events stop reaching a
	    // destroyed fragment.
	    EventBus.getDefault().unregister(this);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing what-0 messages ends the self-reposting ten-second timer when the view goes
		// away.
		handler.removeMessages(0);
	}
	
}
