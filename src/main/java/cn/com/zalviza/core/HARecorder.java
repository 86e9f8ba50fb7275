/*
 * Records audio with the platform MediaRecorder into a RecorderFile, then on a worker thread reads
 * the encoded stream back frame by frame and pushes AAC ADTS or AMR-NB frames with millisecond
 * timestamps into FileCache. start picks the format from a codec code, sets up the recorder and
 * only then launches the worker. stop sets state so the worker's loop ends and joins it. The
 * worker does the teardown: it stops and releases the recorder and the file, and calls
 * Manager.endStream when Manager.hasVideo is false.
 */
package cn.com.zalviza.core;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.DataInputStream;

final class HARecorder extends AudioRecorder {
	private static final String TAG = "HARecorder";
	private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', 0x0A };

	private MediaRecorder mediaRecorder = null;
	private RecorderFile rf = null;
	
	/**
	 * Created on first use by getHARecorder and reused across start and stop cycles.
	 */
	private static HARecorder instance = null;

	static AudioRecorder getInstance() {
		return getHARecorder();
	}
	
	private HARecorder() {	
		rf = new RecorderFile();
	}
	
	static HARecorder getHARecorder(){
		if(instance == null){
			instance = new HARecorder();
		}
		
		return instance;
	}

	/**
	 * Accepts only codec codes 157 (AAC) and 153 (AMR-NB); any other code returns false before
	 * state is checked. When state is neither RELEASED nor STOPED it returns true without
	 * restarting.
	 */
	@Override
	final boolean start(int encode_type) {
		switch (encode_type) {
		case 157: // AAC
			formatType = MediaRecorder.OutputFormat.AAC_ADTS;
			encodeType = MediaRecorder.AudioEncoder.AAC;
			break;
		case 153: // AMR-NB
			formatType = MediaRecorder.OutputFormat.AMR_NB;
			encodeType = MediaRecorder.AudioEncoder.AMR_NB;
			break;
		default:
			Log.e(TAG, "unsupport audio encode type: " + encode_type);
			return false;
		}

		if (state == STATE.RELEASED || state == STATE.STOPED) {
			Log.i(TAG, "start AudioRecorder.");
		} else {
			return true;
		}

		try {
			if (mediaRecorder != null) {
				mediaRecorder.reset();
				return false;
			} else { 
				
				// The recorder writes to rf's file descriptor and the worker reads the same data
				// back through rf's DataInputStream, so rf must be ready before the recorder
				// starts.
				if (!rf.prepare(false)) 
					return false;
				
				if (rf.getFD() == null) {
					Log.e(TAG, "Can't get output fd");
					return false;
				}
				
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
				mediaRecorder.setOutputFormat(formatType);
				mediaRecorder.setAudioEncoder(encodeType);
		
				// The sampling rate, channel and bitrate setters are called only on FROYO (API 8)
				// and later.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					mediaRecorder.setAudioSamplingRate(Manager.audioSampleRate);
					mediaRecorder.setAudioChannels(Manager.audioChannels);
					mediaRecorder.setAudioEncodingBitRate(Manager.audioBitrate);
				}
				
				mediaRecorder.setOutputFile(rf.getFD());
				mediaRecorder.prepare();
				mediaRecorder.start();
				
				resetFlags();
			}
		} catch (Exception e) {
			Log.e(TAG, "Start audio recorder fail:" + e.getMessage());
			// A recorder left behind would make every later start fail, so it and the file go.
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			rf.release();
			return false;
		}
		
		timestamp = 0;
		state = STATE.STARTED;
		headerReaded = false;
		// The worker runs only while state is STARTED, so it starts after the flags are set.
		thread = new Thread(worker);
		thread.start();

		return true;
	}
	
	/**
	 * Setting headerReaded to false makes the next pumpAmrData check the six-byte file header
	 * again.
	 */
	private void resetFlags() {
		headerReaded = false;
		timestamp = 0;
		headerReaded = false;
		headerBufferIdx = 0;
		frameLength = 0;
		
		frameBuffer[0] = 0;
	}

	/**
	 * Only acts when started. join returns once the worker has finished its teardown, which can
	 * wait on a blocked readFully.
	 */
	@Override
	final void stop() {
		if (STATE.STARTED == state) {
			state = STATE.STOPED;
			try {
				thread.join();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Freeing the recorder and file is left to the worker's teardown.
	 */
	@Override
	void release() {
		Log.i(TAG, "start release AudioRecorder resource...");
		if (STATE.STARTED == state) {
			stop();
		}
		state = STATE.RELEASED;
		Log.i(TAG, "Release AudioRecorder resource ok.");
	}

	private Thread thread;
	int formatType = 0;
	int encodeType = 1;

	int timestamp = 0;
	boolean headerReaded = false;
	
	int frameLength = 0;
	byte[] headerBuffer = new byte[32];
	int headerBufferIdx = 0;
	/**
	 * Holds one AMR frame: the header byte plus up to 31 payload bytes, 32 being the largest
	 * length in the table.
	 */
	byte[] frameBuffer = new byte[33];
	
	private Runnable worker = new Runnable() {
		// Counts only pushed AAC packets, so paused packets add no time; adtsBuf grows to the
		// largest frame seen and is reused.
		long adtsPktCnt = 0;
		byte[] adtsBuf = new byte[256];

		public void run() {
			Thread.currentThread().setName("HARecorder");
			DataInputStream dis = rf.getDataInputStream();
			adtsPktCnt = 0;
			try {

				while (STATE.STARTED == state) {
					switch (formatType) {
					
					case MediaRecorder.OutputFormat.AMR_NB:
						pumpAmrData(dis);
						break;
					case MediaRecorder.OutputFormat.AAC_ADTS:
						pumpAACData(dis);
						break;
					default:
						state = STATE.STOPED;
						break;
					}
				}

			} catch (final Exception e) {
				e.printStackTrace();
				Log.e(TAG, "pump audio data exception: " + e.toString());
				// The worker is ending, so a later start must begin a new one.
				state = STATE.STOPED;
			}

			
			adtsPktCnt = 0;
			Log.i(TAG, "Stop Audio MR...");
			// book keeping
			try {
				mediaRecorder.stop();
			} catch (final Exception e) {
				Log.e(TAG, "stop audio recorder exception: " + e.toString());
			}
			mediaRecorder.release();
			Log.i(TAG, "Released Audio MR.");

			mediaRecorder = null;
			
			if (rf != null) {
				rf.release();
			}

			if (!Manager.hasVideo) {
				Manager.endStream();
			}
		}

		private final void pumpAACData(DataInputStream dis) throws Exception {
			// The seven-byte ADTS header comes first; sync needs 0xFF followed by a byte whose top
			// four bits are set.
			dis.readFully(adtsBuf, 0, 7);

			if (!(adtsBuf[0] == (byte) 0xFF && (byte) (adtsBuf[1] & 0xF0) == (byte) 0xF0)) {
				throw new Exception("Cannot find aac header sync flag");
			}

			// 13-bit ADTS frame length spread over header bytes 3..5
			int lengthHigh = (0x03 & adtsBuf[3]) << 11;
			int lengthMid = (0xFF & adtsBuf[4]) << 3;
			int lengthLow = (0xE0 & adtsBuf[5]) >> 5;

			// Example: byte 3 low bits 0, byte 4 0x2E (46) and byte 5 top bits 101 give 0 + 368 +
			// 5 = 373 bytes, header included.
			int size = lengthHigh + lengthMid + lengthLow;
			if (adtsBuf.length < size) {
				byte[] tmp = new byte[size];
				System.arraycopy(adtsBuf, 0, tmp, 0, 7);
				adtsBuf = tmp;
			}
			// Reading the rest of the frame leaves the stream at the next header.
			dis.readFully(adtsBuf, 7, size - 7);

			if (Manager.RecordStatus.PAUSE != Manager.getRecordStatus()) {
				// Each AAC frame covers 1024 samples, so at 44100 Hz packet count 2 gives 2 * 1000
				// * 1024 / 44100 = 46 ms.
				long ts = adtsPktCnt++ * 1000 * 1024 / Manager.audioSampleRate;
				FileCache.getInstance().pushAudioData(157,
						adtsBuf, 0, size, (int) ts);
			}
		}

		

		private final void pumpAmrData(DataInputStream dis) throws Exception {
			// A header mismatch throws, which ends the worker loop.
			if (!headerReaded) {
				dis.readFully(frameBuffer, 0, AMR_HEADER.length);
				for (int i = 0; i < AMR_HEADER.length; ++i) {
					if (frameBuffer[i] != AMR_HEADER[i]) {
						throw new Exception("invalid amr headed");
					}
				}
				headerReaded = true;
				Log.i(TAG, "amr headed readed");
			}

			dis.readFully(frameBuffer, 0, 1);
			// frame header byte gives the frame length
			switch (frameBuffer[0]) {
			case 0x04:
				frameLength = 13;
				break;
			case 0x0C:
				frameLength = 14;
				break;
			case 0x14:
				frameLength = 16;
				break;
			case 0x1C:
				frameLength = 18;
				break;
			case 0x24:
				frameLength = 20;
				break;
			case 0x2C:
				frameLength = 21;
				break;
			case 0x34:
				frameLength = 27;
				break;
			case 0x3C:
				frameLength = 32;
				break;
			case 0x44:
				frameLength = 6;
				break;
			case 0x7C:
				frameLength = 1;
				break;
			default:
				throw new Exception(String.format("Unknown amr audio frame type: %x",frameBuffer[0]));
			}
			
			// Every accepted type has a nonzero header byte, so each frame reaches here and
			// frameLength - 1 payload bytes follow.
			if (frameLength > 0 && frameBuffer[0] != 0) {
					
				dis.readFully(frameBuffer, 1, frameLength - 1);
				// Each AMR frame counts 20 ms; the increment happens before the push, so the first
				// frame carries 20, and paused frames leave timestamp unchanged.
				if (Manager.RecordStatus.PAUSE != Manager.getRecordStatus()) {
					FileCache.getInstance().pushAudioData(153, frameBuffer, 
							0, frameLength, timestamp += 20);
				}
			}
		}
	};

	@Override
	boolean toggleMute(boolean onoff) {
		return isMute;
	}

	@Override
	final boolean isMute() {
		return isMute;
	}
}
