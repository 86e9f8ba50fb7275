/*
 * Base Activity that, in onCreate, keeps itself as context and sets up the application as
 * MyApplication, a MyDialogUtils and a NetUtils for subclasses. Each onResume calls resumeUser.
 */
package com.yx.schoolcut.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yx.schoolcut.WelcomActivity;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.MyDialogUtils;
import com.yx.schoolcut.utils.NetUtils;

public class MyBaseActivity extends Activity {
	protected Context context;
	public MyApplication app;
	public NetUtils net;
	protected MyDialogUtils dialogUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogUtils =new MyDialogUtils(this);
		context = this;
		app = (MyApplication) getApplicationContext();
		net = new NetUtils(context);

	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeUser();
	}

	public void resumeUser() {
		// An APP_Error of 0 makes it rerun the application's onCreate and then open
		// WelcomActivity.
		if (app.APP_Error == 0) {
			app.onCreate();
			Intent it = new Intent(context, WelcomActivity.class);
			startActivity(it);
		}
	}
}
