/*
 * Working replacement for MeetMe's HorizontalListView (com.meetme.android.horizontallistview),
 * written from the app's calls: an AdapterView that lays the adapter's views side by side from
 * the left, scrolls sideways by dragging, reports a tap on an item to the OnItemClickListener
 * with the item's position, and rebuilds its items when the adapter's data change.
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mScrollOffset;
	private boolean mScrolling;
	private boolean mIntercepting;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// There is no onFling here, so the list stops when the finger lifts; MeetMe's list keeps
		// gliding after a fling.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolling = true;
				scrollByOffset((int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap seen on its way to an item that takes touches itself is left to that item.
				return !mIntercepting && clickChildAt((int) e.getX(), (int) e.getY());
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mScrollOffset = 0;
		fillViews();
	}

	@Override
	public View getSelectedView() {
		// Always null, and setSelection below does nothing; MeetMe's list keeps track of the
		// selected position.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** One child per adapter item, handing the old child at the same place back as convertView. */
	private void fillViews() {
		int count = mAdapter != null ? mAdapter.getCount() : 0;
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		// Makes a child for every item, not only the visible ones as MeetMe's list does, which
		// reuses views scrolled off screen.
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int contentWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			int childWidthSpec = params.width >= 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height);
			child.measure(childWidthSpec, childHeightSpec);
			contentWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(maxHeight + verticalPadding, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset()));
		int x = getPaddingLeft() - mScrollOffset;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private int maxScrollOffset() {
		int contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			contentWidth += getChildAt(i).getMeasuredWidth();
		}
		return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private void scrollByOffset(int dx) {
		int offset = Math.max(0, Math.min(mScrollOffset + dx, maxScrollOffset()));
		int moved = offset - mScrollOffset;
		if (moved != 0) {
			mScrollOffset = offset;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(-moved);
			}
			invalidate();
		}
	}

	private boolean clickChildAt(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				performItemClick(child, i, mAdapter.getItemId(i));
				return true;
			}
		}
		return false;
	}

	/** Takes the touch from the items once the finger drags sideways. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mIntercepting = true;
		mGestureDetector.onTouchEvent(ev);
		mIntercepting = false;
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
