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
 * Rows for Strange conversations. Content, time and unread count come from the list; name and
 * avatar are fetched per row, in the background, from the user info endpoint.
 */
public class ConversationListAdapter extends BaseAdapter {

	List<Strange> friend_list = new ArrayList<Strange>();
	private Context context;

	public ConversationListAdapter(Context context, List<Strange> friend_list) {

		this.context = context;

		this.friend_list = friend_list;
	}

	public int getCount() {
		// A null list counts as zero rows. The other methods still index it directly.
		return friend_list == null ? 0 : friend_list.size();
	}

	public Object getItem(int position) {
		return friend_list.get(position);
	}

	/**
	 * Ids are positions, so they change when rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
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

		String uid = friend_list.get(position).getId();

		viewHolder.content.setText(friend_list.get(position).getContent());

		String time = Utils.TransformationTime(friend_list.get(position)
				.getTime());

		viewHolder.time.setText(time);

		int no_read_num = friend_list.get(position).getNo_read();

		// The badge shows only for a positive count. Zero or below hides the whole area, clearing
		// any badge from a recycled row.
		if (no_read_num > 0) {
			viewHolder.no_read_area.setVisibility(View.VISIBLE);
			viewHolder.no_read.setText(String.valueOf(no_read_num));
		} else {
			viewHolder.no_read_area.setVisibility(View.GONE);
		}

		// The user request runs in the background every time the row is bound, including on
		// scroll; the name and avatar are set when it answers.
		viewHolder.uid = uid;
		LoadUserData(uid, viewHolder);

		return converView;
	}

	/**
	 * Sends the GET in the background, as the chat rows' avatar request does, and sets the name and
	 * avatar on the main thread when it answers, if the view still shows this uid's row. The stored
	 * token is sent in a "token" header, or "" when none is saved.
	 */
	private void LoadUserData(final String uid, final ViewHolder viewHolder) {

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		String token = Utils.getValue(context, "token", "");
		params.addHeader("token", token);

		http.send(HttpRequest.HttpMethod.GET, ScConstants.Global.INFO + uid,
				params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A non-2xx response (onFailure), a resCode other than 200, bad JSON or a network
				// failure all leave the name and avatar unchanged.

				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					int resCode = jsonObject.optInt("resCode");

					// A recycled view may show another row by now.
					if (resCode == 200 && uid.equals(viewHolder.uid)) {
						// Throws JSONException when "content" is absent, which is caught below.
						JSONObject json = jsonObject.getJSONObject("content");

						String nickName = json.optString("nickName");
						// optString gives "" for a missing key, so a missing headPic falls to the
						// default avatar.
						String headPic = json.optString("headPic");

						viewHolder.username.setText(nickName);

						if (Utils.isNotEmpty(headPic)) {

							PicUtils.ShowHeadPic(headPic, viewHolder.avatar);
						} else {
							viewHolder.avatar
									.setImageResource(R.drawable.tx);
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
