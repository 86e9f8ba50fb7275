/*
 * Stand-in for RongCloud IMLib's Conversation: a snapshot of one private conversation as the IM
 * client keeps it (the other user, the latest message and its time, the unread count).
 */
package io.rong.imlib.model;

public class Conversation {

	/**
	 * Only PRIVATE and CHATROOM here; RongCloud's ConversationType also has GROUP, DISCUSSION,
	 * SYSTEM and other types.
	 */
	public enum ConversationType {
		PRIVATE, CHATROOM
	}

	private ConversationType conversationType;
	private String targetId;
	private MessageContent latestMessage;
	private long sentTime;
	private int unreadMessageCount;

	public Conversation(ConversationType conversationType, String targetId, MessageContent latestMessage,
			long sentTime, int unreadMessageCount) {
		this.conversationType = conversationType;
		this.targetId = targetId;
		this.latestMessage = latestMessage;
		this.sentTime = sentTime;
		this.unreadMessageCount = unreadMessageCount;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public MessageContent getLatestMessage() {
		return latestMessage;
	}

	public long getSentTime() {
		return sentTime;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}
}
