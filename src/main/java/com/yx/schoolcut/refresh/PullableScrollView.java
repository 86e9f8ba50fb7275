/*
 * Implements the Pullable checks for a ScrollView from its scroll offset.
 */
package com.yx.schoolcut.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView for PullToRefreshLayout: it can be pulled down when scrolled to the top and pulled
 * up when scrolled to the end of its content.
 */
public class PullableScrollView extends ScrollView implements Pullable {

	public PullableScrollView(Context context) {
		super(context);
	}

	public PullableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		return getScrollY() == 0;
	}

	@Override
	public boolean canPullUp() {
		if (getChildCount() == 0) {
			return true;
		}
		// With a 1500 px child in a 1000 px view this is true from scrollY 500 on; a child shorter
		// than the view makes it true at any offset.
		return getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight();
	}
}
