/*
 * Binds the caller's SystemMsg list to system_msg_item rows. getView fills a new or recycled row,
 * reached through a ViewHolder in the view's tag, with the message content and its time as
 * formatted by Utils.TransformationTime. getItem returns the SystemMsg itself, and the id is its
 * position.
 */
package com.yx.schoolcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yx.schoolcut.R;
import com.yx.schoolcut.entity.SystemMsg;
import com.yx.schoolcut.utils.Utils;

import java.util.List;

/**
 * System message rows: the message text and the time it was sent. The list is the caller's, so
 * clearing it and calling notifyDataSetChanged empties the view.
 */
public class SystemMsgAdapter extends BaseAdapter {
	private List<SystemMsg> list;
	private Context context;

	public SystemMsgAdapter(Context context, List<SystemMsg> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a new row is inflated and searched for its two TextViews; recycled rows carry them
		// in the holder.
		if (converView == null) {
			converView = LayoutInflater.from(context).inflate(R.layout.system_msg_item, null);
			viewHolder = new ViewHolder();
			viewHolder.content = (TextView) converView.findViewById(R.id.content);
			viewHolder.time = (TextView) converView.findViewById(R.id.time);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		// Both text views are set on every call, so a recycled row never keeps an earlier
		// message's text.
		viewHolder.content.setText(list.get(position).getContent());
		// time is the push's send time in milliseconds, like the other times the server sends
		viewHolder.time.setText(Utils.TransformationTime(list.get(position).getTime()));
		return converView;
	}

	static class ViewHolder {
		TextView content;
		TextView time;
	}
}
