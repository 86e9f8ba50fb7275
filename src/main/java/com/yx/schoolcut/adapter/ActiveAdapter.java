/*
 * Binds a list of Active items into ListView rows inflated from active_item, showing each item's
 * title and a background picture. getView inflates a row only when no recycled view is passed in.
 * It keeps the found child views in a ViewHolder stored as the view's tag, so later calls skip
 * findViewById. The list given to the constructor is held by reference, so the caller's later
 * changes show up when the list is redrawn.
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
import com.yx.schoolcut.entity.Active;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.Utils;

import java.util.ArrayList;

public class ActiveAdapter extends BaseAdapter {
	ArrayList<Active> ActiveList = new ArrayList<Active>();
	private Context activity;

	public ActiveAdapter(Context context, ArrayList<Active> ActiveList) {
		this.activity = context;
		this.ActiveList = ActiveList;
	}

	public int getCount() {
		return ActiveList.size();
	}

	public Object getItem(int position) {
		return ActiveList.get(position);
	}

	public long getItemId(int position) {
		return ActiveList.get(position).hashCode();
	}

	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			converView = LayoutInflater.from(activity).inflate(
					R.layout.active_item, null);
			viewHolder.title = (TextView) converView.findViewById(R.id.title);
			viewHolder.bg = (ImageView) converView.findViewById(R.id.bg);
			viewHolder.createTime = (TextView) converView
					.findViewById(R.id.createTime);
			// The time view is hidden once at inflation, yet its text is still set on every bind
			// below.
			viewHolder.createTime.setVisibility(View.GONE);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}

		String title = ActiveList.get(position).getTitle();

		viewHolder.title.setText(title);

		String pic = ActiveList.get(position).getPic();
		// When Utils.isNotEmpty rejects the URL, the bundled img drawable is set instead, so a
		// recycled row does not keep the previous item's picture.
		if (Utils.isNotEmpty(pic)) {
			PicUtils.ShowLoadVideoPic(pic, viewHolder.bg);
		} else {
			viewHolder.bg.setImageResource(R.drawable.img);
		}

		String create_time = Utils.TransformationTime(String
				.valueOf(ActiveList.get(position).getCreateTime()));
		viewHolder.createTime.setText(create_time);

		return converView;
	}

	static class ViewHolder {
		ImageView bg;
        TextView title;
		TextView createTime;
		String url;
	}

}
