/*
 * Stand-in for RongCloud IMLib's MessageContent: the body of a message, encoded as UTF-8 JSON text
 * (the "content" field of the stub server's IM protocol).
 */
package io.rong.imlib.model;

/**
 * Only encode here; RongCloud's MessageContent also implements Parcelable.
 */
public abstract class MessageContent {

	public abstract byte[] encode();
}
