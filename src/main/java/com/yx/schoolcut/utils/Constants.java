/*
 * App-wide switches and values: the server choice, the state for returning from login to a web
 * page, and the user agreement page address.
 */
package com.yx.schoolcut.utils;

import android.os.Bundle;

public class Constants {

	/**
	 * true: 测试服务器（ScConstants 在类初始化时读取，所以是常量）
	 */
	public static final boolean isTest = false;

	/**
	 * 是否从网页（WebActivity）进入登录
	 */
	public static boolean isFromWEB = false;

	/**
	 * 活动页打开网页时的参数，从登录返回时用来重新打开该网页
	 */
	public static Bundle LiveBundle;

	/**
	 * 用户协议
	 */
	public static final String user_protocol_url = "http://app.videoapp.example/files/protocol.html";
}
