/*
 * Working replacement for RongCloud IMLib's RongIMClient: a small client of the stub server's IM
 * endpoints under http://app.videoapp.example/im/ (connect, join, quit, send, poll). While connected
 * a background thread polls for new messages every 500 ms and hands them, on the main thread, to the
 * registered OnReceiveMessageListener. Private conversations of the connected user (their messages,
 * latest message and unread count) are kept here and saved in the app's SharedPreferences file
 * "rong_im"; chat room messages are only handed on. All callbacks run on the main thread.
 */
package io.rong.imlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

/**
 * Keeps conversations in SharedPreferences and gets new messages by polling over HTTP; the
 * RongCloud client does neither, working through its own connection and local database.
 */
public class RongIMClient {
	private static final String BASE_URL = "http://app.videoapp.example/im/";
	private static final OkHttpClient HTTP = new OkHttpClient();
	private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
	private static final String TEXT_OBJECT_NAME = "RC:TxtMsg";
	private static final long POLL_INTERVAL = 500;
	private static final String PREFS = "rong_im";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final RongIMClient instance = new RongIMClient();

	/** Runs connect, join, quit and send one after another, so they reach the server in call order. */
	private static final ExecutorService requests = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "rong-requests");
			t.setDaemon(true);
			return t;
		}
	});

	private static Context appContext;
	private static OnReceiveMessageListener receiveListener;
	private static final List<OnReceiveMessageListener> watchers = new ArrayList<OnReceiveMessageListener>();

	/** Bumped by init, connect and logout: results and polls of an older generation are dropped. */
	private static int generation;
	private static Thread pollThread;
	private static String token;
	private static String userId;
	private static long lastMessageId;
	private static final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();

	/** One private conversation: the other user and the messages exchanged, oldest first. */
	private static class Chat {
		String targetId;
		int unread;
		List<Message> messages = new ArrayList<Message>();

		Chat(String targetId) {
			this.targetId = targetId;
		}
	}

	/**
	 * Only three codes here, while RongCloud's ErrorCode has many more, each with its own numeric
	 * value.
	 */
	public enum ErrorCode {
		/** Not connected, or the server no longer knows the token. */
		NOT_CONNECTED,
		/** The server could not be reached. */
		NET_UNAVAILABLE,
		/** The server refused the request. */
		REJECTED
	}

	public interface OnReceiveMessageListener {
		/** left: how many messages of the same batch are still to come. */
		boolean onReceived(Message message, int left);
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class ConnectCallback extends ResultCallback<String> {
		/** The server does not know the token. */
		public abstract void onTokenIncorrect();
	}

	public static abstract class OperationCallback {
		public abstract void onSuccess();

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class SendMessageCallback {
		public abstract void onSuccess(Integer messageId);

		public abstract void onError(Integer messageId, ErrorCode errorCode);
	}

	private RongIMClient() {
	}

	public static RongIMClient getInstance() {
		return instance;
	}

	/**
	 * Binds the client to the application. A new application (a new start) drops the previous
	 * connection, conversations and listeners; calling it again with the same application does nothing.
	 */
	public static void init(Context context) {
		// Takes no app key here, unlike RongCloud's init, which reads one from the manifest or
		// takes it as an argument.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (RongIMClient.class) {
			if (app == appContext) {
				return;
			}
			appContext = app;
			stopPolling();
			token = null;
			userId = null;
			lastMessageId = 0;
			chats.clear();
			receiveListener = null;
			watchers.clear();
		}
	}

	/**
	 * Connects with the IM token the app server handed out: onSuccess(userId) on success,
	 * onTokenIncorrect when the server does not know the token, onError when it can't be reached.
	 */
	public static void connect(final String imToken, final ConnectCallback callback) {
		final int gen;
		synchronized (RongIMClient.class) {
			stopPolling();
			gen = generation;
		}
		requests.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject res;
				try {
					res = request("connect", form("token", imToken));
				} catch (Exception e) {
					disconnected(gen);
					postError(callback, ErrorCode.NET_UNAVAILABLE);
					return;
				}
				if (res.optInt("code") != 200) {
					disconnected(gen);
					runOnMain(new Runnable() {
						@Override
						public void run() {
							callback.onTokenIncorrect();
						}
					});
					return;
				}
				final String uid = res.optString("userId");
				runOnMain(new Runnable() {
					@Override
					public void run() {
						synchronized (RongIMClient.class) {
							if (gen != generation) {
								return;
							}
							if (!uid.equals(userId)) {
								load(uid);
							}
							token = imToken;
							userId = uid;
							startPolling();
						}
						callback.onSuccess(uid);
					}
				});
			}
		});
	}

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	/** For the stand-in's chat screen: also told of each received message, before the app's listener. */
	public static void addMessageWatcher(OnReceiveMessageListener watcher) {
		watchers.add(watcher);
	}

	public static void removeMessageWatcher(OnReceiveMessageListener watcher) {
		watchers.remove(watcher);
	}

	public String getCurrentUserId() {
		return userId;
	}

	/**
	 * defMessageCount is ignored, so no earlier room messages are fetched on join; RongCloud pulls
	 * that many recent messages when joining.
	 */
	public void joinChatRoom(String chatroomId, int defMessageCount, OperationCallback callback) {
		roomRequest("join", chatroomId, callback);
	}

	public void quitChatRoom(String chatroomId, OperationCallback callback) {
		roomRequest("quit", chatroomId, callback);
	}

	private void roomRequest(final String path, final String chatroomId, final OperationCallback callback) {
		final String t = token;
		requests.execute(new Runnable() {
			@Override
			public void run() {
				ErrorCode error = ErrorCode.NOT_CONNECTED;
				if (t != null) {
					try {
						JSONObject res = request(path, form("token", t, "roomId", chatroomId));
						if (res.optInt("code") == 200) {
							runOnMain(new Runnable() {
								@Override
								public void run() {
									callback.onSuccess();
								}
							});
							return;
						}
						error = res.optInt("code") == 401 ? ErrorCode.NOT_CONNECTED : ErrorCode.REJECTED;
					} catch (Exception e) {
						error = ErrorCode.NET_UNAVAILABLE;
					}
				}
				final ErrorCode code = error;
				runOnMain(new Runnable() {
					@Override
					public void run() {
						callback.onError(code);
					}
				});
			}
		});
	}

	/**
	 * Sends a message. Once the server has taken it, a private message is added to its conversation,
	 * resultCallback gets the stored message and callback the message id; otherwise both get the error.
	 */
	public void sendMessage(final Conversation.ConversationType type, final String targetId,
			final MessageContent content, String pushContent, String pushData,
			final SendMessageCallback callback, final ResultCallback<Message> resultCallback) {
		// pushContent and pushData are ignored, so no push text is set, and every content goes out
		// as RC:TxtMsg whatever its class; RongCloud uses both for push and sends each content's
		// own object name.
		final String t = token;
		final String me = userId;
		final int gen = generation;
		requests.execute(new Runnable() {
			@Override
			public void run() {
				ErrorCode error = ErrorCode.NOT_CONNECTED;
				if (t != null) {
					try {
						JSONObject res = request("send", form("token", t, "type", type.name(), "targetId", targetId,
								"objectName", TEXT_OBJECT_NAME, "content", new String(content.encode(), UTF8)));
						if (res.optInt("code") == 200) {
							final Message message = new Message(res.optInt("messageId"), type, targetId, me, content,
									res.optLong("sentTime", System.currentTimeMillis()));
							runOnMain(new Runnable() {
								@Override
								public void run() {
									synchronized (RongIMClient.class) {
										if (type == Conversation.ConversationType.PRIVATE && gen == generation) {
											record(message, false);
											save();
										}
									}
									resultCallback.onSuccess(message);
									callback.onSuccess(message.getMessageId());
								}
							});
							return;
						}
						error = res.optInt("code") == 401 ? ErrorCode.NOT_CONNECTED : ErrorCode.REJECTED;
					} catch (Exception e) {
						error = ErrorCode.NET_UNAVAILABLE;
					}
				}
				final ErrorCode code = error;
				runOnMain(new Runnable() {
					@Override
					public void run() {
						// The message id on failure is always 0 here; RongCloud reports the id of
						// the message it stored locally before sending.
						callback.onError(0, code);
						resultCallback.onError(code);
					}
				});
			}
		});
	}

	/** The private conversations of the connected user, latest first. */
	public List<Conversation> getConversationList() {
		List<Conversation> list = new ArrayList<Conversation>();
		synchronized (RongIMClient.class) {
			for (Chat chat : chats.values()) {
				Message latest = chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
				list.add(new Conversation(Conversation.ConversationType.PRIVATE, chat.targetId,
						latest == null ? null : latest.getContent(), latest == null ? 0 : latest.getSentTime(),
						chat.unread));
			}
		}
		Collections.sort(list, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				return a.getSentTime() < b.getSentTime() ? 1 : (a.getSentTime() > b.getSentTime() ? -1 : 0);
			}
		});
		return list;
	}

	/** The stored messages with one user, oldest first. */
	public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
		synchronized (RongIMClient.class) {
			Chat chat = type == Conversation.ConversationType.PRIVATE ? chats.get(targetId) : null;
			return chat == null ? new ArrayList<Message>() : new ArrayList<Message>(chat.messages);
		}
	}

	public int getTotalUnreadCount() {
		int total = 0;
		synchronized (RongIMClient.class) {
			for (Chat chat : chats.values()) {
				total += chat.unread;
			}
		}
		return total;
	}

	public void getUnreadCount(Conversation.ConversationType type, String targetId,
			final ResultCallback<Integer> callback) {
		final int count;
		synchronized (RongIMClient.class) {
			Chat chat = type == Conversation.ConversationType.PRIVATE ? chats.get(targetId) : null;
			count = chat == null ? 0 : chat.unread;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(count);
			}
		});
	}

	public boolean clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
		synchronized (RongIMClient.class) {
			Chat chat = type == Conversation.ConversationType.PRIVATE ? chats.get(targetId) : null;
			if (chat == null) {
				return false;
			}
			chat.unread = 0;
			save();
			return true;
		}
	}

	public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
			final ResultCallback<Boolean> callback) {
		final boolean cleared = clearMessagesUnreadStatus(type, targetId);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(cleared);
			}
		});
	}

	public boolean removeConversation(Conversation.ConversationType type, String targetId) {
		synchronized (RongIMClient.class) {
			if (type != Conversation.ConversationType.PRIVATE || chats.remove(targetId) == null) {
				return false;
			}
			save();
			return true;
		}
	}

	/** Disconnects: polling stops and the user's conversations are put away until the next connect. */
	public void logout() {
		synchronized (RongIMClient.class) {
			stopPolling();
			token = null;
			userId = null;
			lastMessageId = 0;
			chats.clear();
		}
	}

	// ---- polling ----

	private static void disconnected(int gen) {
		synchronized (RongIMClient.class) {
			if (gen == generation) {
				token = null;
			}
		}
	}

	/** Ends the current poll thread (if any) and makes pending results stale. Caller holds the lock. */
	private static void stopPolling() {
		generation++;
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
	}

	/** Caller holds the lock. */
	private static void startPolling() {
		final int gen = generation;
		final String t = token;
		final long after = lastMessageId;
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				long mark = after;
				while (isCurrent(gen)) {
					try {
						JSONObject res = request("poll?token=" + URLEncoder.encode(t, "UTF-8") + "&after=" + mark, null);
						JSONArray array = res.optJSONArray("messages");
						if (res.optInt("code") == 200 && array != null && array.length() > 0) {
							List<Message> batch = new ArrayList<Message>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject o = array.getJSONObject(i);
								mark = Math.max(mark, o.optLong("messageId"));
								Message message = parse(o);
								if (message != null) {
									batch.add(message);
								}
							}
							deliver(gen, batch, mark);
						}
					} catch (Exception e) {
						// server not reachable or a bad answer: ask again on the next round
					}
					try {
						Thread.sleep(POLL_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "rong-poll");
		pollThread.setDaemon(true);
		pollThread.start();
	}

	private static synchronized boolean isCurrent(int gen) {
		return gen == generation;
	}

	private static Message parse(JSONObject o) {
		String type = o.optString("type");
		Conversation.ConversationType conversationType;
		if ("PRIVATE".equals(type)) {
			conversationType = Conversation.ConversationType.PRIVATE;
		} else if ("CHATROOM".equals(type)) {
			conversationType = Conversation.ConversationType.CHATROOM;
		} else {
			return null;
		}
		// Anything other than a text message is dropped here, while RongCloud hands on every
		// registered message type.
		if (!TEXT_OBJECT_NAME.equals(o.optString("objectName", TEXT_OBJECT_NAME))) {
			return null;
		}
		return new Message(o.optInt("messageId"), conversationType, o.optString("targetId"),
				o.optString("senderUserId"), new TextMessage(o.optString("content").getBytes(UTF8)),
				o.optLong("sentTime"));
	}

	/** On the main thread: store the private messages, then tell the watchers and the listener. */
	private static void deliver(final int gen, final List<Message> batch, final long mark) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				synchronized (RongIMClient.class) {
					if (gen != generation) {
						return;
					}
					for (Message message : batch) {
						if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
							record(message, true);
						}
					}
					lastMessageId = Math.max(lastMessageId, mark);
					save();
				}
				int left = batch.size();
				for (Message message : batch) {
					left--;
					for (OnReceiveMessageListener watcher : new ArrayList<OnReceiveMessageListener>(watchers)) {
						watcher.onReceived(message, left);
					}
					if (receiveListener != null) {
						receiveListener.onReceived(message, left);
					}
				}
			}
		});
	}

	// ---- conversations ----

	/** Adds a private message to its conversation, which becomes the latest. Caller holds the lock. */
	private static void record(Message message, boolean incoming) {
		Chat chat = chats.remove(message.getTargetId());
		if (chat == null) {
			chat = new Chat(message.getTargetId());
		}
		chat.messages.add(message);
		if (incoming) {
			chat.unread++;
		}
		chats.put(chat.targetId, chat);
	}

	private static SharedPreferences prefs() {
		return appContext == null ? null : appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Loads the saved conversations of a user. Caller holds the lock. */
	private static void load(String uid) {
		chats.clear();
		lastMessageId = 0;
		SharedPreferences sp = prefs();
		if (sp == null) {
			return;
		}
		try {
			JSONObject store = new JSONObject(sp.getString("store_" + uid, "{}"));
			lastMessageId = store.optLong("last");
			JSONArray list = store.optJSONArray("chats");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject c = list.getJSONObject(i);
				Chat chat = new Chat(c.getString("target"));
				chat.unread = c.optInt("unread");
				JSONArray messages = c.getJSONArray("messages");
				for (int j = 0; j < messages.length(); j++) {
					JSONObject m = messages.getJSONObject(j);
					chat.messages.add(new Message(m.optInt("id"), Conversation.ConversationType.PRIVATE, chat.targetId,
							m.optString("sender"), new TextMessage(m.optString("content").getBytes(UTF8)),
							m.optLong("sentTime")));
				}
				chats.put(chat.targetId, chat);
			}
		} catch (JSONException e) {
			// a damaged store starts empty
			chats.clear();
		}
	}

	/** Saves the connected user's conversations. Caller holds the lock. */
	private static void save() {
		SharedPreferences sp = prefs();
		if (sp == null || userId == null) {
			return;
		}
		try {
			JSONArray list = new JSONArray();
			for (Chat chat : chats.values()) {
				JSONArray messages = new JSONArray();
				for (Message m : chat.messages) {
					messages.put(new JSONObject().put("id", m.getMessageId()).put("sender", m.getSenderUserId())
							.put("content", new String(m.getContent().encode(), UTF8)).put("sentTime", m.getSentTime()));
				}
				list.put(new JSONObject().put("target", chat.targetId).put("unread", chat.unread).put("messages", messages));
			}
			JSONObject store = new JSONObject().put("last", lastMessageId).put("chats", list);
			sp.edit().putString("store_" + userId, store.toString()).apply();
		} catch (JSONException e) {
			// only Strings and numbers are put
		}
	}

	// ---- HTTP ----

	private static String form(String... pairs) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	/** A form POST when body is given, otherwise a GET, through OkHttp; answers the JSON the server sent. */
	private static JSONObject request(String path, String body) throws IOException, JSONException {
		Request.Builder request = new Request.Builder().url(BASE_URL + path);
		if (body != null) {
			request.post(RequestBody.create(FORM, body));
		}
		return new JSONObject(HTTP.newCall(request.build()).execute().body().string());
	}

	private static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void postError(final ConnectCallback callback, final ErrorCode code) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callback.onError(code);
			}
		});
	}
}
