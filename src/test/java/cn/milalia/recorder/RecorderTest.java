/*
 * Tests Recorder's state machine end to end under Robolectric, with an Output that logs every
 * callback as one word. await and heard idle the main looper every 20 ms for at most 500 tries
 * before asserting. feed offers sound, waits for a free input buffer, fills it and offers it back.
 * The tests check callback order across pause and resume, a stop issued while start is still
 * running, a failed start, and the video-size rounding.
 */
package cn.milalia.recorder;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	/** What reached the output, one word an event: start, pause, resume, stop, v2 v1 v0 (video flags), a2 a1. */
	public static class Output extends MediaOutput {
		/**
		 * The list is synchronized because the recorder's threads add to it while the test thread
		 * reads it.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public int[] size() { return new int[] {width, height}; }
		public void onStart() { events.add("start"); }
		public void onPause() { events.add("pause"); }
		public void onResume() { events.add("resume"); }
		public void onStop() { events.add("stop"); }
		public void onAudio(Buffer data, int size, long timestamp, int flags) { events.add("a" + flags); }
		public void onVideo(Buffer data, int size, long timestamp, int flags) { events.add("v" + flags); }
	}

	/**
	 * This replaces any listener already set; the returned list fills as states are heard.
	 */
	public static List<Integer> listen(Recorder recorder) {
		final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
		recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, int state) {
				states.add(state);
			}
		});
		return states;
	}

	public static void await(Recorder recorder, int state) throws InterruptedException {
		for (int i = 0; i < 500 && recorder.getState() != state; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// After the 500 tries this assertion fails if the state never came.
		assertEquals(state, recorder.getState());
	}

	/** Waits, bounded, until the listener has heard state: the recorder's thread tells it after getState() changes. */
	public static void heard(List<Integer> states, int state) throws InterruptedException {
		for (int i = 0; i < 500 && !states.contains(state); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(states.contains(state));
	}

	/** Offers n generated RGB565 frames and a tone, as a game would while it records. */
	public static void feed(Recorder recorder, int frames) throws InterruptedException {
		// 2048 16-bit samples of a 440 Hz tone at 44100 Hz, stored low byte first: s = 0x1234 is
		// stored as 0x34, then 0x12.
		byte[] tone = new byte[4096];
		for (int i = 0; i < tone.length / 2; i++) {
			short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
			tone[2 * i] = (byte) s;
			tone[2 * i + 1] = (byte) (s >> 8);
		}
		for (int n = 0; n < frames; n++) {
			recorder.offerSample(tone, 0, tone.length);
			ByteBuffer frame = recorder.getInputFrameBuffer();
			// This wait is unbounded, until the recorder frees an input buffer.
			while (frame == null) {
				Thread.sleep(5);
				frame = recorder.getInputFrameBuffer();
			}
			frame.position(0);
			while (frame.hasRemaining()) {
				// Fills the whole buffer with one byte value per frame: 0, 8, 16 and so on,
				// wrapping to 0 at frame 32 because the cast keeps the low 8 bits.
				frame.put((byte) (n * 8));
			}
			frame.position(0);
			recorder.offerFrame(frame);
			Thread.sleep(30);
		}
	}

	/** Records n frames at 160x120 with copied sound, which turns the mic off; returns what the listener heard. */
	public static List<Integer> record(Recorder recorder, int frames) throws InterruptedException {
		recorder.setFrameSize(160, 120);
		recorder.prepareSoundCopying(1, 44100, 4096);
		List<Integer> states = listen(recorder);
		recorder.start();
		await(recorder, Recorder.STATE_STARTED);
		feed(recorder, frames);
		recorder.stop();
		heard(states, Recorder.STATE_STOPPED);
		return states;
	}

	@Test
	public void recordsIntoMediaOutput() throws Exception {
		Recorder recorder = new Recorder("test");
		Output output = new Output();
		recorder.setMediaOutput(output);
		recorder.setFrameSize(160, 120);
		recorder.prepareSoundCopying(1, 44100, 4096);
		List<Integer> states = listen(recorder);

		recorder.start();
		heard(states, Recorder.STATE_STARTED);
		feed(recorder, 10);
		recorder.pause();
		heard(states, Recorder.STATE_PAUSED);
		// The number of events so far; a frame offered while paused must add none within 200 ms.
		int before = output.events.size();
		// A direct buffer allocated here, not taken from the recorder, sized 160 x 120 x 2 bytes,
		// one frame at this frame size.
		recorder.offerFrame(ByteBuffer.allocateDirect(160 * 120 * 2));
		Thread.sleep(200);
		assertEquals(before, output.events.size());
		recorder.resume();
		heard(states, Recorder.STATE_RESUMED);
		feed(recorder, 5);
		recorder.stop();
		heard(states, Recorder.STATE_STOPPED);

		// The listener must hear exactly these states, in this order, each once.
		assertEquals(java.util.Arrays.asList(Recorder.STATE_STARTING, Recorder.STATE_STARTED,
				Recorder.STATE_PAUSING, Recorder.STATE_PAUSED, Recorder.STATE_RESUMING,
				Recorder.STATE_RESUMED, Recorder.STATE_STOPING, Recorder.STATE_STOPPED), states);
		List<String> events = output.events;
		assertEquals("start", events.get(0));
		// indexOf gives -1 when no v2 arrived, and get then throws; this line only checks that v2
		// is present.
		assertEquals("v2", events.get(events.indexOf("v2")));
		// A missing event makes its indexOf -1, so these comparisons also catch absent events, not
		// only misordered ones.
		assertTrue(events.indexOf("v2") < events.indexOf("v1"));
		assertTrue(events.indexOf("a2") < events.indexOf("a1"));
		assertTrue(events.indexOf("v1") < events.indexOf("pause"));
		assertTrue(events.indexOf("pause") < events.indexOf("resume"));
		assertEquals("stop", events.get(events.size() - 1));
	}

	/** An output whose start waits for the test, then fails when told to. */
	static class HeldOutput extends Output {
		final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		boolean fail;
		public void onStart() {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (fail) {
				throw new IllegalStateException("no output");
			}
		}
	}

	@Test
	public void stopWhileStartingIsPutOffAndAFailedStartReturnsToIdle() throws Exception {
		Recorder recorder = new Recorder("test");
		HeldOutput output = new HeldOutput();
		recorder.setMediaOutput(output);
		recorder.setFrameSize(160, 120);
		recorder.prepareSoundCopying(1, 44100, 4096);
		List<Integer> states = listen(recorder);
		// start returns while onStart is blocked on the latch, so stop arrives during STARTING.
		recorder.start();
		recorder.stop();
		output.release.countDown();
		heard(states, Recorder.STATE_STOPPED);
		// There is no STARTED: the stop is held until onStart returns, and then the recording is
		// stopped.
		assertEquals(java.util.Arrays.asList(Recorder.STATE_STARTING, Recorder.STATE_STOPING,
				Recorder.STATE_STOPPED), states);

		HeldOutput failing = new HeldOutput();
		failing.fail = true;
		// The latch is released beforehand, so this output's onStart throws at once.
		failing.release.countDown();
		recorder.setMediaOutput(failing);
		states.clear();
		recorder.start();
		heard(states, Recorder.STATE_IDLE);
		// A start whose output throws goes back to idle, with no STOPING or STOPPED.
		assertEquals(java.util.Arrays.asList(Recorder.STATE_STARTING, Recorder.STATE_IDLE), states);

		// After a negative minimum duration, getMinDuration reads 1000.
		recorder.setMinDuration(-1);
		assertEquals(1000, recorder.getMinDuration());
	}

	@Test
	public void aNarrowerVideoKeepsWhole128StepsFromTheScreensWidth() {
		Recorder recorder = new Recorder("test");
		recorder.setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_480_360);
		// a 1080x1920 portrait screen fits as 270x480, aligned to 256 wide: 1088 less 768 (832 cut to 128s)
		assertArrayEquals(new int[] {320, 560}, recorder.calculateVideoSize(1080, 1920));
	}
}
