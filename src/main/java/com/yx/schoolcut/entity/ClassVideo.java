/*
 * Adds nothing to VideoObject: the constructor hands all nineteen values on in the same order, so
 * a ClassVideo holds and serializes the same fields.
 */
package com.yx.schoolcut.entity;

/**
 * A video or live broadcast of the class page; the same JSON items as VideoObject.
 */
public class ClassVideo extends VideoObject {

	/**
	 * Each Serializable class carries its own id; a fixed one keeps stored copies readable after
	 * the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public ClassVideo(int id, String hashed_id, String userId, String userName, String pic, String url, String size, String title, int audience, int praise, int state, String path, String groupId, long createTime, String duration, int type, String typePic, int screenType, String m3u8Url) {
		super(id, hashed_id, userId, userName, pic, url, size, title, audience, praise, state, path, groupId, createTime, duration, type, typePic, screenType, m3u8Url);
	}
}
