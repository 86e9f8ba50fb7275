/*
 * Working replacement for JPush's Android client API (cn.jpush.android.api.JPushInterface): a small
 * client of the stub server's push endpoints under http://app.videoapp.example/push/. init registers
 * the device and broadcasts ACTION_REGISTRATION_ID with EXTRA_REGISTRATION_ID, then polls the
 * device's pushes every 500 ms: a "message" push is broadcast as ACTION_MESSAGE_RECEIVED, a
 * "notification" push is shown through NotificationManager and broadcast as
 * ACTION_NOTIFICATION_RECEIVED, and tapping it (through JPushInterface$Tap, declared in the manifest)
 * broadcasts ACTION_NOTIFICATION_OPENED with its extras. Each broadcast carries the app's package
 * name as category and goes, on the main thread with the app's context, to a new instance of each
 * receiver that the app's manifest declares for it, as Android does for manifest receivers. While
 * push is stopped (stopPush, kept across starts) pushes are dropped.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.UUID;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	/**
	 * This stub never broadcasts it, while the JPush SDK sends it, with the boolean
	 * EXTRA_CONNECTION_CHANGE, when its connection to the push server changes.
	 */
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String BASE_URL = "http://app.videoapp.example/push/";
	private static final OkHttpClient HTTP = new OkHttpClient();
	private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
	private static final long POLL_INTERVAL = 500;
	private static final long REGISTER_RETRY = 2000;
	private static final String PREFS = "jpush";
	private static final String CHANNEL_ID = "jpush";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static Context appContext;
	/** Bumped by each new init: a poll thread of an older application stops. */
	private static int generation;
	private static Thread pollThread;

	/**
	 * Registers the device with the push server and starts receiving its pushes. Calling it again with
	 * the same application does nothing; a new application (a new start) starts over.
	 */
	public static void init(Context context) {
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (JPushInterface.class) {
			if (app == appContext) {
				return;
			}
			appContext = app;
			generation++;
			if (pollThread != null) {
				pollThread.interrupt();
			}
			final int gen = generation;
			pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					receive(app, gen);
				}
			}, "jpush-poll");
			pollThread.setDaemon(true);
			pollThread.start();
		}
	}

	/** Usage statistics in the real SDK; nothing to do here. */
	public static void onResume(Context context) {
	}

	/** Usage statistics in the real SDK; nothing to do here. */
	public static void onPause(Context context) {
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static synchronized boolean isCurrent(int gen) {
		return gen == generation;
	}

	/** The poll thread: register, tell the app its registration id, then fetch pushes until replaced. */
	private static void receive(final Context app, final int gen) {
		SharedPreferences sp = prefs(app);
		String regId = null;
		while (regId == null) {
			try {
				JSONObject res = request("register", "imei=" + URLEncoder.encode(deviceId(app, sp), "UTF-8"));
				if (res.optInt("code") == 200 && res.optString("registrationId").length() > 0) {
					regId = res.optString("registrationId");
				}
			} catch (Exception e) {
				// server not reachable yet: try again
			}
			if (regId == null && !pause(REGISTER_RETRY, gen)) {
				return;
			}
		}
		if (!regId.equals(sp.getString("regId", null))) {
			sp.edit().putString("regId", regId).putLong("after", 0).commit();
		}
		final Intent registration = intent(app, ACTION_REGISTRATION_ID);
		registration.putExtra(EXTRA_REGISTRATION_ID, regId);
		broadcast(app, gen, registration);

		long after = sp.getLong("after", 0);
		while (pause(0, gen)) {
			try {
				JSONObject res = request("poll?regId=" + URLEncoder.encode(regId, "UTF-8") + "&after=" + after, null);
				JSONArray pushes = res.optJSONArray("pushes");
				for (int i = 0; res.optInt("code") == 200 && pushes != null && i < pushes.length(); i++) {
					JSONObject push = pushes.getJSONObject(i);
					after = Math.max(after, push.optLong("id"));
					if (!sp.getBoolean("stopped", false)) {
						deliver(app, gen, push);
					}
				}
				sp.edit().putLong("after", after).apply();
			} catch (Exception e) {
				// server not reachable or a bad answer: ask again on the next round
			}
			if (!pause(POLL_INTERVAL, gen)) {
				return;
			}
		}
	}

	/** Sleeps; false when the thread is to end. */
	private static boolean pause(long millis, int gen) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			return false;
		}
		return isCurrent(gen);
	}

	/** The device identity sent at registration: ANDROID_ID, or an id made once for this install. */
	private static String deviceId(Context app, SharedPreferences sp) {
		String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = sp.getString("imei", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				sp.edit().putString("imei", id).commit();
			}
		}
		return id;
	}

	private static void deliver(final Context app, int gen, JSONObject push) {
		int id = push.optInt("id");
		String title = push.optString("title");
		String message = push.optString("message");
		String extras = push.optString("extras");
		if ("notification".equals(push.optString("kind"))) {
			Intent opened = new Intent(app, Tap.class);
			putNotificationExtras(opened, id, title, message, extras);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			final PendingIntent tap = PendingIntent.getBroadcast(app, id, opened, flags);
			final String shownTitle = title.length() > 0 ? title
					: String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager()));
			runOnMain(gen, new Runnable() {
				@Override
				public void run() {
					showNotification(app, id, shownTitle, message, tap);
				}
			});
			Intent received = intent(app, ACTION_NOTIFICATION_RECEIVED);
			putNotificationExtras(received, id, title, message, extras);
			broadcast(app, gen, received);
		} else if ("message".equals(push.optString("kind"))) {
			Intent received = intent(app, ACTION_MESSAGE_RECEIVED);
			received.putExtra(EXTRA_TITLE, title);
			received.putExtra(EXTRA_MESSAGE, message);
			received.putExtra(EXTRA_EXTRA, extras);
			broadcast(app, gen, received);
		}
	}

	private static void putNotificationExtras(Intent intent, int id, String title, String message, String extras) {
		intent.putExtra(EXTRA_NOTIFICATION_ID, id);
		intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
		intent.putExtra(EXTRA_ALERT, message);
		intent.putExtra(EXTRA_EXTRA, extras);
	}

	private static void showNotification(Context app, int id, String title, String text, PendingIntent tap) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(app, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(app);
		}
		int icon = app.getApplicationInfo().icon != 0 ? app.getApplicationInfo().icon
				: android.R.drawable.stat_notify_chat;
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setContentIntent(tap)
				.setAutoCancel(true);
		manager.notify(id, builder.getNotification());
	}

	/** An intent for the app's own push receiver. */
	private static Intent intent(Context app, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(app.getPackageName());
		intent.addCategory(app.getPackageName());
		return intent;
	}

	private static void broadcast(final Context app, int gen, final Intent intent) {
		runOnMain(gen, new Runnable() {
			@Override
			public void run() {
				toReceivers(app, intent);
			}
		});
	}

	/** Hands intent to a new instance of each receiver that the app's manifest declares for it. */
	private static void toReceivers(Context app, Intent intent) {
		// Only receivers declared in the manifest are reached, each as a new instance whose
		// onReceive is called directly. The JPush SDK sends real broadcasts, which also reach
		// receivers registered at run time with registerReceiver.
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(info.activityInfo.name, e);
			}
		}
	}

	/** The notification's tap: broadcasts ACTION_NOTIFICATION_OPENED with the notification's extras. */
	public static class Tap extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent tap) {
			Context app = context.getApplicationContext();
			toReceivers(app, intent(app, ACTION_NOTIFICATION_OPENED).putExtras(tap));
		}
	}

	private static void runOnMain(final int gen, final Runnable r) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isCurrent(gen)) {
					r.run();
				}
			}
		});
	}

	/** A form POST when body is given, otherwise a GET, through OkHttp; answers the JSON the server sent. */
	private static JSONObject request(String path, String body) throws IOException, JSONException {
		Request.Builder request = new Request.Builder().url(BASE_URL + path);
		if (body != null) {
			request.post(RequestBody.create(FORM, body));
		}
		return new JSONObject(HTTP.newCall(request.build()).execute().body().string());
	}
}
