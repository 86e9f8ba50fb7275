/*
 * Support-library Fragment base that, in onCreate, caches the host activity as context plus the
 * application, a MyDialogUtils and a NetUtils, and checks the application state through resumeUser
 * on every onResume.
 */
package com.yx.schoolcut.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.yx.schoolcut.WelcomActivity;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.MyDialogUtils;
import com.yx.schoolcut.utils.NetUtils;

public class MyFragment extends Fragment {
	protected Context context;
	public MyApplication app;
	public NetUtils net;
	protected MyDialogUtils dialogUtils;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogUtils = new MyDialogUtils (getActivity());
		context = getActivity();
		// getActivity must be non-null here, and the cast throws ClassCastException unless the
		// application object is a MyApplication.
		app = (MyApplication) getActivity().getApplicationContext();
		net = new NetUtils(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeUser();
	}

	/**
	 * 应用状态异常时重新初始化，并跳转到欢迎页
	 */
	public void resumeUser() {
		if (app.APP_Error == 0) {
			app.onCreate();
			Intent it = new Intent(context, WelcomActivity.class);
			startActivity(it);
		}
	}
}
