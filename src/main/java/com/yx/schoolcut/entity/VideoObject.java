/*
 * Serializable video entry whose nineteen fields are all set by one constructor. Only audience and
 * praise have setters, so those counts can be updated in place while everything else stays as
 * built. ClassVideo reuses this constructor unchanged.
 */
package com.yx.schoolcut.entity;

import java.io.Serializable;

/**
 * A video or live broadcast of the square and of a user's page (contentList items of
 * video/videoList; field names are the JSON keys). Serializable: the cached square page is stored
 * with Utils.SceneList2String.
 */
public class VideoObject implements Serializable {

	/**
	 * Java serialization checks this id when reading a stored copy, so changing it makes a cached
	 * page fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String hashed_id;
	private String userId;
	private String userName;
	private String pic;
	private String url;
	private String size;
	private String title;
	private int audience;
	private int praise;
	private int state;
	private String path;
	private String groupId;
	/**
	 * A long number, unlike the text times of Strange and SystemMsg.
	 */
	private long createTime;
	private String duration;
	private int type;
	private String typePic;
	private int screenType;
	private String m3u8Url;

	/**
	 * Arguments are positional and twelve of them are Strings, so two swapped String arguments
	 * still compile and land in the wrong fields.
	 */
	public VideoObject(int id, String hashed_id, String userId, String userName, String pic, String url, String size, String title, int audience, int praise, int state, String path, String groupId, long createTime, String duration, int type, String typePic, int screenType, String m3u8Url) {
		this.id = id;
		this.hashed_id = hashed_id;
		this.userId = userId;
		this.userName = userName;
		this.pic = pic;
		this.url = url;
		this.size = size;
		this.title = title;
		this.audience = audience;
		this.praise = praise;
		this.state = state;
		this.path = path;
		this.groupId = groupId;
		this.createTime = createTime;
		this.duration = duration;
		this.type = type;
		this.typePic = typePic;
		this.screenType = screenType;
		this.m3u8Url = m3u8Url;
	}

	public int getId() {
		return id;
	}

	public String getHashed_id() {
		return hashed_id;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPic() {
		return pic;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public int getAudience() {
		return audience;
	}

	/**
	 * Changing the count here alters this object for every list holding it; a stored copy keeps
	 * the old value until it is stored again.
	 */
	public void setAudience(int audience) {
		this.audience = audience;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	public int getState() {
		return state;
	}

	public String getPath() {
		return path;
	}

	public String getGroupId() {
		return groupId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getDuration() {
		return duration;
	}

	public int getType() {
		return type;
	}

	public String getTypePic() {
		return typePic;
	}

	public int getScreenType() {
		return screenType;
	}
}
