/*
 * Static helpers shared across the app: string reads and writes on one private preferences file, a
 * sign-out cleanup of the user's keys and of the stored scene list, emptiness and phone-number
 * checks, conversions between millisecond counts, "yyyy-MM-dd HH:mm:ss" texts, durations and short
 * relative labels, Base64 serialization of lists, and registration of the IM message listener.
 * Every date formatter is built per call, so no SimpleDateFormat instance is ever shared between
 * threads.
 */
package com.yx.schoolcut.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.yx.schoolcut.rong.MyReceiveMessageListener;

import io.rong.imkit.RongIM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide helpers: the one preferences file, emptiness checks, time texts and the stored lists.
 * All times as text use TIME_FORMAT, so texts from getRefreshTime, TransformationTime and the
 * server (cut to 19 characters) compare with each other.
 */
public class Utils {

	/**
	 * getValue, saveValue and clearData all work on this one file, opened through the application
	 * context rather than the caller's own.
	 */
	private static final String PREFS_NAME = "schoolcut_prefs";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// 11位大陆手机号
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * The preference keys that belong to the signed-in user; clearData removes them.
	 */
	private static final String[] USER_KEYS = { "token", "lastToken", "externalId", "rong_token", "role",
			"username", "avatar", "channel", "system_msg", "video_title", "time_stamp" };

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getValue(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static void saveValue(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk before this returns.
		prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * 退出登录时清除当前用户的数据。设备的数据（default_token、regId、启动图、配置）保留。
	 */
	public static void clearData(Context context) {
		// All removals go through one editor and one commit, so the listed keys disappear
		// together; any key not in USER_KEYS is kept.
		SharedPreferences.Editor editor = prefs(context).edit();
		for (String key : USER_KEYS) {
			editor.remove(key);
		}
		editor.commit();
		// 系统消息列表属于当前用户
		context.getApplicationContext().getSharedPreferences("scenelist", Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * 0 counts as empty: callers pass ids that are 0 when missing.
	 */
	public static boolean isNotEmpty(int value) {
		return value != 0;
	}

	public static boolean isNotEmpty(JSONObject obj) {
		return obj != null;
	}

	public static boolean isNotEmpty(JSONArray array) {
		return array != null;
	}

	public static boolean isNotEmpty(Bundle bundle) {
		return bundle != null;
	}

	public static boolean isNotEmpty(List<?> list) {
		return list != null && list.size() > 0;
	}

	public static boolean isMobile(String mobile) {
		// A null number returns false instead of throwing.
		return mobile != null && MOBILE.matcher(mobile.trim()).matches();
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getRefreshTime() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date());
	}

	/**
	 * 请求时间
	 */
	public static String getNowTime() {
		return getRefreshTime();
	}

	/**
	 * 1: a 晚于 b；-1: a 早于 b；0: 相同（或无法解析）
	 */
	public static int compare_date(String a, String b) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
		try {
			// Both texts must start with the TIME_FORMAT pattern; only ParseException is caught,
			// so a null argument still throws.
			long ta = format.parse(a).getTime();
			long tb = format.parse(b).getTime();
			if (ta > tb) {
				return 1;
			} else if (ta < tb) {
				return -1;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 版本号按点分段逐段比数字（每段取开头的数字，缺的段算 0）。1: a 比 b 新；-1: a 比 b 旧；0: 相同
	 */
	public static int compare_version(String a, String b) {
		// The dot is escaped because split takes a regex; a null argument throws
		// NullPointerException.
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// Everything from a segment's first non-digit is dropped: "2beta" becomes "2", and
			// "v1" becomes empty and counts as 0. Example: "1.10" against "1.9" compares 10 with 9
			// and returns 1, and "2.0" against "2" returns 0. A segment with more than 19 digits
			// overflows long, and Long.parseLong then throws.
			String da = i < pa.length ? pa[i].trim().replaceAll("\\D.*", "") : "";
			String db = i < pb.length ? pb[i].trim().replaceAll("\\D.*", "") : "";
			long na = da.isEmpty() ? 0 : Long.parseLong(da);
			long nb = db.isEmpty() ? 0 : Long.parseLong(db);
			if (na != nb) {
				return na > nb ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * 毫秒数 -> yyyy-MM-dd HH:mm:ss
	 */
	public static String TransformationTime(String millis) {
		// Text that is not a whole number throws NumberFormatException, which this method does not
		// catch; the result uses the device's default time zone.
		return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date(Long.parseLong(millis.trim())));
	}

	/**
	 * 毫秒数 -> yyyyMMddHHmmss（只有数字，用在聊天室id里）
	 */
	public static String TransformationTimeTwo(String millis) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(Long.parseLong(millis.trim())));
	}

	/**
	 * 两个时间（yyyy-MM-dd HH:mm:ss）之差，格式同 conversion_time
	 */
	public static String Time_difference(String start, String now) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
		try {
			// Example: start "…10:00:00" and now "…11:02:05" on the same day give 3725 seconds,
			// which conversion_time turns into "01:02:05". If now is before start, the negative
			// difference is clamped to zero, giving "00:00:00".
			long seconds = (format.parse(now).getTime() - format.parse(start).getTime()) / 1000;
			if (seconds < 0) {
				seconds = 0;
			}
			return conversion_time(seconds);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 秒数 -> HH:mm:ss
	 */
	public static String conversion_time(long seconds) {
		// Hours are not wrapped at 24: 90000 seconds gives "25:00:00".
		return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	/**
	 * 发起时间：刚刚、N分钟前、N小时前、N天前，更早的显示日期
	 */
	public static String change(long createTime) {
		// Example: 90 s ago gives "1分钟前" and 50 hours ago gives "2天前". From 30 days on, the method
		// falls through to the date. A createTime in the future makes seconds negative and so
		// returns "刚刚".
		long seconds = (System.currentTimeMillis() - createTime) / 1000;
		if (seconds < 60) {
			return "刚刚";
		} else if (seconds < 3600) {
			return seconds / 60 + "分钟前";
		} else if (seconds < 24 * 3600) {
			return seconds / 3600 + "小时前";
		} else if (seconds < 30 * 24 * 3600) {
			return seconds / (24 * 3600) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(createTime));
	}

	/**
	 * 列表序列化成文本（Base64），元素必须 Serializable
	 */
	public static String SceneList2String(List<?> list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeObject throws NotSerializableException if any element cannot be serialized.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(list);
		out.close();
		// NO_WRAP keeps the text on one line, with no newlines, so it can be stored as a single
		// preference string.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * SceneList2String 的逆操作；空文本抛出 IOException
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> String2SceneList(String str)
			throws StreamCorruptedException, IOException, ClassNotFoundException {
		byte[] data;
		try {
			// Bad Base64 is rethrown as StreamCorruptedException, so every failure reaches the
			// caller as an IOException or ClassNotFoundException.
			data = Base64.decode(str, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new StreamCorruptedException(e.getMessage());
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			// Unchecked cast: element types are not checked here, so a wrong T only shows up as a
			// ClassCastException where an element is used.
			return (List<T>) in.readObject();
		} finally {
			// Runs even when readObject throws, so the stream is always closed.
			in.close();
		}
	}

	/**
	 * 注册融云消息接收监听（连接成功后调用）
	 */
	public static void receiveMessages() {
		// Every call constructs a new MyReceiveMessageListener instance.
		RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
	}
}
