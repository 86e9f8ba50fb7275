/*
 * Shows the about screen. After setting the layout the activity registers with MyApplication,
 * binds its annotated views and writes the app name followed by the client version, for example "A
 * V1.2" for name A and version 1.2. The back image finishes the activity, and the JPush calls in
 * onResume and onPause stay paired.
 */
package com.yx.schoolcut;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.MyApplication;

/**
 * 关于：应用名称和当前版本号
 */
public class AboutActivity extends MyBaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.version)
	private TextView version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		version.setText(getString(R.string.app_name) + " V" + MobileInformation.ClientVersion(this));
	}

	@OnClick({ R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
