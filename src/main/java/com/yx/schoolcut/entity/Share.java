/*
 * Immutable event carrying one string, set at construction, which subscribers read through
 * getShare.
 */
package com.yx.schoolcut.entity;

/**
 * EventBus event: "1" refreshes the red dot of the message tab, "refresh" reloads the square.
 */
public class Share {

	private String share;

	public Share(String share) {
		this.share = share;
	}

	public String getShare() {
		return share;
	}
}
