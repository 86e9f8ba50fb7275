/*
 * Stand-in for the capture SDK's cn.com.zalviza.core.RecorderFile: a file that MediaRecorder
 * writes through getFD() while the recorder's worker reads it back through getDataInputStream().
 * The stream waits at the end of what has been written for more to come; it ends when the file is
 * released or when nothing new has been written for IDLE_TIMEOUT ms (the writer has stopped).
 */
package cn.com.zalviza.core;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class RecorderFile {
	private static final String TAG = "RecorderFile";
	static final int IDLE_TIMEOUT = 3000;

	private File file = null;
	private FileOutputStream out = null;
	private DataInputStream dis = null;
	private volatile boolean released = true;

	/** Creates a new, empty file (video: for the video encoder, else for audio). */
	boolean prepare(boolean video) {
		release();
		try {
			file = File.createTempFile(Const.MV_CACHE_NAME + (video ? "video" : "audio"), null);
			out = new FileOutputStream(file);
			dis = new DataInputStream(new TailStream(new FileInputStream(file)));
			released = false;
			return true;
		} catch (IOException e) {
			Log.e(TAG, "prepare fail: " + e);
			release();
			return false;
		}
	}

	FileDescriptor getFD() {
		try {
			return out == null ? null : out.getFD();
		} catch (IOException e) {
			return null;
		}
	}

	DataInputStream getDataInputStream() {
		return dis;
	}

	void release() {
		released = true;
		try {
			if (out != null) {
				out.close();
			}
			if (dis != null) {
				dis.close();
			}
		} catch (IOException e) {
		}
		out = null;
		dis = null;
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	private final class TailStream extends InputStream {
		private final FileInputStream in;

		TailStream(FileInputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			long idleSince = System.currentTimeMillis();
			while (true) {
				if (released) {
					return -1;
				}
				int n = in.read(b, off, len);
				if (n > 0 || len == 0) {
					return n;
				}
				if (System.currentTimeMillis() - idleSince > IDLE_TIMEOUT) {
					return -1;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return -1;
				}
			}
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
