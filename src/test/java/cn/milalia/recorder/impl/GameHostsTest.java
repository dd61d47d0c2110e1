/*
 * Drives the recorder from three game hosts and checks what each one reports. The hosts are a
 * libGDX adapter rendered by a headless application, a GLSurfaceView subclass whose renderer gets
 * wrapped, and the UnityRecorder singleton, whose states reach Unity as messages read back from
 * the log tag "Unity". Recording itself goes through RecorderTest's record, await and listen
 * helpers, and saved files are looked for in LocalRecordingTest's videoes folder. The Unity tests
 * share one singleton and the static UnityPlayer.currentActivity, so each test resets or
 * reconfigures them first, and every wait is a poll bounded at 10 seconds.
 */
package cn.milalia.recorder.impl;

import static cn.milalia.recorder.RecorderTest.*;
import static cn.milalia.recorder.impl.LocalRecordingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.RecorderTest;
import cn.milalia.recorder.media.MP4;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameHostsTest {

	/**
	 * Notes every state the adapter hears and the thread that renders. The list is synchronized
	 * and the field volatile because both are written off the test thread and polled from it.
	 */
	static class Game extends SrecApplicationAdapter {
		final List<Integer> heard = Collections.synchronizedList(new ArrayList<Integer>());
		volatile Thread renderThread;
		protected void onStateChange(int state) { heard.add(state); }
		protected void onRender() { renderThread = Thread.currentThread(); }
	}

	/**
	 * The four states of one recording that starts and stops normally, in order; both the adapter
	 * and a recorder listener must hear exactly these.
	 */
	static final List<Integer> RUN = Arrays.asList(Recorder.STATE_STARTING, Recorder.STATE_STARTED,
			Recorder.STATE_STOPING, Recorder.STATE_STOPPED);

	@Test
	public void libGdxGameRendersWithoutGlAndHearsItsRecorder() throws Exception {
		GdxNativesLoader.disableNativesLoading = true; // no gdx-platform natives here, and none needed
		Game game = new Game();
		HeadlessApplication app = new HeadlessApplication(game, new HeadlessApplicationConfiguration());
		// Waits at most 500 x 20 ms, 10 seconds, for the headless application's loop to call
		// onRender once.
		for (int i = 0; i < 500 && game.renderThread == null; i++) {
			Thread.sleep(20);
		}
		assertNotNull(game.renderThread);
		// Rendering must run on the application's own loop thread, not on the caller's.
		assertNotSame(Thread.currentThread(), game.renderThread);
		List<Integer> states = record(game.getRecorder(), 5); // without GL nothing sizes the frames
		// The application is ended only after the recording, so onStateChange has heard all four
		// states by the time they are compared.
		app.exit();
		assertEquals(RUN, game.heard);
		assertEquals(RUN, states);
		game.getRecorder().showVideoCenter(); // GL capture is unsupported here: it opens with no screenshot
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("video center", ShadowToast.getTextOfLatestToast());
	}

	static class GameView extends SrecGLSurfaceView {
		GameView(Context context) { super(context); }
	}

	@Test
	public void glSurfaceViewCallsTheUserRendererAndRecordsAnMp4() throws Throwable {
		// Each callback of the user's renderer appends its name, or the size as "320x240", so the
		// list shows both which calls were forwarded and in what order.
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		GameView view = new GameView(RuntimeEnvironment.getApplication());
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { calls.add("created"); }
			public void onSurfaceChanged(GL10 gl, int w, int h) { calls.add(w + "x" + h); }
			public void onDrawFrame(GL10 gl) { calls.add("draw"); }
		});
		// setRenderer installs a RendererDelegate in GLSurfaceView's private mRenderer. With no GL
		// thread under Robolectric, the test calls that delegate by hand, passing null GL objects.
		GLSurfaceView.Renderer delegate = ReflectionHelpers.getField(view, "mRenderer");
		assertTrue(delegate instanceof RendererDelegate);
		delegate.onSurfaceCreated(null, null);
		delegate.onSurfaceChanged(null, 320, 240);
		delegate.onDrawFrame(null);
		assertEquals(Arrays.asList("created", "320x240", "draw"), calls);

		GLRecorder recorder = view.getRecorder();
		record(recorder, 5);
		// Called by reflection, as a window removal would call it, after the recording and before
		// the last video is read.
		ReflectionHelpers.callInstanceMethod(view, "onDetachedFromWindow");
		MP4 last = recorder.lastVideo();
		// The saved MP4 is named after its id inside the shared videoes folder.
		assertEquals(new File(videoes(), last.getId() + ".mp4").getAbsolutePath(), last.getPath());
		assertTrue(new File(last.getPath()).length() > 0);
	}

	/**
	 * Keeps its UnityPlayer in a field; the plain Activity used first in the state test has none,
	 * and the recorder must tolerate that.
	 */
	public static class UnityActivity extends Activity {
		UnityPlayer player;
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			player = new UnityPlayer(this);
		}
	}

	static UnityRecorder unity() {
		// currentActivity is set first, so the recorder finds this activity's UnityPlayer. With
		// game object Recorder and method OnState, each state reaches the log as
		// "Recorder.OnState(n)", the form sentToUnity waits for.
		UnityPlayer.currentActivity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		UnityRecorder recorder = UnityRecorder.getInstance();
		recorder.setGameObject("Recorder");
		recorder.setOnRecorderStateListener("OnState");
		recorder.setChannelCount(2);
		recorder.setSampleRate(44100);
		recorder.setFrameSize(160, 120); // no GL to size it in setMaxFrameSize
		return recorder;
	}

	/** What reached Unity through UnitySendMessage, once the message until has. */
	static List<String> sentToUnity(String until) throws InterruptedException {
		List<String> sent = new ArrayList<String>();
		// Polls every 20 ms for at most 10 seconds. Each pass rebuilds the list from the whole
		// log, so it holds every message so far in order. It is returned even if until never came,
		// which leaves the check to the caller.
		for (int i = 0; i < 500 && !sent.contains(until); i++) {
			Thread.sleep(20);
			sent.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				sent.add(item.msg);
			}
		}
		return sent;
	}

	@Test
	public void unitySeesEachRecorderAndLiveStateOnItsGameObject() throws Exception {
		// Drops the singleton so the next getInstance builds a fresh one against a plain Activity,
		// to check that a frame call without a player or buffers does nothing.
		ReflectionHelpers.setStaticField(UnityRecorder.class, "instance", null);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityRecorder.getInstance().onRenderImage(1); // no UnityPlayer field, no frame buffers yet: nothing to do
		// Dropped again so that unity() builds the recorder against UnityActivity instead.
		ReflectionHelpers.setStaticField(UnityRecorder.class, "instance", null);
		UnityRecorder recorder = unity();
		recorder.setRecordAudioFromMic(false);
		recorder.setMediaOutput(null); // the singleton may keep an earlier test's output
		recorder.start();
		await(recorder, Recorder.STATE_STARTED);
		recorder.tryStop();
		List<String> sent = sentToUnity("Recorder.OnState(0)");
		// no live URL is set, so the stream reports 102 (disconnected) to the same method
		assertTrue(sent.remove("Recorder.OnState(102)"));
		// Once the 102 is taken out, wherever it fell, the remaining states must come in exactly
		// this order.
		assertEquals(Arrays.asList("Recorder.OnState(1)", "Recorder.OnState(2)", "Recorder.OnState(7)",
				"Recorder.OnState(0)"), sent);
	}

	static class Output extends RecorderTest.Output {
		/**
		 * Pairs the sampleRate and channels fields inherited from RecorderTest.Output so that one
		 * assertion can check both.
		 */
		int[] audio() { return new int[] {sampleRate, channels}; }
	}

	/** Waits, bounded, for an AAC frame after the event from. */
	static boolean aacAfter(List<String> events, String from) throws InterruptedException {
		// Keeps waiting while the last "a1" event comes no later than the first from; if from is
		// absent, indexOf gives -1 and any "a1" counts. For the events start, a1 the indexes are 1
		// and 0, so it returns true at once; otherwise it gives up after 10 seconds and returns
		// false.
		for (int i = 0; i < 500 && events.lastIndexOf("a1") <= events.indexOf(from); i++) {
			Thread.sleep(20);
		}
		return events.lastIndexOf("a1") > events.indexOf(from);
	}

	@Test
	public void micSamplesReachTheRecorderWhileItRecordsAndAfterAPause() throws Exception {
		// Grants the mic permission in the shadow application before the recorder is started.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		final List<Integer> readEndedIn = Collections.synchronizedList(new ArrayList<Integer>());
		final List<AudioRecord> mics = Collections.synchronizedList(new ArrayList<AudioRecord>());
		// Stands in for the microphone: every read leaves the buffer as it is and reports the full
		// size as read, but returns 0 if the mic thread is interrupted while waiting.
		final ShadowAudioRecord.AudioRecordSource silence = new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				// At 44100 samples of 2 bytes, 88.2 bytes arrive per ms, so size / 88 paces a read
				// in ms: 4096 bytes wait 46 ms.
				try {
					Thread.sleep(size / 88); // silence, at the pace of 44100 Hz mono 16-bit
				} catch (InterruptedException e) {
					return 0;
				}
				readEndedIn.add(UnityRecorder.getInstance().getState()); // the mic thread reads the state next
				return size;
			}
		};
		// Collects every AudioRecord the recorder opens so that the test can later check the first
		// one was released.
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord mic) {
				mics.add(mic);
				return silence;
			}
		});
		UnityRecorder recorder = unity();
		Output output = new Output();
		recorder.setMediaOutput(output);
		recorder.setRecordAudioFromMic(true);
		recorder.start();
		// An AAC frame must appear after start, showing that mic samples are encoded while
		// recording.
		boolean aacWhileStarted = aacAfter(output.events, "start");
		recorder.pause();
		// A pause counts as seen only once a mic read ends in a pausing or paused state, which
		// proves the mic thread met it before the resume.
		for (int i = 0; i < 500 && !readEndedIn.contains(Recorder.STATE_PAUSING)
				&& !readEndedIn.contains(Recorder.STATE_PAUSED); i++) {
			Thread.sleep(20); // until the mic has seen the pause
		}
		// Each step waits for the recorder to report its state to Unity before the next call is
		// made.
		sentToUnity("Recorder.OnState(4)");
		recorder.resume();
		sentToUnity("Recorder.OnState(6)");
		boolean aacAfterResume = aacAfter(output.events, "resume");
		recorder.tryStop();
		List<String> sent = sentToUnity("Recorder.OnState(0)");
		// The mic is switched off after the stop; the loop below then waits, 10 seconds at most,
		// for the first AudioRecord to be released, which puts it in STATE_UNINITIALIZED.
		recorder.setRecordAudioFromMic(false);
		for (int i = 0; i < 500 && mics.get(0).getState() != AudioRecord.STATE_UNINITIALIZED; i++) {
			Thread.sleep(20); // until the mic thread has ended its session
		}
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mics.get(0).getState()); // released, the mic let go
		assertTrue(aacWhileStarted);
		assertTrue(aacAfterResume);
		assertTrue(sent.contains("Recorder.OnState(0)"));
		assertArrayEquals(new int[] {44100, 1}, output.audio()); // the mic's rate, mono; not 2 x 44100
	}
}
