/*
 * Tests how SystemRecorder gets screen capture. On start it asks, through a MobUIShell page, for a
 * capture result that the host answers. A granted start then needs RecordService started before
 * frames flow. The public static helpers play the host's part for other tests too, and must be
 * called in the order the recorder asks: answerCapture after start, runRecordService after
 * STARTED. Each test checks the states heard and what reached a RecorderTest.Output.
 */
package cn.milalia.recorder.impl;

import static cn.milalia.recorder.RecorderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.milalia.core.biz.RecordService;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.RecorderTest;

import com.mob.tools.MobUIShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {

	/** The host shows the page that was asked for and answers its capture request. */
	public static void answerCapture(int resultCode) {
		Application app = RuntimeEnvironment.getApplication();
		// Runs the main looper so that the page the recorder posted on start is actually launched.
		// getNextStartedActivity consumes that launch, so each call answers one request.
		shadowOf(Looper.getMainLooper()).idle();
		Intent page = shadowOf(app).getNextStartedActivity();
		// The page is built from the recorded intent, and the capture request it makes during
		// setup is answered with resultCode and an empty Intent.
		Activity shell = Robolectric.buildActivity(MobUIShell.class, page).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(shell).getNextStartedActivityForResult();
		shadowOf(shell).receiveResult(request.intent, resultCode, new Intent());
	}

	/** The host starts the foreground service that the worker asked for. */
	public static void runRecordService() {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
		// Creates the service and delivers one start command with flags 0 and start id 1.
		Robolectric.buildService(RecordService.class, service).create().startCommand(0, 1);
	}

	public static SystemRecorder grantedRecorder(RecorderTest.Output output, boolean landscape) throws Exception {
		SystemRecorder recorder = new SystemRecorder();
		// With no minimum duration, stop takes effect at once.
		recorder.setMinDuration(0);
		if (output != null) {
			recorder.setMediaOutput(output);
		}
		if (landscape) {
			recorder.setForceLandscape();
		}
		return recorder;
	}

	@Test
	public void asksForCaptureAndRecordsTheScreen() throws Exception {
		// A refused capture must report only STATE_USER_CANCEL and leave no input frame buffer.
		SystemRecorder refused = grantedRecorder(null, false);
		List<Integer> states = listen(refused);
		refused.start();
		answerCapture(Activity.RESULT_CANCELED);
		assertEquals(Arrays.asList(SystemRecorder.STATE_USER_CANCEL), states);
		assertNull(refused.getInputFrameBuffer());

		// Runs the full grant, record and stop path once in portrait and once with forced
		// landscape.
		for (boolean landscape : new boolean[] {false, true}) {
			RecorderTest.Output output = new RecorderTest.Output();
			SystemRecorder recorder = grantedRecorder(output, landscape);
			states = listen(recorder);
			recorder.start();
			answerCapture(Activity.RESULT_OK);
			await(recorder, Recorder.STATE_STARTED);
			runRecordService();
			// The private worker is read before the second start, to prove the same object
			// survives it.
			Object running = ReflectionHelpers.getField(recorder, "worker");
			recorder.start(); // again while recording: that grant is ignored and the running capture kept for stop
			answerCapture(Activity.RESULT_OK);
			assertSame(running, ReflectionHelpers.getField(recorder, "worker"));
			android.graphics.Point display = new android.graphics.Point();
			((android.view.WindowManager) RuntimeEnvironment.getApplication()
					.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(display);
			// Landscape puts the longer side first, so a 480 x 800 display is expected as 800 x
			// 480, while portrait keeps the display's own order. The output must receive what
			// calculateVideoSize gives for these sizes.
			int w = landscape ? Math.max(display.x, display.y) : display.x;
			int h = landscape ? Math.min(display.x, display.y) : display.y;
			assertArrayEquals(recorder.calculateVideoSize(w, h), output.size());
			recorder.stop();
			heard(states, Recorder.STATE_STOPPED);
			assertEquals(Arrays.asList(Recorder.STATE_STARTING, Recorder.STATE_STARTED,
					Recorder.STATE_STOPING, Recorder.STATE_STOPPED), states);
			// The last event the output saw must be its stop.
			assertEquals("stop", output.events.get(output.events.size() - 1));
		}
	}

	/**
	 * A saved record that already has an upload URL, for showShare to find.
	 */
	static class Uploaded extends VideoInfoBase {
		Uploaded(String url) {
			create();
			uploadUrl = url;
			save();
		}
	}

	@Test
	public void showShareHandsTheShareUrlToTheCommunity() throws Exception {
		SystemRecorder recorder = new SystemRecorder();
		new Uploaded("https://example.invalid/v/1");
		recorder.showShare();
		// showShare also opens a capture page; refusing it still leads to the share toast with the
		// saved record's URL.
		answerCapture(Activity.RESULT_CANCELED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("share https://example.invalid/v/1", ShadowToast.getTextOfLatestToast());
	}
}
