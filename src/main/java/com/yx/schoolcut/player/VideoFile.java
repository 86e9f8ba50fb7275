/*
 * Immutable value for one playable video; all four fields are set once in the constructor.
 */
package com.yx.schoolcut.player;

/**
 * 要播放的视频: 标题, 地址, 类型和大小.
 */
public class VideoFile {
	private String name;
	private String path;
	private String type;
	private long size;

	public VideoFile(String name, String path, String type, long size) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
