/*
 * Stores itself in instance in onCreate, so getInstance returns null before the application is
 * created. The public fields are the shared flags and the user card that screens read and write.
 * activityList collects pages for exit, which finishes them all at once.
 */
package com.yx.schoolcut.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yx.schoolcut.entity.UserCard;

import cn.jpush.android.api.JPushInterface;
import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * The application class the manifest names. Holds the app-wide state the screens share and
 * initialises the libraries. The base classes call onCreate again when the state is abnormal, so
 * every library is initialised only once per process.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	/**
	 * 0: 状态未初始化或异常（基类会重新初始化并打开欢迎页）；WelcomActivity 置为 1
	 */
	public int APP_Error;
	public UserCard MyUserCard;
	public boolean NeedRefreshUserInfo_fragment;
	public boolean NeedRefreshUserInfo_activity;
	public boolean NeedRefreshVideo;
	public boolean isInitUserData;
	public boolean isLogOut;

	/**
	 * Only exit clears it; addActivity ignores duplicates.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * An instance field, so a new process starts with false and initialises the libraries again.
	 */
	private boolean librariesReady;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the guard, so getInstance is correct on repeated calls too.
		instance = this;
		if (librariesReady) {
			return;
		}
		librariesReady = true;
		// The isInited check keeps a second init from running on an ImageLoader that is already
		// configured.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		PicUtils.PicUtilsInit();
		x.Ext.init(this);
		JPushInterface.init(this);
		// 融云只在主进程初始化
		if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext()))) {
			RongIM.init(this);
		}
	}

	public void addActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/**
	 * 关闭所有登记的页面；进程不结束
	 */
	public void exit() {
		for (Activity activity : activityList) {
			// Pages that are already finishing are skipped, so finish is not called on them twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	/**
	 * 当前进程名
	 */
	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == pid) {
					return process.processName;
				}
			}
		}
		// Null when no running process has this pid, or when the system returns no list.
		return null;
	}
}
