/*
 * A FrameLayout that inflates the public_title layout into itself and exposes setters for the text
 * and visibility of its back and title views. A tap on back looks up the Activity behind the
 * view's context and finishes it.
 */
package com.yx.schoolcut.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yx.schoolcut.R;

/**
 * The title bar at the top of a screen (layout public_title): a back control on the left, the
 * title in the middle. Both stay hidden until the screen sets them. Back finishes the screen.
 */
public class TitleBar extends FrameLayout {
	private TextView pub_tv_back;
	private TextView pub_tv_title;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true makes the inflated views children of this bar, so the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(R.layout.public_title, this, true);
		pub_tv_back = (TextView) findViewById(R.id.pub_tv_back);
		pub_tv_title = (TextView) findViewById(R.id.pub_tv_title);
		pub_tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
			}
		});
	}

	/**
	 * 设置标题
	 */
	public void setTitle(String text, boolean show) {
		pub_tv_title.setText(text);
		// GONE, not INVISIBLE, so a hidden title takes no space.
		pub_tv_title.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置返回按钮，text 为箭头旁的文字（可为空）
	 */
	public void setBack(String text, boolean show) {
		pub_tv_back.setText(text);
		pub_tv_back.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private Activity getActivity() {
		Context context = getContext();
		// Unwraps wrappers such as a ContextThemeWrapper until an Activity appears. If there is
		// none, the method returns null and the back tap does nothing.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
