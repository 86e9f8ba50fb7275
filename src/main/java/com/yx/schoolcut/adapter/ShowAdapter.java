/*
 * Shows display rows taken directly from maps. The "time", "username", "english_name", "msg" and
 * "be_viewed" values must be Strings. The "bg", "head_portrait" and "label" values must be Integer
 * drawable resource ids, which are applied as backgrounds. Nothing is loaded or computed here:
 * every value is copied from the map on each bind, and the caller's list is kept by reference.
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

public class ShowAdapter extends BaseAdapter {
	ArrayList<Map<String, Object>> date = new ArrayList<Map<String, Object>>();
	private Context context;

	public ShowAdapter(Context context , ArrayList<Map<String, Object>> date) {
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
		// Map.hashCode sums the entry hashes, so maps with equal contents share an id.
		return date.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if (converView == null) {
			// Inflating with a null parent ignores the layout_ attributes on the item's root
			// element.
			converView = LayoutInflater.from(context)
					.inflate(R.layout.show_list_item, null);
			viewHolder.time = (TextView) converView.findViewById(R.id.time);
			viewHolder.bg = (RelativeLayout) converView.findViewById(R.id.bg);
			viewHolder.head_portrait = (ImageView) converView
					.findViewById(R.id.head_portrait);
			viewHolder.username = (TextView) converView
					.findViewById(R.id.username);
			viewHolder.label = (ImageView) converView.findViewById(R.id.label);
			viewHolder.english_name = (TextView) converView.findViewById(R.id.english_name);
			viewHolder.msg = (TextView) converView.findViewById(R.id.msg);
			viewHolder.be_viewed = (TextView) converView.findViewById(R.id.be_viewed);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		// A value of the wrong type makes these casts throw ClassCastException while the row is
		// bound.
		viewHolder.time.setText((String) date.get(position).get("time"));
		// The Integer is unboxed to an int, so a missing "bg" key (null) throws
		// NullPointerException; the same holds for "head_portrait" and "label".
		viewHolder.bg.setBackgroundResource((Integer) date.get(position).get("bg"));
		viewHolder.head_portrait.setBackgroundResource((Integer) date.get(position)
				.get("head_portrait"));
		viewHolder.username
				.setText((String) date.get(position).get("username"));
		viewHolder.label.setBackgroundResource((Integer) date.get(position).get("label"));
		viewHolder.english_name.setText((String) date.get(position).get("english_name"));
		viewHolder.msg.setText((String) date.get(position).get("msg"));
		viewHolder.be_viewed.setText((String) date.get(position).get("be_viewed"));
		return converView;
	}

	static class ViewHolder {
		TextView time;
		RelativeLayout bg;
		ImageView head_portrait;
		TextView username;
		ImageView label;
		TextView english_name;
		TextView msg;
		TextView be_viewed;
	}

}
