package com.yx.schoolcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.yx.schoolcut.R;
import com.yx.schoolcut.entity.Strange;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation rows. The unread count, content and time come from the Strange item; the name and
 * avatar come from a background user-info request made on each bind.
 */
public class StrangeAdapter extends BaseAdapter {
	List<Strange> list = new ArrayList<Strange>();
	private Context context;

	public StrangeAdapter(Context context, List<Strange> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			converView = LayoutInflater.from(context).inflate(
					R.layout.conversationlist_item, null);
			viewHolder.avatar = (CircleImageView) converView
					.findViewById(R.id.avatar);
			viewHolder.no_read = (TextView) converView
					.findViewById(R.id.no_read);
			viewHolder.no_read_area = (LinearLayout) converView
					.findViewById(R.id.no_read_area);
			viewHolder.username = (TextView) converView
					.findViewById(R.id.username);
			viewHolder.content = (TextView) converView
					.findViewById(R.id.content);
			viewHolder.time = (TextView) converView.findViewById(R.id.time);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		String uid = list.get(position).getId();
		int no_read = list.get(position).getNo_read();
		// The badge shows only for a positive count. Zero or a negative count hides the whole
		// area.
		if(no_read>0){
			viewHolder.no_read_area.setVisibility(View.VISIBLE);
			viewHolder.no_read.setText(String.valueOf(no_read));
		}else{
			viewHolder.no_read_area.setVisibility(View.GONE);
		}
		
		viewHolder.content.setText(list.get(position).getContent());
		viewHolder.time.setText(Utils.TransformationTime(list.get(
				position).getTime()));
		// The request runs in the background; the name and avatar are set when it answers.
		viewHolder.uid = uid;
		LoadUserData(uid,viewHolder);
		return converView;
	}
	
	/**
	 * User-info request with the stored token, sent in the background like the chat rows' avatar
	 * request. The username and avatar are set on the main thread only on an HTTP success with
	 * resCode 200, and while the view still shows this uid's row. An HTTP error, a network failure
	 * or a JSONException leaves both as a recycled row had them.
	 */
	private void LoadUserData(final String uid, final ViewHolder viewHolder){
		// 10 seconds to connect and 10 to read.
		HttpUtils http = new HttpUtils(10 * 1000);
		RequestParams params = new RequestParams();
		String token = Utils.getValue(context, "token", "");
		params.addHeader("token", token);
		http.send(HttpRequest.HttpMethod.GET, ScConstants.Global.INFO+uid, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// A recycled view may show another row by now.
					if(jsonObject.optInt("resCode")==200&&uid.equals(viewHolder.uid)){
						JSONObject json = jsonObject.getJSONObject("content");
						String nickName = json.optString("nickName");
						String headPic = json.optString("headPic");
						viewHolder.username.setText(nickName);
						if(Utils.isNotEmpty(headPic)){
							PicUtils.ShowHeadPic(headPic, viewHolder.avatar);
						}else{
							viewHolder.avatar.setImageResource(R.drawable.tx);
						}
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
}

	static class ViewHolder {
		String uid;// the row the view shows now
		CircleImageView avatar;
		TextView no_read;
		LinearLayout no_read_area;
		TextView username;
		TextView content;
		TextView time;
	}
}
