package com.yx.schoolcut.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.yx.schoolcut.R;
import com.yx.schoolcut.entity.ChatRoom;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat rows with the sender's avatar. Each ChatRoom caches its avatar: null or empty means not
 * fetched yet, "no" means fetched with no picture, and anything else is a picture URL.
 */
public class LiveChatAdapter extends BaseAdapter {
	List<ChatRoom> chatList = new ArrayList<ChatRoom>();
	private Context context;

	public LiveChatAdapter(Context context,List<ChatRoom> chatList) {
		super();
		this.context = context;
		this.chatList = chatList;
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ChatRoom.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return chatList.get(position).hashCode();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			converView = LayoutInflater.from(context).inflate(R.layout.livechat,
					null);
			viewHolder.avatar = (CircleImageView) converView
					.findViewById(R.id.avatar);
			viewHolder.msg = (TextView) converView.findViewById(R.id.msg);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		   String content=chatList.get(position).getConcent();
		   viewHolder.msg.setText(content);
		   viewHolder.chatRoom = chatList.get(position);
		   String userid=String.valueOf(chatList.get(position).getId());
		Log.v("TEST", "headicon = "+chatList.get(position).getAvatar());
		if(chatList.get(position).getAvatar()!=null&&!chatList.get(position).getAvatar().isEmpty()){
			// "no" marks a user already known to have no avatar
			if(chatList.get(position).getAvatar().equals("no")){
				viewHolder.avatar.setImageResource(R.drawable.tx);
			}else{
				String headPic = chatList.get(position).getAvatar();
				PicUtils.ShowHeadPic(headPic, viewHolder.avatar);
			}
		}else{
		// The avatar is not known yet, so it is fetched asynchronously. Until the reply arrives,
		// the row shows the default picture, not the one a recycled view had.
		viewHolder.avatar.setImageResource(R.drawable.tx);
		LoadAvatar(userid, viewHolder,chatList.get(position));
		}
		return converView;
	}
	
	/**
	 * Looks up the user's info by id, sending the stored token. On resCode 200 it caches headPic
	 * on the ChatRoom, or "no" when there is none, and shows that picture (or the default one)
	 * while the view still holds this row. Later binds then skip the request. Any other resCode,
	 * a JSON error or a failed request caches nothing, so the next bind asks again.
	 */
	private void LoadAvatar(String userid, final ViewHolder viewHolder, final ChatRoom chatRoom){
		HttpUtils http = new HttpUtils();
		final RequestParams params = new RequestParams();
		String token = Utils.getValue(context, "token", "");
		params.addHeader("token", token);
		Log.v("TEST","聊天请求参数url:"+ScConstants.Global.INFO+userid);
		http.send(HttpRequest.HttpMethod.GET, ScConstants.Global.INFO+userid, params,
				new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.v("TEST","返回成功列表请求成功数据:" + responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if(jsonObject.optInt("resCode")==200){
						JSONObject json = jsonObject.getJSONObject("content");
						String nickName = json.optString("nickName");
						String headPic = json.optString("headPic");
						// A recycled view may show another row by now.
						boolean shown = viewHolder.chatRoom == chatRoom;
						if(Utils.isNotEmpty(headPic)){
							if(shown){
								PicUtils.ShowHeadPic(headPic, viewHolder.avatar);
							}
							chatRoom.setAvatar(headPic);
						}else{
							if(shown){
								viewHolder.avatar.setImageResource(R.drawable.tx);
							}
							chatRoom.setAvatar("no");
						}
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("返回列表请求失败数据:" + msg);
			}
		});
}
 static class ViewHolder {
		CircleImageView avatar;
		TextView msg;
		ChatRoom chatRoom;// the row the view shows now
	}

}
