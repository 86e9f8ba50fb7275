/*
 * Adapts the caller's list of strings to school_item rows, one name per row, and recycles rows
 * through a ViewHolder kept in each view's tag.
 */
package com.yx.schoolcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yx.schoolcut.R;

import java.util.List;

/**
 * School names, one row each. getItem returns the name, so the caller can read the tapped school
 * from the list view.
 */
public class SchoolAdapter extends BaseAdapter {
	private List<String> list;
	private Context context;

	public SchoolAdapter(Context context, List<String> list) {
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
		// The id is just the position, so it follows the row slot, not the school, if the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflating and finding school_name happen only for a new row; a recycled row brings its
		// holder in the tag.
		if (converView == null) {
			converView = LayoutInflater.from(context).inflate(R.layout.school_item, null);
			viewHolder = new ViewHolder();
			viewHolder.school_name = (TextView) converView.findViewById(R.id.school_name);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		viewHolder.school_name.setText(list.get(position));
		return converView;
	}

	static class ViewHolder {
		TextView school_name;
	}
}
