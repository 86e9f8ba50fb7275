/*
 * Stand-in for RongCloud IMKit's private chat screen: the screen RongIM.startPrivateChat opens. Its
 * views are built in code (no resources): a title, the messages exchanged with the user, a text box
 * and a Send button. Messages go through RongIMClient; new ones from this user show up while the
 * screen is open and count as read. Extras: "targetId", "title".
 */
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class ConversationActivity extends Activity implements RongIMClient.OnReceiveMessageListener {
	public static final String EXTRA_TARGET_ID = "targetId";
	public static final String EXTRA_TITLE = "title";

	private String targetId;
	private String title;
	private final List<String> lines = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView listView;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		targetId = getIntent().getStringExtra(EXTRA_TARGET_ID);
		title = getIntent().getStringExtra(EXTRA_TITLE);
		if (TextUtils.isEmpty(title)) {
			title = targetId;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		TextView titleView = new TextView(this);
		titleView.setText(title);
		titleView.setTextSize(18);
		titleView.setPadding(20, 20, 20, 20);
		root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines);
		listView.setAdapter(adapter);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		input = new EditText(this);
		bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		bar.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RongIMClient.addMessageWatcher(this);
		RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, targetId);
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		RongIMClient.removeMessageWatcher(this);
	}

	@Override
	public boolean onReceived(Message message, int left) {
		if (message.getConversationType() == Conversation.ConversationType.PRIVATE
				&& targetId.equals(message.getTargetId())) {
			RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, targetId);
			refresh();
		}
		return false;
	}

	private void send() {
		String text = input.getText().toString().trim();
		if (text.length() == 0) {
			return;
		}
		RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, targetId,
				TextMessage.obtain(text), "", "", new RongIMClient.SendMessageCallback() {
					@Override
					public void onSuccess(Integer messageId) {
					}

					@Override
					public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
						Toast.makeText(ConversationActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
				}, new RongIMClient.ResultCallback<Message>() {
					@Override
					public void onSuccess(Message message) {
						input.setText("");
						refresh();
					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {
					}
				});
	}

	/** Shows the stored messages with this user, oldest first: "我: text" or "<title>: text". */
	private void refresh() {
		String me = RongIMClient.getInstance().getCurrentUserId();
		lines.clear();
		for (Message message : RongIMClient.getInstance().getMessages(Conversation.ConversationType.PRIVATE, targetId)) {
			String who = message.getSenderUserId() != null && message.getSenderUserId().equals(me) ? "我" : title;
			lines.add(who + ": " + ((TextMessage) message.getContent()).getContent());
		}
		adapter.notifyDataSetChanged();
		listView.setSelection(lines.size() - 1);
	}
}
