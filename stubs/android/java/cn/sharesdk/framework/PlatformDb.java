/*
 * Stand-in for ShareSDK's PlatformDb: the signed-in account of one platform. The stand-in has no
 * sign-in service, so the account is a stable local identity for that platform on this device, made
 * once and kept in the SharedPreferences file "sharesdk".
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public class PlatformDb {
	private String userId;
	private String userName;

	PlatformDb(Context context, String platform) {
		SharedPreferences sp = context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
		userId = sp.getString(platform + "_userId", null);
		if (userId == null) {
			userId = platform.toLowerCase(Locale.US) + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			sp.edit().putString(platform + "_userId", userId).commit();
		}
		// ShareSDK reports the platform's nickname, but here it is the platform name plus the id's
		// last four characters.
		userName = platform + "用户" + userId.substring(userId.length() - 4);
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/** No picture: the stand-in account has none. */
	public String getUserIcon() {
		return "";
	}
}
