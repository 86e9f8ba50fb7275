/*
 * Shows message rows from maps that hold a "username" and a "content" string. The icon is chosen
 * by position, not by data: rows 0 and 1 each get their own fixed drawable, and every later row
 * gets the default one. The caller's list is kept by reference.
 */
package com.yx.schoolcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yx.schoolcut.R;

import java.util.ArrayList;
import java.util.Map;

public class MsgAdapter extends BaseAdapter {
	ArrayList<Map<String, Object>> date = new ArrayList<Map<String, Object>>();
	private Context context;

	public MsgAdapter(Context context, ArrayList<Map<String, Object>> date) {
		super();
		this.context = context;
		this.date = date;
	}

	@Override
	public int getCount() {
		return date.size();
	}

	@Override
	public Object getItem(int position) {
		return date.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Map.hashCode is defined as the sum of its entries' hashes, so two maps with equal
		// contents get the same id.
		return date.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			converView = LayoutInflater.from(context).inflate(
					R.layout.msg_list_item, null);
			viewHolder.head_portrait = (ImageView) converView
					.findViewById(R.id.head_portrait);
			viewHolder.username = (TextView) converView
					.findViewById(R.id.username);
			viewHolder.content = (TextView) converView
					.findViewById(R.id.content);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		// The icon is set as a background, so it depends only on the row index. Reordering the
		// list moves the content but not the icons.
		if (position == 0) {
			viewHolder.head_portrait
					.setBackgroundResource(R.drawable.notification_box);
		} else if (position == 1) {
			viewHolder.head_portrait.setBackgroundResource(R.drawable.strange_news);
		} else {
			viewHolder.head_portrait.setBackgroundResource(R.drawable.tx);
		}
		// The casts throw ClassCastException if a value is stored as anything other than a String.
		viewHolder.username.setText((String) date.get(position).get("username"));
		viewHolder.content.setText((String) date.get(position).get("content"));
		return converView;
	}

	static class ViewHolder {
		ImageView head_portrait;
		TextView username;
		TextView content;
	}
	static class FirstItemViewHolder {
		ImageView head_portrait;
		TextView username;
		TextView content;
	}
}
