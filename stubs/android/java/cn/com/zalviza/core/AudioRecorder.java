/*
 * Stand-in for the capture SDK's cn.com.zalviza.core.AudioRecorder, the parent of HARecorder:
 * the recorder state and mute flag it reads and the package-private methods it overrides.
 */
package cn.com.zalviza.core;

abstract class AudioRecorder {

	enum STATE {
		RELEASED, STOPED, STARTED
	}

	/** Read by the recorder's worker thread while another thread changes it. */
	volatile STATE state = STATE.RELEASED;

	boolean isMute = false;

	/** encodeType: 153 AMR-NB, 157 AAC. */
	abstract boolean start(int encodeType);

	abstract void stop();

	abstract void release();

	abstract boolean toggleMute(boolean onoff);

	abstract boolean isMute();
}
