/*
 * Binds a list of Concerned entries to follower rows, each showing an avatar, a nickname and an
 * icon for the follow state. The adapter does not change the follow state itself. A tap on that
 * icon is posted as a message to the Handler given to the constructor. A tap on the rest of the
 * row opens UserHomeActivity for that entry's user. The adapter keeps a reference to the caller's
 * list, so the caller's changes appear once the list is refreshed.
 */
package com.yx.schoolcut.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yx.schoolcut.R;
import com.yx.schoolcut.UserHomeActivity;
import com.yx.schoolcut.entity.Concerned;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.Utils;

import java.util.ArrayList;

public class FansAdapter extends BaseAdapter {

	ArrayList<Concerned> fansList = new ArrayList<Concerned>();
	private Context activity;
	Handler handler;

	public FansAdapter(Context context, ArrayList<Concerned> fansList,
			Handler handler) {
		super();
		this.activity = context;
		this.fansList = fansList;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return fansList.size();
	}

	@Override
	public Object getItem(int position) {
		return fansList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the entry's hashCode, not its position, so it depends on how Concerned defines
		// hashCode.
		return fansList.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		// A new row is inflated only when no recycled view is given; otherwise the holder stored
		// in the view's tag is reused.
		if (converView == null) {
			converView = LayoutInflater.from(activity).inflate(
					R.layout.fans_list_item, null);
			viewHolder.head_portrait = (ImageView) converView
					.findViewById(R.id.head_portrait);
			viewHolder.username = (TextView) converView
					.findViewById(R.id.username);
			viewHolder.concern = (ImageView) converView
					.findViewById(R.id.concern);
			viewHolder.ll_view=(LinearLayout) converView.findViewById(R.id.ll_view);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		String avatar = fansList.get(position).getHeadPic();
		// An empty avatar gets the default drawable, so a recycled row never keeps the previous
		// user's picture.
		if (Utils.isNotEmpty(avatar)) {
			PicUtils.ShowHeadPic(avatar, viewHolder.head_portrait);
		} else {
			viewHolder.head_portrait.setImageResource(R.drawable.tx);
		}
		viewHolder.username.setText(fansList.get(position).getNickName());
		int state = fansList.get(position).getFollowState();
		// Only states 0 and 1 set an icon; any other value leaves the icon as the recycled view
		// had it.
		if (state == 0) {
			viewHolder.concern.setImageResource(R.drawable.concern_two);
		} else if (state == 1) {
			viewHolder.concern.setImageResource(R.drawable.cancel_attention);
		}
		// The listener is replaced on every bind and captures this row's position, so a tap always
		// refers to the row currently shown.
		viewHolder.concern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = new Message();
				message.what = 1;
				Bundle b = new Bundle();
				// The id and state are read when the tap happens, not at bind time, so the
				// receiver gets the list's current values for that position.
				b.putInt("targetId", fansList.get(position).getExternalId());
				b.putInt("state", fansList.get(position).getFollowState());
				b.putInt("item", position);
				message.setData(b);
				handler.sendMessage(message);
			}
		});
		viewHolder.ll_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The receiving activity reads "look" and "userId" from these extras.
				bundle.putString("look", "1");
                bundle.putInt("userId",fansList.get(position).getExternalId());
                intent.putExtras(bundle);
                intent.setClass(activity, UserHomeActivity.class);
                activity.startActivity(intent);
			}
		});
		return converView;
	}

	static class ViewHolder {
		ImageView head_portrait;
		TextView username;
		ImageView concern;
		LinearLayout ll_view;
	}
}
