/*
 * Each start request gets its own download; the download callbacks either launch the installer or
 * show a failure toast, and then stop that request. The target path is the same every time.
 */
package com.yx.schoolcut.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.yx.schoolcut.utils.FileCore;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.NetUtils;

import java.io.File;

/**
 * Downloads the new version's apk (extra "url") into the app folder as schoolcut_app.apk, then
 * opens the system installer on it. The service stops itself when the download ends.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent or a missing or empty url stops this start request at once.
		String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null || url.equals("")) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		FileCore.createAppFolder();
		final File file = new File(FileCore.AppFolder + "schoolcut_app.apk");
		LogUtils.showLog(this, "下载新版本:" + url);
		new NetUtils(this).downloadFile(url, file.getAbsolutePath(), new NetInterface() {
			@Override
			public void onSuccess(Object obj) {
				installApk(file);
				// stopSelf(startId) stops the service only if no later start has arrived, so an
				// overlapping request keeps it running until that request ends.
				stopSelf(startId);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
				stopSelf(startId);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void ontokenInValid() {
			}
		});
		return START_NOT_STICKY;
	}

	// 安装apk文件
	private void installApk(File file) {
		// Made readable by everyone, so the installer, which runs as another app, can open it.
		file.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed to start an activity from a Service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
