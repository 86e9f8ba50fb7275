/*
 * Shows private chats from senders who are not followed friends, starting from a list of Strange
 * rows passed in the launching intent and kept current by incoming messages. Tapping a row clears
 * its unread count, first in memory and then through RongIMClient, and opens a private chat
 * through RongIM; a long press offers a dialog that deletes the conversation and its row. The
 * activity registers with the default EventBus in onCreate and unregisters in onDestroy, and
 * onEventMainThread updates or appends rows in between. strange_list is the same list object the
 * adapter draws, so the click handlers, the dialog and the event handler all edit the displayed
 * data and redraw it with notifyDataSetChanged.
 */
package com.yx.schoolcut;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.adapter.StrangeAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.Strange;
import com.yx.schoolcut.rong.CharRoomEvent;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

//陌生人消息页面
public class StrangeNewsActivity extends MyBaseActivity implements View.OnClickListener{

	@ViewInject(R.id.listview)
	private ListView listview;
	@ViewInject(R.id.back)
	private ImageView back;
	StrangeAdapter adapter;
	Dialog dialog;
	List<Strange> strange_list = new ArrayList<Strange>();
	/**
	 * Holds target ids that already started the add-a-row path, so that path runs at most once per
	 * id. Deleting a row takes its id out again, so that sender's next message adds a new row.
	 */
	List<String> list_id = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strange_news);
		ViewUtils.inject(this);
		// Must pair with the unregister in onDestroy, or the bus keeps delivering events to a
		// finished activity.
		EventBus.getDefault().register(this);
		
		// Replaces the empty list made at the field. The launching intent must carry a
		// Serializable ArrayList of Strange under "list", and the adapter is built on this same
		// object.
		strange_list = (ArrayList<Strange>)getIntent().getExtras().getSerializable("list");
		
		adapter = new StrangeAdapter(StrangeNewsActivity.this,strange_list);
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				//进入会话界面前，将此条消息的未读数置为 0 
				strange_list.get(position).setNo_read(0);
				
				String noread_id = strange_list.get(position).getId();
				
				RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, noread_id, new RongIMClient.ResultCallback<Boolean>() {
						
					@Override
					public void onSuccess(Boolean arg0) {
						strange_list.get(position).setNo_read(0);
						adapter.notifyDataSetChanged();
					}
						
					@Override
					public void onError(RongIMClient.ErrorCode arg0) {
						
					}
				});
				
				String userId = strange_list.get(position).getId();
				startPrivateChat(userId, "");
				TabActivity.Point();
			}
		});
		
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				showDelDailog(position);
				// Returning true consumes the long press, so the item click handler does not also
				// run.
				return true;
			}
		});
	}
	
	private void showDelDailog(final int position) {
		// A new dialog on each long press, kept in the field so the delete handler can dismiss it.
		dialog = new Dialog(this, R.style.AsyncTaskDialog);
		dialog.setContentView(R.layout.delchat_dialog);
		dialog.show();
		LinearLayout delete = (LinearLayout)dialog.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("position:"+position);
				System.out.println("strange_list大小:"+strange_list.size());
				RongIMClient rongIMClient = RongIMClient.getInstance();
				// The id is read before remove(position), because after that call the same index
				// holds the next row.
				rongIMClient.removeConversation(Conversation.ConversationType.PRIVATE, strange_list.get(position).getId());
				list_id.remove(strange_list.get(position).getId());
				strange_list.remove(position);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
	}

	///开启私聊
	private void startPrivateChat(String userId, String name) {
		if (RongIM.getInstance() != null)
		RongIM.getInstance().startPrivateChat(StrangeNewsActivity.this, userId, name);
	}
	
	
	@Override
	@OnClick({R.id.back})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * Delivered on the main thread, so the adapter can be touched directly. A message from a
	 * followed friend is skipped. A stranger's message updates that stranger's row, or adds one
	 * new row when no row has the sender's id.
	 */
	public void onEventMainThread(CharRoomEvent charRoomEvent) {
		// Delivered on the main thread. After the private-type check, the handler takes one of
		// three paths: return early for a followed friend, update an existing row, or add a new
		// row.
		Message message = charRoomEvent.getMessage();
		// Live-room chat lines come through the same event; they are no stranger's messages.
		if (message.getConversationType() != Conversation.ConversationType.PRIVATE) {
			return;
		}
		MessageContent content = message.getContent();
		final TextMessage textMessage = (TextMessage) content;
		//通过message 得到消息的时间和id
		final long sentTime = message.getSentTime();
		System.out.println("陌生人界面接受到的数据:" + textMessage.getContent());
		final String msg_id = message.getTargetId();
		System.out.println("接收到的会话id:" + msg_id);
		// Followed friends' ids pass through String.valueOf so they can be compared with the
		// string target id.
		for(int i=0;i<ConversationListFragment.concerinfo_list.size();i++){
			String now_id =String.valueOf( ConversationListFragment.concerinfo_list.get(i).getId());
			//是关注好友的,不更新
			if(now_id.equals(msg_id)){
				System.out.println("555555555555");
				return;
			}
		}
		for (int k = 0; k < strange_list.size(); k++) {
			String id = strange_list.get(k).getId();
			final Strange strange = strange_list.get(k);
			// For an existing row, content and time (sent time in milliseconds, as a string) are
			// set at once. The unread count comes back asynchronously, and the list redraws only
			// when that count arrives.
			if (id.equals(msg_id)) {
				System.out.println("777777777777");
				strange.setContent(textMessage.getContent());
				strange.setTime(String.valueOf(sentTime));
				RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, msg_id, new RongIMClient.ResultCallback<Integer>() {
					@Override
					public void onSuccess(Integer no_read) {
						strange.setNo_read(no_read);
						adapter.notifyDataSetChanged();
					}
					@Override
					public void onError(RongIMClient.ErrorCode arg0) {
						
					}
				});
				return;
			}
		}
		// No row has this id yet, but a request may already be in flight. Messages A1 and A2 from
		// id "a" arrive back to back. A1 adds "a" to list_id and asks for the unread count. A2
		// finds neither a row nor a missing id, so it adds nothing. One row appears when A1's
		// callback returns.
		if(list_id.contains(msg_id)){
			System.out.println("9999999999999");
		}else{
			System.out.println("1000000000000");
			list_id.add(msg_id);
			RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, msg_id, new RongIMClient.ResultCallback<Integer>() {
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					System.out.println("十一:"+errorCode);
				}

				@Override
				public void onSuccess(Integer no_read) {
					System.out.println("1212121212");
					// Content and time come from the final copies taken when the event arrived,
					// not from when the callback runs.
					Strange strange = new Strange(msg_id, "", "", textMessage.getContent(), String.valueOf(sentTime), no_read);
					strange_list.add(strange);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

}
