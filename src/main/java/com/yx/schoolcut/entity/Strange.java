/*
 * Serializable conversation entry. id, avatar and name are fixed at construction, while content,
 * time and no_read can be replaced through setters, so one object can be updated in place and
 * shown again.
 */
package com.yx.schoolcut.entity;

import java.io.Serializable;

/**
 * A private conversation with a user who is not a friend. time is the last message's
 * sent time in ms as text.
 */
public class Strange implements Serializable {

	/**
	 * Java serialization checks this id on reading; changing it makes copies saved earlier fail to
	 * load.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String avatar;
	private String name;
	private String content;
	private String time;
	private int no_read;

	public Strange(String id, String avatar, String name, String content, String time, int no_read) {
		this.id = id;
		this.avatar = avatar;
		this.name = name;
		this.content = content;
		this.time = time;
		this.no_read = no_read;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getNo_read() {
		return no_read;
	}

	public void setNo_read(int no_read) {
		this.no_read = no_read;
	}
}
