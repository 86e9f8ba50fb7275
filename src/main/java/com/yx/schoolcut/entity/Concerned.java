/*
 * Follow-list row filled by field name from JSON, with no constructor of its own. Only followState
 * has a setter, so following or unfollowing can update the row in place.
 */
package com.yx.schoolcut.entity;

/**
 * A row of the follow and fan lists (contentList items; field names are the JSON keys).
 */
public class Concerned {

	private int externalId;
	private String nickName;
	private String headPic;
	private int followState;

	public int getExternalId() {
		return externalId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getHeadPic() {
		return headPic;
	}

	public int getFollowState() {
		return followState;
	}

	public void setFollowState(int followState) {
		this.followState = followState;
	}
}
