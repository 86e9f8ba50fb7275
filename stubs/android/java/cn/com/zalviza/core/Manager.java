/*
 * Stand-in for the capture SDK facade cn.com.zalviza.core.Manager (camera device and streaming
 * cloud), written from its callers (ShootingOptionsFragment, XPAndroid, HARecorder and the app's
 * com.yx.schoolcut.player package). No camera, microphone or encoder is driven: the camera
 * settings are taken and dropped, the audio ones are kept for HARecorder, the preview view and the
 * publishing state are recorded. The cloud link is real in two respects: connectCloud reaches the
 * streaming server named by the URL over TCP, and the outcome (and a later loss of the server) is
 * reported to the handler given to init, on that handler's thread; startRecord tells that server the
 * stream's title (HTTP POST /record, form field title).
 */
package cn.com.zalviza.core;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class Manager {

	/** Messages sent to the handler given to init. */
	public static final int MSG_CLOUD_CONNECTED = 0x3001;
	/** obj: the reason, a String. */
	public static final int MSG_CLOUD_CONNECT_FAILED = 0x3002;
	/** The server could no longer be reached (not sent for disconnect()); obj: the reason. */
	public static final int MSG_CLOUD_DISCONNECTED = 0x3003;

	/** How often a connected link checks that the server can still be reached. */
	static final int HEARTBEAT_INTERVAL = 5000;

	public enum CameraID {
		CAMERA_BACK, CAMERA_FRONT
	}

	public enum RecordStatus {
		IDLE, RECORDING, PAUSE
	}

	public static final class Resolution {
		public final int width;
		public final int height;

		Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	// audio capture parameters, read by HARecorder
	static int audioSampleRate = 44100;
	static int audioChannels = 1;
	static int audioBitrate = 64000;
	static boolean hasVideo = true;

	private static Handler handler;
	private static CameraID cameraId = CameraID.CAMERA_FRONT;

	private static CloudLink link;
	private static volatile boolean connected = false;

	private static SurfaceView preview;
	private static volatile RecordStatus recordStatus = RecordStatus.IDLE;
	private static int videoBitRate;
	private static String streamTitle;

	private Manager() {
	}

	/** Keeps the handler that gets the cloud messages. */
	public static synchronized boolean init(Context ctx, Handler h) {
		handler = h;
		return true;
	}

	public static boolean forcePortrait(boolean on) {
		return true;
	}

	public static List<CameraID> inQuireCameras() {
		List<CameraID> list = new ArrayList<CameraID>();
		list.add(CameraID.CAMERA_BACK);
		list.add(CameraID.CAMERA_FRONT);
		return list;
	}

	public static void setCameraId(CameraID id) {
		cameraId = id;
	}

	public static CameraID getCameraId() {
		return cameraId;
	}

	public static void setVideoFpsRange(int min, int max) {
	}

	public static List<Resolution> getSupportedVideoResolutions() {
		List<Resolution> list = new ArrayList<Resolution>();
		list.add(new Resolution(640, 480));
		list.add(new Resolution(Const.DEFUALT_VIDEO_WIDTH, Const.DEFUALT_VIDEO_HEIGHT));
		return list;
	}

	public static void setVideoResolution(int width, int height) {
	}

	/** No camera is opened, so there are no picture sizes to report. */
	public static List<Camera.Size> getSupportedPictureSizes() {
		return null;
	}

	public static void setNetWorkingAdaptive(boolean on) {
	}

	public static void setAudioRecorderParams(int encoderType, int channels, int sampleRate,
			int bitRate) {
		audioChannels = channels;
		audioSampleRate = sampleRate;
		audioBitrate = bitRate;
	}

	public static void updateOrientation(int degrees) {
	}

	/**
	 * Starts connecting to the streaming server of vsUrl (host and port; port 80 when none) in the
	 * background. Returns whether the attempt was started; the outcome goes to the init handler as
	 * MSG_CLOUD_CONNECTED or MSG_CLOUD_CONNECT_FAILED.
	 */
	public static synchronized boolean connectCloud(String vsUrl, int timeout, String serviceCode,
			int bufferSize) {
		String host;
		int port;
		try {
			URI uri = new URI(vsUrl);
			host = uri.getHost();
			port = uri.getPort() == -1 ? 80 : uri.getPort();
		} catch (Exception e) {
			return false;
		}
		if (host == null) {
			return false;
		}
		disconnect();
		link = new CloudLink(host, port, timeout);
		link.start();
		return true;
	}

	public static boolean isConnected() {
		return connected;
	}

	/** Closes the cloud link; no message is sent for it. */
	public static synchronized void disconnect() {
		if (link != null) {
			link.stopped = true;
			link.interrupt();
			link = null;
		}
		connected = false;
	}

	/** Shows the camera preview on the given view. */
	public static synchronized boolean startPreview(SurfaceView view) {
		preview = view;
		return view != null;
	}

	public static SurfaceView getPreviewDisplay() {
		return preview;
	}

	/** Starts publishing to the connected cloud; false when there is no link. */
	public static synchronized boolean startRecord(String title, int bitRate) {
		if (!connected) {
			return false;
		}
		streamTitle = title;
		videoBitRate = bitRate;
		recordStatus = RecordStatus.RECORDING;
		link.publish(title);
		return true;
	}

	public static int getVideoBitRate() {
		return videoBitRate;
	}

	public static String getStreamTitle() {
		return streamTitle;
	}

	public static RecordStatus getRecordStatus() {
		return recordStatus;
	}

	public static synchronized void stopRecord() {
		recordStatus = RecordStatus.IDLE;
	}

	/** The stream ends (sent by the audio recorder when there is no video). */
	static void endStream() {
		recordStatus = RecordStatus.IDLE;
	}

	/**
	 * Releases the camera side (preview, publishing). The init handler stays, so a screen that
	 * called init once can connect again.
	 */
	public static synchronized void deInit() {
		recordStatus = RecordStatus.IDLE;
		preview = null;
	}

	private static synchronized void report(CloudLink from, int what, Object obj) {
		if (from != link || from.stopped) {
			return;
		}
		if (what == MSG_CLOUD_CONNECTED) {
			connected = true;
		} else {
			connected = false;
			link = null;
		}
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}

	/** The link to the streaming server: the first reach, then a check every HEARTBEAT_INTERVAL. */
	private static final class CloudLink extends Thread {
		private final String host;
		private final int port;
		private final int timeout;
		volatile boolean stopped = false;

		CloudLink(String host, int port, int timeout) {
			super("CloudLink");
			setDaemon(true);
			this.host = host;
			this.port = port;
			this.timeout = timeout;
		}

		private void reach() throws Exception {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), timeout);
			} finally {
				socket.close();
			}
		}

		/** Tells the streaming server, in the background, the title of the stream now published. */
		void publish(final String title) {
			Thread post = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL("http", host, port, "/record").openConnection();
						conn.setConnectTimeout(timeout);
						conn.setReadTimeout(timeout);
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						out.write(("title=" + URLEncoder.encode(title, "UTF-8")).getBytes("UTF-8"));
						out.close();
						conn.getResponseCode();
						conn.disconnect();
					} catch (IOException e) {
						// a server that can't be reached is reported by the link's next check
					}
				}
			}, "CloudPublish");
			post.setDaemon(true);
			post.start();
		}

		@Override
		public void run() {
			try {
				reach();
			} catch (Exception e) {
				report(this, MSG_CLOUD_CONNECT_FAILED, e.toString());
				return;
			}
			report(this, MSG_CLOUD_CONNECTED, null);
			while (!stopped) {
				try {
					Thread.sleep(HEARTBEAT_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
				if (stopped) {
					return;
				}
				try {
					reach();
				} catch (Exception e) {
					report(this, MSG_CLOUD_DISCONNECTED, e.toString());
					return;
				}
			}
		}
	}
}
