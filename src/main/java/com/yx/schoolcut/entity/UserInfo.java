/*
 * Immutable viewer entry: a numeric userId with nickName and headPic, set only through the
 * constructor and read through getters.
 */
package com.yx.schoolcut.entity;

import java.io.Serializable;

/**
 * A viewer of a live room (JSON keys userId, nickName, headPic).
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userId;
	private String nickName;
	/**
	 * May be empty; CustomArrayAdapter then shows the tx drawable.
	 */
	private String headPic;

	public UserInfo(int userId, String nickName, String headPic) {
		this.userId = userId;
		this.nickName = nickName;
		this.headPic = headPic;
	}

	public int getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getHeadPic() {
		return headPic;
	}
}
