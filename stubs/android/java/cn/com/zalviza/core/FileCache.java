/*
 * Stand-in for the capture SDK's cn.com.zalviza.core.FileCache, the buffer between the encoders
 * and the cloud uploader: frames pushed by the recorders are kept in memory, up to
 * Const.CACHE_SEGMENT_SIZE bytes (the oldest are dropped beyond that), and taken out in order.
 */
package cn.com.zalviza.core;

import java.util.LinkedList;

final class FileCache {

	/** One encoded frame: codec (153 AMR-NB, 157 AAC, Const.H264_FRAME...), data, timestamp in ms. */
	static final class Frame {
		final int codec;
		final byte[] data;
		final int timestamp;

		Frame(int codec, byte[] data, int timestamp) {
			this.codec = codec;
			this.data = data;
			this.timestamp = timestamp;
		}
	}

	private static FileCache instance = null;

	private final LinkedList<Frame> frames = new LinkedList<Frame>();
	private int size = 0;

	private FileCache() {
	}

	static synchronized FileCache getInstance() {
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;
	}

	synchronized boolean pushAudioData(int codec, byte[] buf, int off, int len, int timestamp) {
		byte[] data = new byte[len];
		System.arraycopy(buf, off, data, 0, len);
		frames.add(new Frame(codec, data, timestamp));
		size += len;
		while (size > Const.CACHE_SEGMENT_SIZE) {
			size -= frames.removeFirst().data.length;
		}
		return true;
	}

	/** The oldest frame not yet taken, or null. */
	synchronized Frame poll() {
		Frame frame = frames.poll();
		if (frame != null) {
			size -= frame.data.length;
		}
		return frame;
	}
}
