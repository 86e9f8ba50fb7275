package com.yx.schoolcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.yx.schoolcut.R;
import com.yx.schoolcut.entity.Strange;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows for Strange conversations. Content, time and unread count come from the list; name and
 * avatar are fetched per row from the user info endpoint.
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

		// The user request runs every time the row is bound, including on scroll.
		LoadUserData(uid, viewHolder);

		return converView;
	}

	/**
	 * execute() runs the GET on the calling thread and returns when the response arrives. The
	 * stored token is sent in a "token" header, or "" when none is saved.
	 */
	private void LoadUserData(String uid, ViewHolder viewHolder) {

		OkHttpClient client = new OkHttpClient();
		String token = Utils.getValue(context, "token", "");

		Request request = new Request.Builder()
				.url(ScConstants.Global.INFO + uid).header("token", token)
				.get().build();

		try {
			Response response = client.newCall(request).execute();
			// A non-2xx response, a resCode other than 200, bad JSON or an IOException all leave
			// the name and avatar unchanged.
			if (response.isSuccessful()) {

				try {
					JSONObject jsonObject = new JSONObject(response.body()
							.string());
					int resCode = jsonObject.optInt("resCode");

					if (resCode == 200) {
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

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	static class ViewHolder {

		CircleImageView avatar;
		TextView no_read;
		LinearLayout no_read_area;
		TextView username;
		TextView content;
		TextView time;
	}
}
