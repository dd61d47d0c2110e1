/*
 * Runs a full recording under Robolectric with its own MediaOutput. That output writes every video
 * chunk, config included, to target/example.h264 and only counts the audio frames. The test starts
 * the recorder, feeds 60 frames of a moving gradient and a tone, pauses, resumes, feeds 30 more
 * and stops. After each call it waits until getState() reports the matching state. The waiting
 * idles the main looper, so anything the recorder posts there, such as the state listener's
 * prints, runs during the wait.
 */
import android.os.Looper;

import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A game recording into a MediaOutput of its own, which keeps the H.264 it gets in example.h264.
 * Run: mvn -q test -Dtest=RecordExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

	static class H264File extends MediaOutput {
		private FileOutputStream file;
		private int videoBytes, audioFrames;

		public void onStart() {
			try {
				file = new FileOutputStream("target/example.h264");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			System.out.println("output: start " + width + "x" + height + " at " + fps + " fps, audio " + sampleRate + " Hz");
		}
		public void onPause() { System.out.println("output: pause"); }
		public void onResume() { System.out.println("output: resume"); }
		public void onStop() {
			System.out.println("output: stop after " + videoBytes + " bytes of H.264 and " + audioFrames + " AAC frames");
			try {
				file.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		public void onAudio(Buffer data, int size, long timestamp, int flags) {
			audioFrames++;
		}
		public void onVideo(Buffer data, int size, long timestamp, int flags) {
			// The chunk is read through a duplicate so the passed buffer's position and limit stay
			// as the recorder left them; size bytes are taken from its current position.
			byte[] bytes = new byte[size];
			((ByteBuffer) data).duplicate().get(bytes);
			try {
				file.write(bytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			videoBytes += size;
			// Only config chunks and key frames are printed, never the P frames between them.
			if (flags != MediaOutput.FLAG_P_FRAME) {
				System.out.println("output: " + (flags == MediaOutput.FLAG_CODEC_CONFIG ? "SPS/PPS" : "key frame") + ", " + size + " bytes");
			}
		}
	}

	@Test
	public void record() throws Exception {
		final Recorder recorder = new Recorder("example");
		recorder.setMediaOutput(new H264File());
		recorder.setFrameSize(320, 240);
		recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, int state) {
				System.out.println("state: " + state);
			}
		});
		// play writes 1470 16-bit samples, 2940 bytes, into this buffer every frame, so it must
		// hold at least that; it must also be array-backed, because play passes sound.array().
		ByteBuffer sound = recorder.prepareSoundCopying(1, 44100, 4410);

		recorder.start();
		waitFor(recorder, Recorder.STATE_STARTED);
		play(recorder, sound, 60);
		recorder.pause();
		waitFor(recorder, Recorder.STATE_PAUSED);
		recorder.resume();
		waitFor(recorder, Recorder.STATE_STARTED);
		play(recorder, sound, 30);
		recorder.stop();
		waitFor(recorder, Recorder.STATE_STOPPED);
	}

	/** Draws frames of a moving RGB565 gradient at 30 fps, with a 440 Hz tone. */
	static void play(Recorder recorder, ByteBuffer sound, int frames) throws InterruptedException {
		for (int n = 0; n < frames; n++) {
			sound.clear();
			// 1470 = 44100 / 30, one video frame's worth of mono samples. Indexing by n * 1470 + i
			// keeps the sine's phase continuous: frame 1 starts at sample 1470, 1/30 s in.
			for (int i = 0; i < 1470; i++) {
				sound.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 1470 + i) / 44100)));
			}
			recorder.offerSample(sound.array(), 0, sound.position());
			ByteBuffer frame = recorder.getInputFrameBuffer();
			// A null buffer means no input frame is free. That frame's picture is skipped, though
			// its sound was already offered.
			if (frame != null) {
				frame.clear();
				for (int y = 0; y < 240; y++) {
					// Two bytes a pixel, 320 x 240 x 2 = 153600 bytes, each shifted by n so the
					// picture moves from frame to frame.
					for (int x = 0; x < 320; x++) {
						frame.put((byte) (x + n)).put((byte) (y + n));
					}
				}
				// Clearing after the writes rewinds the position to 0 and restores the limit, so
				// offerFrame sees the whole frame.
				frame.clear();
				recorder.offerFrame(frame);
			}
			Thread.sleep(33);
		}
	}

	static void waitFor(Recorder recorder, int state) throws InterruptedException {
		// There is no time limit: if the state never comes, this loops forever.
		while (recorder.getState() != state) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
