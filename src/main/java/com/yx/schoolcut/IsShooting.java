/*
 * Shows the screen that follows a finished recording: tapping the close image opens a confirm
 * dialog, and confirming opens a second dialog that offers share, save and delete. Save starts
 * MyHomeActivity and finishes this screen; delete only finishes it. The base class drives setup
 * through the overridden hooks: exInitLayout supplies the layout, and exInitView registers the
 * activity with MyApplication, injects the views and fills the avatar list. The single dialog
 * field holds whichever dialog was created last, and onDestroy dismisses it; JPush is told about
 * each resume and pause.
 */
package com.yx.schoolcut;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.yx.schoolcut.base.BaseActivity;
import com.yx.schoolcut.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 拍摄完成
 */
public class IsShooting extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.finish_shooting)
	private ImageView finish_shooting;

	/**
	 * Not annotated, so exInitView looks it up with findViewById.
	 */
	private HorizontalListView mHlvCustomList;

	/**
	 * Each entry maps "user_avatar" to a drawable resource id.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	HttpUtils http = new HttpUtils();
	/**
	 * Each dialog method reassigns this field, so only the dialog created last is still referenced
	 * for dismissal in onDestroy.
	 */
	Dialog dialog;

	@Override
	protected int exInitLayout() {
		return R.layout.activity_isshooting;
	}

	@Override
	protected void exInitBundle() {
		super.exInitBundle();
	}

	@Override
	protected void exInitView() {
		super.exInitView();
		MyApplication.getInstance().addActivity(this);
		// Injection fills finish_shooting and binds the @OnClick method below to it.
		ViewUtils.inject(this);

		mHlvCustomList = (HorizontalListView) findViewById(R.id.hlvCustomList);
		setupCustomLists();
	}

	private void setupCustomLists() {

		// i runs from 0 to 10 inclusive, so this adds 11 entries.
		for (int i = 0; i <= 10; i++) {
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("user_avatar", R.drawable.tx);
			data.add(map);
		}


	}

	@Override
	protected void exInitAfter() {
		super.exInitAfter();
	}
	/**
	 * 点击加关注
	 * */
	private void ShowDialog(){
		dialog = new Dialog(this, R.style.AsyncTaskDialog);   //加载自定义样式
		dialog.setContentView(R.layout.dialog);    //加载布局文件
		dialog.show();
		ImageView concern = (ImageView) dialog.findViewById(R.id.concern);
		concern.setOnClickListener(new  View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Toast.makeText(mContext, "加关注成功", Toast.LENGTH_LONG).show();
			}

		});
	}

	@Override
	@OnClick( { R.id.finish_shooting})
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.finish_shooting:   //关闭
			ConfirmDialog();
			break;
		default:
			break;
		}
	}
	private  void ConfirmDialog(){

		dialog = new Dialog(this, R.style.AsyncTaskDialog);   //加载自定义样式
		dialog.setContentView(R.layout.confirm_dialog);    //加载布局文件
		dialog.show();
		LinearLayout confirm = (LinearLayout) dialog.findViewById(R.id.confirm);
		LinearLayout cancel = (LinearLayout) dialog.findViewById(R.id.cancel);

		confirm.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The confirm dialog is dismissed before ChooseDialog replaces the field;
				// otherwise it would stay on screen with no reference left to close it.
				dialog.dismiss();
				ChooseDialog();
			}
		});
		cancel.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	private  void ChooseDialog(){

		dialog = new Dialog(this, R.style.AsyncTaskDialog);   //加载自定义样式
		dialog.setContentView(R.layout.choose_dialog);    //加载布局文件
		dialog.show();
		final ImageView share = (ImageView) dialog.findViewById(R.id.share);
		ImageView save = (ImageView) dialog.findViewById(R.id.save);
		ImageView delete = (ImageView) dialog.findViewById(R.id.delete);
		share.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Toast.makeText(mContext, "分享", Toast.LENGTH_LONG).show();
			}
		});
		save.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Save moves on to MyHomeActivity and closes this screen, so back does not return
				// here.
				Intent i = new Intent(IsShooting.this, MyHomeActivity.class);
				startActivity(i);
				finish();
			}
		});
		delete.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is null if no dialog was ever created.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// JPush's onResume here and onPause below are called in pairs with the activity lifecycle.
		JPushInterface.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
