/*
 * Runs the singleton HARecorder under Robolectric. Each test starts it, writes hand-built frames
 * into the file descriptor the shadowed MediaRecorder received, and polls the shared FileCache
 * until the expected frames arrive. It then checks where frames split, which codec ids they carry
 * and their timestamps, for both the ADTS and AMR paths, and that a start which throws does not
 * block the next one.
 */
package cn.com.zalviza.core;

import static com.yx.schoolcut.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** HARecorder cuts what MediaRecorder writes into its RecorderFile into ADTS (AAC) and AMR-NB frames for FileCache. */
@RunWith(RobolectricTestRunner.class)
public class HARecorderTest {

	@Test
	public void framesFromTheRecorderReachTheCache() throws Exception {
		HARecorder recorder = HARecorder.getHARecorder();
		// Empties frames that earlier tests left in the shared FileCache, so counting starts from
		// zero.
		while (FileCache.getInstance().poll() != null) {
		}
		// The 44100 Hz rate set here is what the expected 23 ms step of the second AAC frame
		// follows from.
		Manager.setAudioRecorderParams(157, 1, 44100, 64000);

		// The id passed to start must come back as each frame's codec.
		assertTrue(recorder.start(157));
		OutputStream out = recorderOutput(recorder);
		// The two frames are written back to back with no gap, so the recorder has to split them
		// by the length in each header.
		out.write(adts(100));
		out.write(adts(300));// longer than the first buffer
		List<FileCache.Frame> aac = frames(2);
		assertEquals(157, aac.get(0).codec);
		assertArrayEquals(adts(100), aac.get(0).data);
		assertArrayEquals(adts(300), aac.get(1).data);
		// AAC frames are expected to start at 0.
		assertEquals(0, aac.get(0).timestamp);
		assertEquals(23, aac.get(1).timestamp);// 1024 samples at 44100 Hz
		recorder.stop();// the worker ends once the recorder writes no more

		assertTrue(recorder.start(153));
		out = recorderOutput(recorder);
		// The "#!AMR\n" file header is written first and must not come out as a frame.
		out.write(new byte[] { '#', '!', 'A', 'M', 'R', 0x0A });
		out.write(amr(0x3C, 32));
		out.write(amr(0x04, 13));
		List<FileCache.Frame> amr = frames(2);
		assertEquals(153, amr.get(0).codec);
		assertArrayEquals(amr(0x3C, 32), amr.get(0).data);
		assertArrayEquals(amr(0x04, 13), amr.get(1).data);
		// Unlike AAC, the first AMR frame is expected at 20 and the next one 20 later.
		assertEquals(20, amr.get(0).timestamp);
		assertEquals(40, amr.get(1).timestamp);
		recorder.release();
	}

	/** A start that fails (the microphone busy) leaves nothing behind: the next one records. */
	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aFailedStartLetsTheNextOneRecord() throws Exception {
		HARecorder recorder = HARecorder.getHARecorder();
		// The shadow resets busy on the first start, so only that one start throws.
		BusyMicrophone.busy = true;
		assertFalse(recorder.start(157));
		assertTrue(recorder.start(157));
		recorderOutput(recorder).write(adts(100));
		assertArrayEquals(adts(100), frames(1).get(0).data);
		recorder.release();
	}

	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		static boolean busy;

		@Implementation
		@Override
		protected void start() {
			if (busy) {
				busy = false;
				throw new IllegalStateException("start failed");// the microphone is busy
			}
			super.start();
		}
	}

	/** Where MediaRecorder writes: the descriptor HARecorder gave it. */
	private static OutputStream recorderOutput(HARecorder recorder) throws Exception {
		// Reads the private field mediaRecorder by reflection, so renaming that field breaks these
		// tests.
		Field field = HARecorder.class.getDeclaredField("mediaRecorder");
		field.setAccessible(true);
		MediaRecorder mediaRecorder = (MediaRecorder) field.get(recorder);
		// The shadow keeps the descriptor given to setOutputFile, and writing to it stands in for
		// encoder output.
		return new FileOutputStream(shadowOf(mediaRecorder).getOutputFileDescriptor());
	}

	private static List<FileCache.Frame> frames(int count) throws Exception {
		List<FileCache.Frame> frames = new ArrayList<FileCache.Frame>();
		// Each check polls at most one frame and succeeds once count frames are collected.
		await(() -> {
			FileCache.Frame frame = FileCache.getInstance().poll();
			if (frame != null) {
				frames.add(frame);
			}
			return frames.size() == count;
		});
		return frames;
	}

	/** An ADTS frame of length bytes, header included. */
	private static byte[] adts(int length) {
		byte[] frame = new byte[length];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xF1;
		// The 13-bit frame length is spread over bytes 3 to 5. Example: 300 gives byte 3 = 0, byte
		// 4 = 300 >> 3 = 37 and byte 5 = (300 & 7) << 5 = 128.
		frame[3] = (byte) ((length >> 11) & 0x03);
		frame[4] = (byte) (length >> 3);
		frame[5] = (byte) ((length & 0x07) << 5);
		// The bytes after the seven-byte header hold a position pattern, so a wrong split shows up
		// as a mismatched array.
		for (int i = 7; i < length; i++) {
			frame[i] = (byte) i;
		}
		return frame;
	}

	/** An AMR frame: its type byte and the rest of its length. */
	private static byte[] amr(int type, int length) {
		byte[] frame = new byte[length];
		frame[0] = (byte) type;
		for (int i = 1; i < length; i++) {
			// The content depends on the type byte, so frames of different types also differ in
			// their content.
			frame[i] = (byte) (type + i);
		}
		return frame;
	}
}
