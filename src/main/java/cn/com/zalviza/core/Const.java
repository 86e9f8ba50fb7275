/*
 * Shared constants for the recording and cache code: message type codes, default video size and
 * frame rate, storage paths and names, buffer and segment sizes, the AMR file header and frame
 * type codes.
 */
package cn.com.zalviza.core;

public final class Const {


	static final int CLIENT_VERSION = 458;
	
	static final int MV_AUDIO_BUFFER_LENGTH = 1024;

	public static class MSG_TYPES {
		public static final int MV_RECEIVED_CAMERA_DATA = 0x2711;
		public static final int MV_RECEIVED_VIDEO_DATA = 0x271B;
		public static final int MV_RECEIVED_AUDIO_DATA = 0x271C;

		public static final int MV_RECEIVED_FILE_DATA = 0x271D;
	}
	
	public static final int DEFUALT_VIDEO_WIDTH = 320;
	public static final int DEFUALT_VIDEO_HEIGHT = 240;
	public static final int DEFUALT_FPS = 30;


	static final String VIDEO_FNAME = "xpai.3gp";
	static final String VIDEO_FILE_EXTENSION = ".mp4";
	static final String VIDEO_DIR = "/sdcard/xpai/";
	static final int READ_BUFFER_SIZE = 4096;

	
	
	static final String CACHE_DIR = "/sdcard/xpai/";

	public static class LOG_TAGS {
		public static final String MV_FILE_CACHE_WRITER_TAG = "MV_FILE_CACHE_WRITER";
	}

	/**
	 * Six-byte AMR file magic, the ASCII text #!AMR followed by a newline.
	 */
	static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', 0x0A };

	
	static final int H264_FRAME = 113;
	static final int MPEG2_FRAME = 111;
	static final int MPEG4_FRAME = 106;
	

	// for mv cache
	static final String MV_CACHE_NAME = "mv_cache.";
	static final String MV_PHOTO_NAME = "mv_photo.jpg";
	static final int AMR_PKT_LENGTH = 32;

	/**
	 * 1024 * 1000 gives 1,024,000 bytes, not the binary 1,048,576.
	 */
	static final int CACHE_SEGMENT_SIZE = 1024 * 1000;

}
