/*
 * Stand-in for ShareSDK's Platform (a sign-in and share service, not rebuilt): showUser answers
 * onComplete(platform, ACTION_USER_INFOR, ...) with getDb() holding a stable local identity for this
 * platform on this device; share answers onComplete(platform, ACTION_SHARE, ...). Callbacks run on the
 * main thread. ShareSDK.setNextOutcome lets a test make the next action cancel or fail instead.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(context, name);
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Single sign-on through the platform's app; there is none here. */
	public void SSOSetting(boolean disabled) {
	}

	/** The account is in getDb(). */
	public void showUser(String account) {
		answer(ACTION_USER_INFOR);
	}

	public void share(ShareParams params) {
		answer(ACTION_SHARE);
	}

	private void answer(final int action) {
		final int outcome = ShareSDK.takeNextOutcome();
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l == null) {
					return;
				}
				if (outcome == ShareSDK.OUTCOME_CANCEL) {
					l.onCancel(Platform.this, action);
				} else if (outcome == ShareSDK.OUTCOME_ERROR) {
					l.onError(Platform.this, action, new Throwable(name + ": action " + action + " failed"));
				} else {
					// res is always an empty map here, while for showUser ShareSDK fills it with
					// the user data the platform sent back.
					l.onComplete(Platform.this, action, new HashMap<String, Object>());
				}
			}
		});
	}

	/** What to share; the stand-in shares nowhere, so it keeps none of the values. */
	public static class ShareParams {
		public void setText(String text) {
		}

		public void setTitle(String title) {
		}

		public void setUrl(String url) {
		}

		public void setImageUrl(String imageUrl) {
		}

		public void setShareType(int shareType) {
		}
	}
}
