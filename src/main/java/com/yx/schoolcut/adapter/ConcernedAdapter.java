/*
 * Lists users with their avatar, nickname and a follow or unfollow button, in rows inflated from
 * fans_list_item. Tapping the button changes nothing itself: it posts a Message to the owner's
 * Handler with the user's external id, current follow state and row index. Tapping the row body
 * starts UserHomeActivity for that user. Views are cached in a ViewHolder on the recycled view's
 * tag.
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

public class ConcernedAdapter extends BaseAdapter {
	ArrayList<Concerned> concerList = new ArrayList<Concerned>();
	private Context activity;
	Handler handler;

	public ConcernedAdapter(Context context, ArrayList<Concerned> concerList,
			Handler handler) {
		this.activity = context;
		this.concerList = concerList;
		this.handler = handler;
	}

	public int getCount() {
		return concerList.size();
	}

	public Object getItem(int position) {
		return concerList.get(position);
	}

	public long getItemId(int position) {
		return concerList.get(position).hashCode();
	}

	public View getView(final int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			converView = LayoutInflater.from(activity).inflate(
					R.layout.fans_list_item, null);
			viewHolder.head_portrait = (ImageView) converView
					.findViewById(R.id.head_portrait);
			viewHolder.username = (TextView) converView
					.findViewById(R.id.username);

			viewHolder.concern = (ImageView) converView
					.findViewById(R.id.concern);

			viewHolder.ll_view = (LinearLayout) converView
					.findViewById(R.id.ll_view);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}

		String avatar = concerList.get(position).getHeadPic();

		// Without an avatar URL the bundled tx drawable is set, so a recycled row drops the
		// previous user's picture.
		if (Utils.isNotEmpty(avatar)) {

			PicUtils.ShowHeadPic(avatar, viewHolder.head_portrait);
		} else {
			viewHolder.head_portrait.setImageResource(R.drawable.tx);
		}

		viewHolder.username.setText(concerList.get(position).getNickName());

		/**
		 * 是否关注：0是没关注，1：已关注
		 */
		int followState = concerList.get(position).getFollowState();
		// Follow state 0 shows the follow icon and 1 the cancel icon. The state sent on tap is the
		// item's state at that moment, so the message tells whether the row was followed when
		// tapped.
		if (followState == 0) {
			viewHolder.concern.setImageResource(R.drawable.concern_two);
		} else if (followState == 1) {
			viewHolder.concern.setImageResource(R.drawable.cancel_attention);
		}

		// The listener captures this call's final position and is set on every bind, so a recycled
		// view reports the row it now shows; "item" carries that index.
		viewHolder.concern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = new Message();
				message.what = 1;
				Bundle b = new Bundle();
				b.putInt("targetId", concerList.get(position).getExternalId());
				b.putInt("state", concerList.get(position).getFollowState());
				b.putInt("item", position);
				message.setData(b);
				handler.sendMessage(message);
			}
		});

		viewHolder.ll_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The profile screen gets "look" set to "1" and "userId" as the int external id,
				// and is started from the adapter's context.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("look", "1");
				bundle.putInt("userId", concerList.get(position)
						.getExternalId());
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
