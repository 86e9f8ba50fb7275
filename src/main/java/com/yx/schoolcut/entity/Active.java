/*
 * Immutable activity entry built by one constructor with its id, title, type, picture, page url
 * and createTime. There are no setters, so a changed entry must be built anew.
 */
package com.yx.schoolcut.entity;

/**
 * An activity of the activity list (contentList items of the activity list).
 */
public class Active {

	private int id;
	private String title;
	private int type;
	private String pic;
	private String url;
	private long createTime;

	public Active(int id, String title, int type, String pic, String url, long createTime) {
		this.id = id;
		this.title = title;
		this.type = type;
		this.pic = pic;
		this.url = url;
		this.createTime = createTime;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public String getPic() {
		return pic;
	}

	public String getUrl() {
		return url;
	}

	public long getCreateTime() {
		return createTime;
	}
}
