/*
 * Supplies ListView rows inflated from cass_item for a list of maps. getView inflates a row and
 * looks up its avatar, title, user name and time views only when no recycled view is passed,
 * caching them in a ViewHolder on the view's tag. Recycled views get their holder back from the
 * tag. Count and items come straight from the list given to the constructor.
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

public class CassAdapter extends BaseAdapter {
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private Context context;

	public CassAdapter(Context context, ArrayList<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The id is the row map's hashCode, so equal maps share an id.
	 */
	public long getItemId(int position) {
		return data.get(position).hashCode();
	}

	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			converView = LayoutInflater.from(context).inflate(
					R.layout.cass_item, null);
			viewHolder.head_portrait = (ImageView) converView
					.findViewById(R.id.head_portrait);
			viewHolder.title = (TextView) converView.findViewById(R.id.title);
			viewHolder.username = (TextView) converView
					.findViewById(R.id.username);
			viewHolder.datetime = (TextView) converView
					.findViewById(R.id.datetime);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}

		return converView;
	}

	static class ViewHolder {
		ImageView head_portrait;
		TextView title;
		TextView username;
		TextView datetime;

	}

}
