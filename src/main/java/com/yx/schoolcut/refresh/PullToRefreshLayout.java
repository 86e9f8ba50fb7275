/*
 * Tracks a vertical offset, pullDownY or pullUpY, from finger moves and lays out the head, content
 * and foot shifted by it. dispatchTouchEvent drives a state machine (INIT, release-to, in
 * progress, DONE) through changeState, which also switches the icons and texts of the head and
 * foot. onLayout finds the children on the first layout that has three of them and reads the
 * trigger distances from their heights. Sliding back runs as hideStep on a main-looper handler,
 * reposted every 10 ms until its target offset is reached. refreshFinish and loadmoreFinish touch
 * views and the same fields as hideStep, so they must be called on the main thread.
 */
package com.yx.schoolcut.refresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yx.schoolcut.R;

/**
 * A layout with three children, in this order: the head (layout refresh_head), a Pullable content
 * view, and the load-more view (layout load_more). Pulling the content down past the head's height
 * and releasing calls onRefresh; pulling it up past the load-more view's height at the end calls
 * onLoadMore. The caller reports the outcome with refreshFinish / loadmoreFinish (0 succeeded,
 * 1 failed); the result shows for a second, then the head or foot slides away.
 * An instance that was never laid out (no children found yet) only keeps its state.
 */
public class PullToRefreshLayout extends RelativeLayout {
	// 状态
	private static final int INIT = 0;// 初始状态
	private static final int RELEASE_TO_REFRESH = 1;// 释放刷新
	private static final int REFRESHING = 2;// 正在刷新
	private static final int RELEASE_TO_LOAD = 3;// 释放加载
	private static final int LOADING = 4;// 正在加载
	private static final int DONE = 5;// 操作完毕

	/**
	 * Any result other than 0, not only 1, is shown as a failure.
	 */
	private static final int SUCCEED = 0;

	/**
	 * Changed through changeState, except for the direct resets in refreshFinish and
	 * loadmoreFinish before the children are found.
	 */
	private int state = INIT;
	private OnRefreshListener mListener;

	// 下拉的距离（>=0）和上拉的距离（<=0）
	private float pullDownY = 0;
	private float pullUpY = 0;
	// 释放刷新、释放加载的距离
	private float refreshDist = 200;
	private float loadmoreDist = 200;

	private float lastY;
	// 手指移动距离与显示距离之比，拉得越远越难拉
	private float radio = 2;
	// 多点触控时忽略下一次移动
	private int mEvents;
	/**
	 * Both are reset to true on each ACTION_DOWN. One is cleared when a pull returns to 0, so the
	 * rest of the same gesture can go the other way.
	 */
	private boolean canPullDown = true;
	private boolean canPullUp = true;
	/**
	 * Set once the three children are cached; children that are added or reordered later are never
	 * looked up again.
	 */
	private boolean isLayout = false;

	private View refreshView;
	private View pullView;
	private View refreshingView;
	private View refreshStateImageView;
	private TextView refreshStateTextView;

	private View pullableView;

	private View loadmoreView;
	private View pullUpView;
	private View loadingView;
	private View loadStateImageView;
	private TextView loadStateTextView;

	private RotateAnimation rotateAnimation;
	private RotateAnimation refreshingAnimation;

	/**
	 * Runs hideStep and delayedHide; each posting first removes earlier ones, so only one slide
	 * runs at a time.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 回弹：头部或尾部一步步滑回。正在刷新（加载）时停在头部（尾部）的高度，否则回到 0。
	 */
	private Runnable hideStep = new Runnable() {
		@Override
		public void run() {
			// The speed is a quarter of the remaining pull, at least 8 px per step: from 300 px
			// that gives 75 px, then 56.25 px, and a steady 8 px once under 32 px.
			float speed = Math.max(8, (pullDownY - pullUpY) / 4);
			boolean moving = false;
			if (pullDownY > 0) {
				// While refreshing, the head stops at its own height: with refreshDist 200,
				// pullDownY 300 goes to 225 and then to 200, and the slide stops there.
				float target = state == REFRESHING ? Math.min(pullDownY, refreshDist) : 0;
				pullDownY = Math.max(target, pullDownY - speed);
				moving = pullDownY > target;
			} else if (pullUpY < 0) {
				float target = state == LOADING ? Math.max(pullUpY, -loadmoreDist) : 0;
				pullUpY = Math.min(target, pullUpY + speed);
				moving = pullUpY < target;
			}
			// DONE becomes INIT only here, once both offsets are back at 0; this restores the
			// arrows and texts for the next pull.
			if (pullDownY == 0 && pullUpY == 0 && state != REFRESHING && state != LOADING) {
				changeState(INIT);
			}
			requestLayout();
			if (moving) {
				// Reposting stops when the target is reached, so a refreshing head stays out until
				// refreshFinish.
				handler.postDelayed(this, 10);
			}
		}
	};

	/**
	 * finishShown posts this with a 1000 ms delay, so the result text stays visible before the
	 * slide.
	 */
	private Runnable delayedHide = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public PullToRefreshLayout(Context context) {
		super(context);
		initAnimations();
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations();
	}

	/**
	 * rotateAnimation flips the arrow 180 degrees in 100 ms, and fillAfter keeps it flipped until
	 * changeState(INIT) clears it. refreshingAnimation spins the progress icon at constant speed,
	 * one turn per 1.5 s, until it is cleared.
	 */
	private void initAnimations() {
		rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(100);
		rotateAnimation.setFillAfter(true);
		refreshingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		refreshingAnimation.setDuration(1500);
		refreshingAnimation.setRepeatCount(Animation.INFINITE);
		refreshingAnimation.setInterpolator(new LinearInterpolator());
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * 刷新结束，refreshResult：0 成功，1 失败
	 */
	public void refreshFinish(int refreshResult) {
		// Before the first full layout there are no views to update; only the state is reset, and
		// onLayout later shows it.
		if (refreshView == null) {
			state = INIT;
			return;
		}
		refreshingView.clearAnimation();
		refreshingView.setVisibility(View.GONE);
		refreshStateImageView.setVisibility(View.VISIBLE);
		if (refreshResult == SUCCEED) {
			refreshStateTextView.setText(R.string.refresh_succeed);
			refreshStateImageView.setBackgroundResource(R.drawable.refresh_succeed);
		} else {
			refreshStateTextView.setText(R.string.refresh_fail);
			refreshStateImageView.setBackgroundResource(R.drawable.refresh_failed);
		}
		finishShown();
	}

	/**
	 * 加载结束，refreshResult：0 成功，1 失败
	 */
	public void loadmoreFinish(int refreshResult) {
		if (loadmoreView == null) {
			state = INIT;
			return;
		}
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadStateImageView.setVisibility(View.VISIBLE);
		if (refreshResult == SUCCEED) {
			loadStateTextView.setText(R.string.load_succeed);
			loadStateImageView.setBackgroundResource(R.drawable.load_succeed);
		} else {
			loadStateTextView.setText(R.string.load_fail);
			loadStateImageView.setBackgroundResource(R.drawable.load_failed);
		}
		finishShown();
	}

	/**
	 * The result stays in sight for a second before the view slides back; when nothing is pulled
	 * out the layout is ready for the next pull at once.
	 */
	private void finishShown() {
		// Cancelling pending slides keeps the result on screen for the whole second, so a slide
		// that is already running cannot hide it early.
		handler.removeCallbacks(hideStep);
		handler.removeCallbacks(delayedHide);
		// If the finger already pushed the head back to 0 there is nothing to slide, so the layout
		// is ready again at once.
		if (pullDownY > 0 || pullUpY < 0) {
			changeState(DONE);
			handler.postDelayed(delayedHide, 1000);
		} else {
			changeState(INIT);
		}
	}

	private void hide() {
		// Removing before posting keeps two hideStep chains from running together at double speed.
		handler.removeCallbacks(hideStep);
		handler.post(hideStep);
	}

	private void changeState(int to) {
		// The state is stored even before the views are found, so changeState(state) in onLayout
		// can apply it later.
		state = to;
		if (refreshView == null) {
			return;
		}
		switch (state) {
		// INIT resets the head and the foot together, since either one may have been in use.
		case INIT:
			refreshStateImageView.setVisibility(View.GONE);
			refreshingView.clearAnimation();
			refreshingView.setVisibility(View.GONE);
			refreshStateTextView.setText(R.string.pull_to_refresh);
			pullView.clearAnimation();
			pullView.setVisibility(View.VISIBLE);
			loadStateImageView.setVisibility(View.GONE);
			loadingView.clearAnimation();
			loadingView.setVisibility(View.GONE);
			loadStateTextView.setText(R.string.pullup_to_load);
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.VISIBLE);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateTextView.setText(R.string.release_to_refresh);
			pullView.startAnimation(rotateAnimation);
			break;
		case REFRESHING:
			pullView.clearAnimation();
			pullView.setVisibility(View.INVISIBLE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshingView.startAnimation(refreshingAnimation);
			refreshStateTextView.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateTextView.setText(R.string.release_to_load);
			pullUpView.startAnimation(rotateAnimation);
			break;
		case LOADING:
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.startAnimation(refreshingAnimation);
			loadStateTextView.setText(R.string.loading);
			break;
		case DONE:
			break;
		}
	}

	/**
	 * Content that does not implement Pullable is never pulled, but its touches still reach it.
	 */
	private boolean contentCanPullDown() {
		return pullableView instanceof Pullable && ((Pullable) pullableView).canPullDown();
	}

	private boolean contentCanPullUp() {
		return pullableView instanceof Pullable && ((Pullable) pullableView).canPullUp();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With no children found yet there is nothing to pull, so the event is handled as usual
		// and its own result returned.
		if (pullableView == null) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			// Stopping hideStep lets the finger catch a view that is still sliding back and
			// continue from its current offset.
			handler.removeCallbacks(hideStep);
			mEvents = 0;
			canPullDown = true;
			canPullUp = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// A finger landing or lifting can change which pointer getY reports, so the next move
			// is skipped to avoid a jump.
			mEvents = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mEvents == 0) {
				// Dividing by radio damps the pull: with radio 2, a 100 px finger move shows as 50
				// px.
				float dy = (ev.getY() - lastY) / radio;
				// An existing pull keeps this branch even when dy < 0, so moving back up shrinks
				// pullDownY before any pull-up starts. A new pull-down needs the content at its
				// top and no load in progress.
				if (pullDownY > 0 || (canPullDown && state != LOADING && contentCanPullDown() && dy > 0)) {
					// Clamped to [0, own height]. With height 1000, pullDownY 30 and dy -50 the
					// result is 0; that ends the pull-down and lets the same gesture go on into a
					// pull-up.
					pullDownY = Math.max(0, Math.min(getMeasuredHeight(), pullDownY + dy));
					if (pullDownY == 0) {
						canPullDown = false;
						canPullUp = true;
					}
				} else if (pullUpY < 0 || (canPullUp && state != REFRESHING && contentCanPullUp() && dy < 0)) {
					// Mirror of the pull-down branch, clamped to [-own height, 0].
					pullUpY = Math.min(0, Math.max(-getMeasuredHeight(), pullUpY + dy));
					if (pullUpY == 0) {
						canPullDown = true;
						canPullUp = false;
					}
				}
			} else {
				mEvents = 0;
			}
			lastY = ev.getY();
			if (getMeasuredHeight() > 0) {
				// radio grows as the total pull nears the view height. With height 1000, a pull of
				// 0 gives 2, 250 gives about 2.83, 500 gives 4, and near 1000 it grows without
				// bound.
				radio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownY - pullUpY)));
			}
			if (pullDownY > 0 || pullUpY < 0) {
				requestLayout();
			}
			if (pullDownY > 0) {
				// Moving back under the trigger distance cancels a pending release; it also turns
				// a DONE head back into a fresh pull.
				if (pullDownY <= refreshDist && (state == RELEASE_TO_REFRESH || state == DONE)) {
					changeState(INIT);
				}
				if (pullDownY >= refreshDist && state == INIT) {
					changeState(RELEASE_TO_REFRESH);
				}
			} else if (pullUpY < 0) {
				if (-pullUpY <= loadmoreDist && (state == RELEASE_TO_LOAD || state == DONE)) {
					changeState(INIT);
				}
				if (-pullUpY >= loadmoreDist && state == INIT) {
					changeState(RELEASE_TO_LOAD);
				}
			}
			// 拉动时不让内容收到点击、长按
			if (pullDownY > 8 || pullUpY < -8) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release triggers the listener once per crossing of the distance; a release below
			// the distance only slides back.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			}
			// DONE is left to delayedHide. A REFRESHING or LOADING release slides only to the head
			// or foot height, as hideStep decides.
			if (state != DONE && (pullDownY > 0 || pullUpY < 0)) {
				hide();
			}
			break;
		}
		// The event, possibly turned into a cancel, still reaches the children. true is always
		// returned, so this layout keeps receiving the rest of the gesture.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!isLayout) {
			// With fewer than three children the plain RelativeLayout layout is used and nothing
			// can be pulled.
			if (getChildCount() < 3) {
				super.onLayout(changed, l, t, r, b);
				return;
			}
			refreshView = getChildAt(0);
			pullableView = getChildAt(1);
			loadmoreView = getChildAt(2);
			pullView = refreshView.findViewById(R.id.pull_icon);
			refreshingView = refreshView.findViewById(R.id.refreshing_icon);
			refreshStateTextView = (TextView) refreshView.findViewById(R.id.state_tv);
			refreshStateImageView = refreshView.findViewById(R.id.state_iv);
			pullUpView = loadmoreView.findViewById(R.id.pullup_icon);
			loadingView = loadmoreView.findViewById(R.id.loading_icon);
			loadStateTextView = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
			loadStateImageView = loadmoreView.findViewById(R.id.loadstate_iv);
			isLayout = true;
			// Applies to the newly found views any state set before layout, such as INIT from an
			// early refreshFinish.
			changeState(state);
		}
		// Read on every layout, so the trigger distances follow the current head and foot heights.
		refreshDist = refreshView.getMeasuredHeight();
		loadmoreDist = loadmoreView.getMeasuredHeight();
		// With pullDownY 150 and a head height of 200, the head spans -50 to 150 and the content's
		// top is 150. The foot always sits right below the content.
		int top = (int) (pullDownY + pullUpY);
		refreshView.layout(0, top - refreshView.getMeasuredHeight(), refreshView.getMeasuredWidth(), top);
		pullableView.layout(0, top, pullableView.getMeasuredWidth(), top + pullableView.getMeasuredHeight());
		loadmoreView.layout(0, top + pullableView.getMeasuredHeight(), loadmoreView.getMeasuredWidth(),
				top + pullableView.getMeasuredHeight() + loadmoreView.getMeasuredHeight());
	}

	/**
	 * 刷新、加载更多的回调
	 */
	public interface OnRefreshListener {
		/**
		 * 下拉刷新
		 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/**
		 * 上拉加载更多
		 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
