/*
 * Drives UnityRecorder the way a Unity C# script would, inside a Robolectric activity that holds a
 * UnityPlayer, and reads the recorder's replies to the game back from the log. The test configures
 * the singleton, starts it and fires three frames of camera render events. It then asks the
 * recorder to stop and prints every message sent to Unity.
 */
import android.app.Activity;
import android.os.Bundle;

import cn.milalia.recorder.impl.UnityRecorder;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part of a recording: a C# script calls UnityRecorder through AndroidJavaObject and hears
 * back through UnitySendMessage, which the stand-in UnityPlayer logs under the tag "Unity".
 * Run: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/** The game's activity holds its UnityPlayer view, as Unity's UnityPlayerActivity does. */
	public static class GameActivity extends Activity {
		UnityPlayer player;
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			player = new UnityPlayer(this);
			setContentView(player);
		}
	}

	@Test
	public void record() throws Exception {
		// setup() takes the activity through onCreate, so its UnityPlayer view already exists when
		// currentActivity is set.
		UnityPlayer.currentActivity = Robolectric.buildActivity(GameActivity.class).setup().get();

		// The script's Start(): the callbacks go to the GameObject "Recorder".
		UnityRecorder recorder = UnityRecorder.getInstance();
		recorder.setGameObject("Recorder");
		recorder.setOnRecorderStateListener("OnRecorderState");
		recorder.setMaxFrameSize(0, "OnFrameBuffer");   // 480x360; with GL, OnFrameBuffer gets the FBO id
		// Stands in for setMaxFrameSize's GL sizing, which needs GL: the video of a 1280x720 game view.
		int[] size = recorder.calculateVideoSize(1280, 720);
		recorder.setFrameSize(size[0], size[1]);
		recorder.setVideoQuality(3);                    // medium
		recorder.setChannelCount(2);                    // the game's own sound: 44100 Hz stereo
		recorder.setSampleRate(44100);
		recorder.setRecordAudioFromMic(false);

		// A "record" button: the script hears 1, 2 (started), then 7 and 0 (stopped). 102 is the live
		// stream reporting "disconnected": no live URL was set.
		recorder.start();
		waitForUnity("(2)");
		// Each pass raises the three render events in the order a camera raises them, pre, post,
		// then image, always with the argument 0.
		for (int frame = 0; frame < 3; frame++) {       // the camera's render events, each frame
			recorder.onPreRender(0);
			recorder.onPostRender(0);
			recorder.onRenderImage(0);
		}
		// tryStop is followed by a wait for "(0)", the idle report, rather than for any other
		// message.
		recorder.tryStop();                             // a "stop" button
		waitForUnity("(0)");

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("to Unity: " + item.msg);
		}
	}

	/** Waits, at most 10 s, for a message to Unity ending with end, or with "(0)" (idle). */
	static void waitForUnity(String end) throws InterruptedException {
		// 500 polls of 20 ms make the 10 s limit. On timeout it returns quietly, so a missing
		// message shows only as absent log lines. Any message ending in "(0)" also ends the wait,
		// so a recorder that falls back to idle stops it early.
		for (int i = 0; i < 500; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				if (item.msg.endsWith(end) || item.msg.endsWith("(0)")) {
					return;
				}
			}
			Thread.sleep(20);
		}
	}
}
