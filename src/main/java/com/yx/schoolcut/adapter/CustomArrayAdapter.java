/*
 * Binds each UserInfo to a hor_list_item row showing its avatar. getView reuses a recycled row and
 * the ViewHolder in that view's tag, then loads headPic through PicUtils or falls back to the tx
 * drawable.
 */
package com.yx.schoolcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.yx.schoolcut.R;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.util.ArrayList;

/**
 * The viewers of a live room, one round avatar each, for the horizontal list. The adapter keeps
 * the caller's list, so viewers added to or removed from it show after notifyDataSetChanged.
 */
public class CustomArrayAdapter extends ArrayAdapter<UserInfo> {
	private LayoutInflater inflater;

	public CustomArrayAdapter(Context context, ArrayList<UserInfo> users) {
		super(context, R.layout.hor_list_item, users);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated and its avatar looked up only when none is recycled; the holder goes
		// in the tag so reuse skips findViewById.
		if (converView == null) {
			converView = inflater.inflate(R.layout.hor_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.user_avatar = (CircleImageView) converView.findViewById(R.id.user_avatar);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		String headPic = getItem(position).getHeadPic();
		// Setting the default image explicitly also replaces the avatar a recycled row showed for
		// an earlier viewer.
		if (Utils.isNotEmpty(headPic)) {
			PicUtils.ShowHeadPic(headPic, viewHolder.user_avatar);
		} else {
			viewHolder.user_avatar.setImageResource(R.drawable.tx);
		}
		return converView;
	}

	static class ViewHolder {
		CircleImageView user_avatar;
	}
}
