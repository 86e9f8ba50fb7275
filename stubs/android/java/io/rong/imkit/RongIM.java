/*
 * Stand-in for RongCloud IMKit's RongIM: the app-facing entry of the IM client. It hands on to
 * io.rong.imlib.RongIMClient (the working client of the stub server's IM endpoints) and opens the
 * stand-in's own private chat screen, io.rong.imkit.ConversationActivity (declared in the manifest).
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.rong.imlib.RongIMClient;

public class RongIM {
	private static final RongIM instance = new RongIM();

	private RongIM() {
	}

	/**
	 * Only passes the context on to RongIMClient.init and reads no app key, unlike RongCloud's
	 * init, which takes the key from the manifest.
	 */
	public static void init(Context context) {
		RongIMClient.init(context);
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.connect(token, callback);
	}

	public static RongIM getInstance() {
		return instance;
	}

	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		RongIMClient.setOnReceiveMessageListener(listener);
	}

	/** Opens the chat with one user; title is shown above the messages (the user id when empty). */
	public void startPrivateChat(Context context, String targetUserId, String title) {
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.putExtra(ConversationActivity.EXTRA_TARGET_ID, targetUserId);
		intent.putExtra(ConversationActivity.EXTRA_TITLE, title);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void logout() {
		RongIMClient.getInstance().logout();
	}
}
