/*
 * Implements the Pullable checks for a ListView from the positions of its visible child views.
 */
package com.yx.schoolcut.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView for PullToRefreshLayout: it can be pulled down when it shows its first row from the
 * top, and pulled up when its last row is fully shown (an empty list can be pulled both ways).
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		// Child 0 is the first visible row; a top >= 0 means no part of it is scrolled out above.
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		if (getLastVisiblePosition() == getCount() - 1) {
			// getChildAt counts only visible children, so the index is the last visible position
			// minus the first: rows 5 to 12 visible gives child 7.
			View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
			return last != null && last.getBottom() <= getMeasuredHeight();
		}
		return false;
	}
}
