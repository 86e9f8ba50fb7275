/*
 * Serializable message value: the full constructor sets id, text, time, url, hashed_id, role and
 * m3u8Url, and getters only read them, so a message never changes after it is built.
 */
package com.yx.schoolcut.entity;

import java.io.Serializable;

/**
 * A pushed system message (a followed user started a broadcast), stored in the prefs list
 * with Utils.SceneList2String.
 */
public class SystemMsg implements Serializable {

	/**
	 * Changing this id makes messages serialized earlier fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String content;
	private String time;
	private String url;
	private String hashed_id;
	private int role;
	private String m3u8Url;

	/**
	 * Leaves every String field null and role 0.
	 */
	public SystemMsg() {
	}

	public SystemMsg(String id, String content, String time, String url, String hashed_id, int role, String m3u8Url) {
		this.id = id;
		this.content = content;
		this.time = time;
		this.url = url;
		this.hashed_id = hashed_id;
		this.role = role;
		this.m3u8Url = m3u8Url;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}

	public String getUrl() {
		return url;
	}

	public String getHashed_id() {
		return hashed_id;
	}

	public int getRole() {
		return role;
	}

	public String getM3u8Url() {
		return m3u8Url;
	}
}
