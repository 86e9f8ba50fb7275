/*
 * Holds the capture and live-server settings as public static fields that any code reads and
 * writes directly. load must run first. It binds prefs to the private xp_config file and replaces
 * each field with its stored value; a key that was never saved keeps the field's current value.
 * save writes every field back. getVSUrl is a cached result of vsUrl, so after mvHost or mvPort
 * are changed directly it is stale until the next load or save.
 */
package com.yx.schoolcut.player;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 采集和直播服务器的设置, 保存在 preferences 中. load 读入, save 写回; getVSUrl 由 mvHost 和 mvPort
 * 得出, load 和 save 时重新计算.
 */
public class Config {
	private static final String PREFS_NAME = "xp_config";

	// 采集分辨率, 0 = 未设置
	public static int videoWidth = 0;
	public static int videoHeight = 0;
	// 视频码率 kbps
	public static int videoBitRate = 512;
	// 音频: 153 AMR-NB, 157 AAC; 声道数; 采样率 Hz; 码率 bps
	public static int audioEncoderType = 157;
	public static int channel = 1;
	public static int audioSampleRate = 44100;
	public static int audioBitRate = 64000;
	// 直播服务器
	public static String serviceCode = "";
	public static String mvHost = "";
	public static String mvPort = "";
	public static String getVSUrl = "";
	// 网络超时 秒
	public static int netTimeout = 10;
	// 上传缓冲 KB
	public static int bufferSize = 512;

	/**
	 * Null until load runs, so save needs a prior load.
	 */
	private static SharedPreferences prefs;

	public static void load(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		videoWidth = prefs.getInt("videoWidth", videoWidth);
		videoHeight = prefs.getInt("videoHeight", videoHeight);
		videoBitRate = prefs.getInt("videoBitRate", videoBitRate);
		audioEncoderType = prefs.getInt("audioEncoderType", audioEncoderType);
		channel = prefs.getInt("channel", channel);
		audioSampleRate = prefs.getInt("audioSampleRate", audioSampleRate);
		audioBitRate = prefs.getInt("audioBitRate", audioBitRate);
		serviceCode = prefs.getString("serviceCode", serviceCode);
		mvHost = prefs.getString("mvHost", mvHost);
		mvPort = prefs.getString("mvPort", mvPort);
		netTimeout = prefs.getInt("netTimeout", netTimeout);
		bufferSize = prefs.getInt("bufferSize", bufferSize);
		// Recomputed last so it uses the host and port just read.
		getVSUrl = vsUrl();
	}

	public static void save() {
		getVSUrl = vsUrl();
		// commit writes to disk on the calling thread and returns only when the write is done; all
		// twelve values go in one edit.
		prefs.edit().putInt("videoWidth", videoWidth)
				.putInt("videoHeight", videoHeight)
				.putInt("videoBitRate", videoBitRate)
				.putInt("audioEncoderType", audioEncoderType)
				.putInt("channel", channel)
				.putInt("audioSampleRate", audioSampleRate)
				.putInt("audioBitRate", audioBitRate)
				.putString("serviceCode", serviceCode)
				.putString("mvHost", mvHost)
				.putString("mvPort", mvPort)
				.putInt("netTimeout", netTimeout)
				.putInt("bufferSize", bufferSize).commit();
	}

	// 直播服务器地址 http://host:port
	private static String vsUrl() {
		if (mvPort.length() == 0) {
			return "http://" + mvHost;
		}
		return "http://" + mvHost + ":" + mvPort;
	}
}
