/*
 * Static helpers that read the device's version, system version, network type and device id. Each
 * call queries the system again, and nothing is cached except registrationId. Network checks use
 * the active NetworkInfo, so results follow the network currently in use.
 */
package com.yx.schoolcut.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Facts about this device and app that the server is told.
 */
public class MobileInformation {

	/**
	 * 极光注册id的备用值，在 MyReceiver 保存的 regId 还没有时使用
	 */
	public static String registrationId = "";

	/**
	 * 版本名（只有数字和点）
	 */
	public static String ClientVersion(Context context) {
		try {
			// Failure falls back to "0"; the lookup is for this app's own package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0";
		}
	}

	/**
	 * 设备类型（版本更新地址的一段路径）
	 */
	public static String DeviceType() {
		return "android";
	}

	/**
	 * 系统版本
	 */
	public static String SystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 网络类型："wifi"、"2G"、"3G"、"4G"；无网络或无法识别时为 ""
	 */
	public static String NetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		// Ethernet is reported as "wifi" too.
		if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return "wifi";
		}
		// Any other non-mobile type, for example Bluetooth, gives "".
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "";
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
		// Both LTE and 5G NR count as "4G"; unknown or newer subtypes give "".
		case TelephonyManager.NETWORK_TYPE_NR:
			return "4G";
		default:
			return "";
		}
	}

	/**
	 * 设备号；系统不给 IMEI 时（无权限或 Android 10 起）用 ANDROID_ID
	 */
	public static String IMEI(Context context) {
		String id = null;
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without phone-state permission this throws SecurityException, which the catch turns
			// into null.
			id = manager.getDeviceId();
		} catch (SecurityException e) {
			id = null;
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Never returns null; "" only when both sources give nothing.
		return id == null ? "" : id;
	}

	/**
	 * Same test as the first step of NetworkType: when this is false, NetworkType returns "".
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
