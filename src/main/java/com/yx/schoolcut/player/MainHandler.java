/*
 * Main-looper handler for the live page. One message finds the preview surface, starts the preview
 * and then starts recording with the saved video title and the configured video bit rate.
 */
package com.yx.schoolcut.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import cn.com.zalviza.core.Manager;

import com.yx.schoolcut.R;
import com.yx.schoolcut.XPAndroid;
import com.yx.schoolcut.utils.Utils;

/**
 * 直播页面的消息处理器: 把预览放到 preview_view 上, 按 Config 开始推流.
 */
public class MainHandler extends Handler {
	public static final int MSG_START_PUBLISH = 1;

	private XPAndroid activity;

	public MainHandler(XPAndroid activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Runs on the main looper, so the view lookup and preview start happen on the UI thread.
		super.handleMessage(msg);
		switch (msg.what) {
		case MSG_START_PUBLISH:
			SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
			Manager.startPreview(preview);
			String title = Utils.getValue(activity, "video_title", "");
			// A false result only shows a toast, and only when DialogFactory has a registered
			// page.
			if (!Manager.startRecord(title, Config.videoBitRate)) {
				DialogFactory.show("开始直播失败");
			}
			break;
		default:
			break;
		}
	}
}
