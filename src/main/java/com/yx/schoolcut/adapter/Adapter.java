/*
 * Renders list_item rows from a list of maps, one map per row. Each map supplies drawable resource
 * ids under "bg", "head_portrait" and "label", and strings under "username", "english_name", "msg"
 * and "be_viewed". Recycled views reuse the holder kept in their tag. Every bind rewrites all
 * seven views, so nothing from an earlier row survives.
 */
package com.yx.schoolcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yx.schoolcut.R;

import java.util.ArrayList;
import java.util.Map;

public class Adapter extends BaseAdapter {
	ArrayList<Map<String, Object>> date = new ArrayList<Map<String, Object>>();
	private Context context;

	public Adapter(Context context, ArrayList<Map<String, Object>> date) {
		this.context = context;
		this.date = date;
	}

	public int getCount() {
		return date.size();
	}

	public Object getItem(int position) {
		return date.get(position);
	}

	/**
	 * The id is the row map's hashCode, so two rows with equal maps get the same id.
	 */
	public long getItemId(int position) {
		return date.get(position).hashCode();
	}

	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			converView = LayoutInflater.from(context).inflate(
					R.layout.list_item, null);
			viewHolder.bg = (RelativeLayout) converView.findViewById(R.id.bg);
			viewHolder.head_portrait = (ImageView) converView
					.findViewById(R.id.head_portrait);
			viewHolder.username = (TextView) converView
					.findViewById(R.id.username);
			viewHolder.label = (ImageView) converView.findViewById(R.id.label);
			viewHolder.english_name = (TextView) converView
					.findViewById(R.id.english_name);
			viewHolder.msg = (TextView) converView.findViewById(R.id.msg);
			viewHolder.be_viewed = (TextView) converView
					.findViewById(R.id.be_viewed);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}

		// The resource ids are cast to Integer and unboxed: a missing key gives null and the
		// unboxing throws NullPointerException, while a value of another type throws
		// ClassCastException.
		viewHolder.bg
				.setBackgroundResource((Integer) date.get(position).get("bg"));
		viewHolder.head_portrait.setBackgroundResource((Integer) date.get(
				position).get("head_portrait"));
		viewHolder.username.setText((String) date.get(position).get("username"));
		viewHolder.label
				.setBackgroundResource((Integer) date.get(position).get("label"));
		viewHolder.english_name.setText((String) date.get(position).get(
				"english_name"));
		viewHolder.msg.setText((String) date.get(position).get("msg"));
		viewHolder.be_viewed.setText((String) date.get(position).get(
				"be_viewed"));

		return converView;
	}

	static class ViewHolder {
		RelativeLayout bg;
		ImageView head_portrait;
		TextView username;
		ImageView label;
		TextView english_name;
		TextView msg;
		TextView be_viewed;
	}

}
