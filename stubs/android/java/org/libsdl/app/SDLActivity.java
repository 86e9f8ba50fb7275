/*
 * Stand-in for SDL's org.libsdl.app.SDLActivity with the ffplay-style Player* natives, written from
 * its only caller, org.garnebex.player.Player. No native renderer is present, so nothing is drawn
 * or heard. PlayerPrepare opens the url over HTTP and reads the stream through; its length gives
 * the duration (NOMINAL_BYTES_PER_MS, the app's default 512 kbit/s). Position, pause and seek then
 * follow a clock over that length. The only codes sent to the handler are Player.MSG_OPEN_OK and
 * Player.MSG_OPEN_ERROR; never the ones the screens use for their own messages.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.garnebex.player.Player;

/**
 * A plain class here; SDL's SDLActivity extends Activity and loads the native libraries behind its
 * native methods.
 */
public class SDLActivity {
	private static final String TAG = "SDLActivity";
	/** 512 kbit/s. */
	static final int NOMINAL_BYTES_PER_MS = 64;
	static final int TIMEOUT = 10000;

	public static Handler handler;
	public static Context context;
	public static SurfaceView surfaceView;

	private static final Object lock = new Object();
	private static boolean quit = false;
	private static boolean opened = false;
	private static boolean paused = false;
	private static int duration = 0;
	// position = basePosition + time played since baseTime (while not paused), at most duration
	private static int basePosition = 0;
	private static long baseTime = 0;
	private static int fullscreenMode = 0;

	public static void PlayerInit(String[] argv) {
		synchronized (lock) {
			quit = false;
			opened = false;
			paused = false;
			duration = 0;
			basePosition = 0;
		}
	}

	public static void nativeInit() {
	}

	/** Opens url over HTTP and reads it through; sends MSG_OPEN_OK or MSG_OPEN_ERROR. */
	public static void PlayerPrepare(String url) {
		long length = 0;
		boolean ok;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			try {
				int code = conn.getResponseCode();
				ok = code >= 200 && code < 300;
				if (ok) {
					InputStream in = conn.getInputStream();
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						length += n;
					}
					in.close();
				} else {
					Log.e(TAG, "open " + url + ": HTTP " + code);
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "open " + url + ": " + e);
			ok = false;
		}
		synchronized (lock) {
			if (quit) {
				return;
			}
			if (ok) {
				duration = (int) (length / NOMINAL_BYTES_PER_MS);
				basePosition = 0;
				baseTime = System.currentTimeMillis();
				paused = false;
				opened = true;
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(ok ? Player.MSG_OPEN_OK : Player.MSG_OPEN_ERROR);
		}
	}

	/** Plays until nativeQuit; returns at once when the stream could not be opened. */
	public static void PlayerMain() {
		synchronized (lock) {
			while (opened && !quit) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
			opened = false;
		}
	}

	/**
	 * A native method in SDL; here it only marks quit, which ends PlayerMain's wait and makes a
	 * later PlayerPrepare send nothing.
	 */
	public static void nativeQuit() {
		synchronized (lock) {
			quit = true;
			lock.notifyAll();
		}
	}

	/**
	 * Both do nothing here, unlike SDL, where these native methods pause and resume the native
	 * side.
	 */
	public static void nativePause() {
	}

	public static void nativeResume() {
	}

	private static int position() {
		if (!opened) {
			return 0;
		}
		long pos = basePosition;
		if (!paused) {
			pos += System.currentTimeMillis() - baseTime;
		}
		return (int) Math.min(pos, duration);
	}

	public static int PlayerGetDuration() {
		synchronized (lock) {
			return duration;
		}
	}

	public static int PlayergetCurrentPosition() {
		synchronized (lock) {
			return position();
		}
	}

	public static int PlayerIsPlay() {
		synchronized (lock) {
			return opened && !paused ? 1 : 0;
		}
	}

	/** Toggles between playing and paused. */
	public static void PlayerPause() {
		synchronized (lock) {
			if (!opened) {
				return;
			}
			basePosition = position();
			baseTime = System.currentTimeMillis();
			paused = !paused;
		}
	}

	public static void PlayerSeekTo(int msec) {
		synchronized (lock) {
			if (!opened) {
				return;
			}
			basePosition = Math.max(0, Math.min(msec, duration));
			baseTime = System.currentTimeMillis();
		}
	}

	public static void PlayerToggleFullScreen() {
		synchronized (lock) {
			fullscreenMode = fullscreenMode == 0 ? 1 : 0;
		}
	}

	public static void PlayerSetFullscreenMode(int mode) {
		synchronized (lock) {
			fullscreenMode = mode;
		}
	}

	public static int PlayerGetFullscreenMode() {
		synchronized (lock) {
			return fullscreenMode;
		}
	}

	public static void PlayerReopenScreen() {
	}

	/**
	 * Both do nothing here; in SDL they are native methods passing surface size changes and touch
	 * events to native code.
	 */
	public static void onNativeResize(int w, int h, int sdlFormat) {
	}

	public static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x,
			float y, float p) {
	}
}
