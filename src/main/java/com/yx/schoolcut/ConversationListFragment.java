/*
 * Builds the message screen by splitting the user's chat conversations into followed friends,
 * which are listed here, and strangers, which only light a red dot and are handed on to another
 * screen. onResume and onHiddenChanged call LoadFansData, which fetches the follow list, keeps
 * only mutual follows in concerinfo_list, and then calls LoadChatData. LoadChatData reads the
 * RongIM conversations and sorts them into friend_list and strangeList by matching target ids
 * against list_id. EventBus delivers incoming messages to onEventMainThread, which updates the
 * matching row in place. The conversation, friend and stranger lists are static, so every instance
 * shares them.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yx.schoolcut.adapter.ConversationListAdapter;
import com.yx.schoolcut.base.MyFragment;
import com.yx.schoolcut.entity.Share;
import com.yx.schoolcut.entity.Strange;
import com.yx.schoolcut.entity.SystemMsg;
import com.yx.schoolcut.rong.CharRoomEvent;
import com.yx.schoolcut.sortlist.SortModel;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话列表
 */
public class ConversationListFragment extends MyFragment implements
		View.OnClickListener {
	HttpUtils http = new HttpUtils();
	/**
	 * The ids of everyone in concerinfo_list, as strings. LoadChatData rebuilds it, and it decides
	 * whether a conversation is a friend or a stranger.
	 */
	private List<String> list_id = new ArrayList<String>();
	ConversationListAdapter adapter;
	@ViewInject(R.id.listview)
	private ListView listview;
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.strange_news)
	LinearLayout strange_news;
	@ViewInject(R.id.mail_list)
	private TextView mail_list;
	@ViewInject(R.id.system)
	LinearLayout system_lay;
	@ViewInject(R.id.system_red)
	LinearLayout system_red;
	@ViewInject(R.id.strange_msg_diaplay)
	LinearLayout strange_msg_diaplay;
	Intent intent;
	Bundle bundle;
	String headPic;
	String nickName;
	Message message;
	/**
	 * Reassigned on each load to the list returned by the RongIM client; it stays empty when the
	 * client is not ready.
	 */
	public static List<Conversation> ConversationList = new ArrayList<Conversation>();
	public static ArrayList<SortModel> concerinfo_list = new ArrayList<SortModel>();// 好友列表
	public static List<Strange> friend_list = new ArrayList<Strange>();// 好友的聊天信息
	SystemMsg system_msg = new SystemMsg();
	public static ArrayList<Strange> strangeList = new ArrayList<Strange>();// 陌生人信息
	ArrayList<SystemMsg> system_list = new ArrayList<SystemMsg>();
	/** 删除聊天dialog */
	Dialog dialog;
	/**
	 * 0 until the adapter has been created; after that, reloads only notify the adapter.
	 */
	int first = 0;
	int no_reading = 0;
	String userid;

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_msg, null);
		ViewUtils.inject(this, v);
		// StrictMode exists from API 9 on; permitting everything lets this thread do disk and
		// network work without a StrictMode violation.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Paired with unregister in onDestroyView, so each view creation registers once and
		// EventBus does not reject a second registration.
		EventBus.getDefault().register(this);

		Log.v("tag", "onCreateView");
		return v;
	}

	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("tag", "onActivityCreated");

	}

	private void LoadChatData() {
		// The lists are cleared in place rather than replaced, so the adapter, which holds
		// friend_list, sees the new contents after notifyDataSetChanged.
		ConversationList.clear();
		friend_list.clear();
		strangeList.clear();
		list_id.clear();

		if (RongIM.getInstance() != null
				&& RongIM.getInstance().getRongIMClient() != null
				&& RongIM.getInstance().getRongIMClient().getConversationList() != null) {
			ConversationList = RongIM.getInstance().getRongIMClient()
					.getConversationList();
		}

		if (concerinfo_list != null && concerinfo_list.size() > 0) {
			Log.d("way", ConversationList.size()
					+ "-----------");
			for (int j = 0; j < concerinfo_list.size(); j++) {
				list_id.add(String.valueOf(concerinfo_list.get(j).getId()));
			}

			// Each conversation is compared with each friend, so the stranger branch runs once per
			// non-matching friend. With 3 friends and a conversation from stranger X, X is checked
			// 3 times but added once, thanks to the id checks below.
			for (int i = 0; i < ConversationList.size(); i++) {
				Log.v("tag",
						"会话数据id:"
								+ String.valueOf(ConversationList.get(i)
										.getTargetId()));
				String ConversationList_id = ConversationList.get(i)
						.getTargetId();
				for (int a = 0; a < concerinfo_list.size(); a++) {
					Log.v("tag",
							"好友数据id:"
									+ String.valueOf(concerinfo_list.get(a)
											.getId()));
					String concerinfolist_id = String.valueOf(concerinfo_list
							.get(a).getId());
					String id = ConversationList.get(i).getTargetId();
					String avatar = "";
					String name = "";
					MessageContent msg = ConversationList.get(i)
							.getLatestMessage();
					// 图片、语音等非文字消息没有文字内容
					String content = msg instanceof TextMessage ? String
							.valueOf(((TextMessage) msg).getContent()) : "";
					String time = String.valueOf(ConversationList.get(i)
							.getSentTime());
					int no_read = ConversationList.get(i)
							.getUnreadMessageCount();
					Strange strange = new Strange(id, avatar, name, content,
							time, no_read);

					// A conversation whose target id equals this friend's id is added to the shown
					// list.
					if (concerinfolist_id.equals(ConversationList_id)) {
						friend_list.add(strange);
						Log.v("tag", "haoyou数量:" + friend_list.size());
					} else {
						// Conversations that match some other friend in list_id are skipped here,
						// so they never count as strangers.
						if (!list_id.contains(strange.getId())) {
							Log.v("tag", "11111111111111111");
							// The first stranger seeds the list. Later ones are added only when
							// their id is not yet in the id snapshot, which is rebuilt from
							// strangeList on each pass.
							if (strangeList.size() == 0) {
								strangeList.add(strange);
							}
							List<String> list = new ArrayList<String>();
							list.clear();
							for (int c = 0; c < strangeList.size(); c++) {
								list.add(strangeList.get(c).getId());
							}
							for (int g = 0; g < strangeList.size(); g++) {
								if (strange.getId().equals(
										String.valueOf(strangeList.get(g)
												.getId()))) {
									Log.v("tag", "333333333333333333311");
								} else {
									if (!list.contains(strange.getId())) {
										Log.v("tag", "1222222222222222222111");
										list.add(strange.getId());
										strangeList.add(strange);
									}
								}
							}
						}
						Log.v("tag", "陌生人数量:" + strangeList.size());
					}
				}
			}
		} else {
			// With no mutual follows, every conversation is a stranger and friend_list stays
			// empty.
			for (int i = 0; i < ConversationList.size(); i++) {

				String id = String.valueOf(ConversationList.get(i)
						.getTargetId());
				String avatar = "";
				String name = "";
				MessageContent msg = ConversationList.get(i).getLatestMessage();
				String content = msg instanceof TextMessage ? ((TextMessage) msg)
						.getContent() : "";
				String time = String
						.valueOf(ConversationList.get(i).getSentTime());
				int no_read = ConversationList.get(i).getUnreadMessageCount();
				Strange strange = new Strange(id, avatar, name, content, time,
						no_read);
				strangeList.add(strange);

			}
		}
		String system_msg = Utils.getValue(getActivity(), "system_msg", "");
		// The stored flag "1" shows the system-message dot; only a click on the system row resets
		// it to "0" and hides the dot.
		if (system_msg.equals("1")) {
			system_red.setVisibility(View.VISIBLE);
		}
		if (Utils.isNotEmpty(strangeList)) {
			for (int i = 0; i < strangeList.size(); i++) {
				// The stranger dot appears if any stranger conversation has unread messages. It is
				// hidden again only when the stranger row is clicked.
				if (strangeList.get(i).getNo_read() > 0) {
					strange_msg_diaplay.setVisibility(View.VISIBLE);
				}
			}

		}
		if (first == 0) {
			adapter = new ConversationListAdapter(getActivity(), friend_list);

			listview.setAdapter(adapter);
			first = 1;
		} else {
			adapter.notifyDataSetChanged();
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final String userId = friend_list.get(position).getId();
				// The row's unread count becomes 0 only after RongIM confirms the clear. The chat
				// opens at once, without waiting for that reply.
				RongIMClient.getInstance().clearMessagesUnreadStatus(
						Conversation.ConversationType.PRIVATE, userId,
						new RongIMClient.ResultCallback<Boolean>() {

							@Override
							public void onError(RongIMClient.ErrorCode arg0) {

							}

							@Override
							public void onSuccess(Boolean arg0) {
								friend_list.get(position).setNo_read(0);
								adapter.notifyDataSetChanged();
							}

						});
				startPrivateChat(userId, "");
				TabActivity.Point();
			}
		});

		// 长按删除开始
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDialog(position);
				return true;
			}

		});
	}

	private void showDialog(final int position) {

		dialog = new Dialog(getActivity(), R.style.AsyncTaskDialog);
		dialog.setContentView(R.layout.delchat_dialog);
		dialog.show();

		LinearLayout delete = (LinearLayout) dialog
				.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the conversation from RongIM and the row from the shared friend_list at
				// the same position, then refreshes the list.
				RongIMClient
						.getInstance()
						.removeConversation(
								Conversation.ConversationType.PRIVATE,
								friend_list.get(position).getId());
				friend_list.remove(position);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

	}

	private void startPrivateChat(String userId, String title) {
		if (RongIM.getInstance() != null) {
			RongIM.getInstance()
					.startPrivateChat(getActivity(), userId, title);
		}
	}

	private void LoadFansData() {
		AsyncHttpClient client = new AsyncHttpClient();
		String token = Utils.getValue(getActivity(), "token", "");
		// The stored token goes in a header. The stored externalId must be numeric, or parseInt
		// throws before the request is made.
		client.addHeader("token", token);
		int userId = Integer.parseInt(Utils.getValue(getActivity(),
				"externalId", "").trim());
		System.out.println("获取用户信息url：" + ScConstants.Global.FRIENDS_LIST + "1"
				+ userId);
		client.get(ScConstants.Global.FANLIST + userId,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						System.out.println("好友列表:" + new String(response));

						JSONObject jo;
						try {
							jo = new JSONObject(new String(response));
							// On resCode 200 the follow list is rebuilt with only entries whose
							// followState is 1, and LoadChatData then runs with that list. Other
							// codes, failures and JSON errors leave both lists as they were.
							if (jo.optInt("resCode") == 200) {
								JSONArray ja = jo.optJSONArray("contentList");
								concerinfo_list.clear();
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jsonObj = (JSONObject) ja
											.opt(i);
									if (jsonObj.optInt("followState") == 1) {
										SortModel concerInfo = new SortModel(
												jsonObj.optInt("externalId"),
												jsonObj.optString("headPic"),
												jsonObj.optString("nickName"),
												jsonObj.optInt("followState"),
												jsonObj.optString("followState"));
										concerinfo_list.add(concerInfo);
									}
								}

								LoadChatData();

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {

					}

				});

	}

	/**
	 * EventBus calls this on the main thread, so adapter updates here are allowed.
	 */
	public void onEventMainThread(CharRoomEvent event) {

		final Message message = event.getMessage();
		// Live-room chat lines come through the same event; they are no conversation of this list.
		if (message.getConversationType() != Conversation.ConversationType.PRIVATE) {
			return;
		}
		MessageContent messageContent = message.getContent();
		// From here on the content is treated as text, and its text and sent time become the row's
		// preview.
		TextMessage textMessage = (TextMessage) messageContent;
		long sentTime = message.getSentTime();

		System.out.println("会话列表接收到的数据:" + textMessage.getContent());
		String msg_id = message.getTargetId();
		System.out.println("接收到的会话id:" + msg_id);
		for (int i = 0; i < friend_list.size(); i++) {
			String now_id = friend_list.get(i).getId();
			System.out.println("已存在的会话id:" + now_id);
			if (msg_id.equals(now_id)) {
				final Strange friend = friend_list.get(i);
				friend.setContent(textMessage.getContent());
				friend.setTime(String.valueOf(sentTime));
				// The unread count is fetched afterwards, and the list refreshes when it arrives;
				// content and time are set at once but shown only on that refresh.
				RongIMClient.getInstance().getUnreadCount(
						Conversation.ConversationType.PRIVATE, msg_id,
						new RongIMClient.ResultCallback<Integer>() {

							@Override
							public void onError(RongIMClient.ErrorCode arg0) {

							}

							@Override
							public void onSuccess(Integer no_read) {
								friend.setNo_read(no_read);
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}

						});

			}
		}
		// list_id holds the followed friends' ids (LoadChatData); anyone else is a stranger.
		if (!list_id.contains(msg_id)) {
			Strange strange = null;
			for (int j = 0; j < strangeList.size(); j++) {
				if (strangeList.get(j).getId().equals(msg_id)) {
					strange = strangeList.get(j);
				}
			}
			// A stranger who is not in strangeList yet gets a blank entry with no unread messages.
			// The unread count is filled in later but not shown here, since strangers are not on
			// this list.
			if (strange == null) {
				strange = new Strange(msg_id, "", "", "", "", 0);
				strangeList.add(strange);
			}
			final Strange stranger = strange;
			stranger.setContent(textMessage.getContent());
			stranger.setTime(String.valueOf(sentTime));
			RongIMClient.getInstance().getUnreadCount(
					Conversation.ConversationType.PRIVATE, msg_id,
					new RongIMClient.ResultCallback<Integer>() {

						@Override
						public void onError(RongIMClient.ErrorCode arg0) {

						}

						@Override
						public void onSuccess(Integer no_read) {
							stranger.setNo_read(no_read);
						}

					});
		}
	}

	@OnClick({ R.id.strange_news, R.id.system, R.id.mail_list })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mail_list:
			intent = new Intent(getActivity(), SortListActivity.class);
			bundle = new Bundle();
			// The follow list and the stranger list are passed by serialization to the next
			// screens.
			bundle.putSerializable("list", concerinfo_list);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.strange_news:
			strange_msg_diaplay.setVisibility(View.GONE);

			intent = new Intent(getActivity(), StrangeNewsActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("list", strangeList);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.system:
			// Clears the stored system-message flag, hides its dot and posts Share("1") on
			// EventBus before opening the system messages.
			Utils.saveValue(getActivity(), "system_msg", "0");
			system_red.setVisibility(View.GONE);
			EventBus.getDefault().post(new Share("1"));
			Intent intent = new Intent(getActivity(), SystemMsgActivity.class);
			startActivity(intent);
			break;
		}
	}

	public void onResume() {
		super.onResume();

		Log.v("tag", "onResume");
		// Reloads the follow list and then the conversations each time the fragment resumes.
		LoadFansData();
	}

	public void onDestroyView() {
		super.onDestroyView();
		Log.v("tag", "onDestroyView");
		EventBus.getDefault().unregister(this);
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			Log.v("tag", "隐藏当前fragment");
		} else {
			// 在 onResume中加载数据 切换页面不会再自动执行了 ,所有在这边单独初始化。
			Log.v("tag", "显示当前fragment");
			// Emptied first so that list_id and the friend split match the freshly loaded follow
			// list.
			concerinfo_list.clear();
			LoadFansData();
		}
	}
}
