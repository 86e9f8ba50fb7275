/*
 * Immutable value for one contact row; the id, picture and name can be read back through getters.
 */
package com.yx.schoolcut.sortlist;

import java.io.Serializable;

/**
 * One friend in the contacts list. It is passed to SortListActivity inside a Bundle, so it is
 * Serializable.
 */
public class SortModel implements Serializable {

	/**
	 * A fixed value, so instances written into a Bundle read back as this class.
	 */
	private static final long serialVersionUID = 1L;

	private int id;// 用户id (externalId)
	private String headPic;// 头像
	private String name;// 昵称
	private int followState;
	private String followStateText;// followState 的文本形式（调用方如此传入）

	public SortModel(int id, String headPic, String name, int followState, String followStateText) {
		this.id = id;
		this.headPic = headPic;
		this.name = name;
		this.followState = followState;
		this.followStateText = followStateText;
	}

	public int getId() {
		return id;
	}

	public String getHeadPic() {
		return headPic;
	}

	public String getName() {
		return name;
	}
}
