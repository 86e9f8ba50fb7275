/*
 * Chat row whose id, nickname and message text are fixed at construction; only avatar can change
 * afterwards, through setAvatar.
 */
package com.yx.schoolcut.entity;

/**
 * A row of a live room's chat. avatar caches the sender's avatar url ("no" when the
 * sender has none; null or "" while not loaded yet).
 */
public class ChatRoom {

	private String id;
	private String nickname;
	private String avatar;
	private String concent;

	public ChatRoom(String id, String nickname, String avatar, String concent) {
		this.id = id;
		this.nickname = nickname;
		this.avatar = avatar;
		this.concent = concent;
	}

	public String getId() {
		return id;
	}

	public String getAvatar() {
		return avatar;
	}

	/**
	 * Replaces the avatar on this object in place, so every list holding the same row sees the new
	 * value.
	 */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getConcent() {
		return concent;
	}
}
