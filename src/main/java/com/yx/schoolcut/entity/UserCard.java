/*
 * Read-only card filled from JSON by field name, with getters only. It holds nickName, chatName,
 * headPic, the counts movie, follower and fan, role, school and tags.
 */
package com.yx.schoolcut.entity;

import java.util.ArrayList;

/**
 * A user's card (content of social/card/{id}; field names are the JSON keys, filled by Gson).
 * state is the signature text; followState 1 when the signed-in user follows this user; school and
 * tags as the user saved them.
 */
public class UserCard {

	private String nickName;
	private String chatName;
	private String headPic;
	private String state;
	/**
	 * These int fields stay 0 when their keys are absent from the JSON.
	 */
	private int movie;
	private int follower;
	private int followState;
	private int fan;
	private int role;
	private String school;
	/**
	 * Null, not empty, when the JSON carries no tags, so callers must check before iterating.
	 */
	private ArrayList<String> tags;

	public String getNickName() {
		return nickName;
	}

	public String getChatName() {
		return chatName;
	}

	public String getHeadPic() {
		return headPic;
	}

	public String getState() {
		return state;
	}

	public int getMovie() {
		return movie;
	}

	public int getFollower() {
		return follower;
	}

	public int getFollowState() {
		return followState;
	}

	public int getFan() {
		return fan;
	}

	public int getRole() {
		return role;
	}

	public String getSchool() {
		return school;
	}

	public ArrayList<String> getTags() {
		return tags;
	}
}
