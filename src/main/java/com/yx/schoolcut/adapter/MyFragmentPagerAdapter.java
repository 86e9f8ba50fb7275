/*
 * Feeds a FragmentPagerAdapter from the caller's fragment list: position indexes the list directly
 * and the page count is the list's size.
 */
package com.yx.schoolcut.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a ViewPager, one fragment each, in list order.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> list;

	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside 0 to size-1 throws IndexOutOfBoundsException.
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
