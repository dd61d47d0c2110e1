package cn.milalia.recorder.impl;

import static cn.milalia.recorder.RecorderTest.*;
import static cn.milalia.recorder.impl.ScreenRecordingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.media.MP4;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalRecordingTest {

	/**
	 * The folder where every test here looks for saved videos and .vi records; its files are named
	 * by video id.
	 */
	static File videoes() {
		return new File(ResHelper.getCachePath(MobSDK.getContext(), "videoes"));
	}

	/**
	 * Runs one screen recording in the order the recorder needs: the listener is added before
	 * start so that STARTING is heard, capture is granted, STARTED is awaited, the record service
	 * is started, feed runs with 10 and stop is called. The returned list keeps filling after
	 * return, so callers wait on it with heard.
	 */
	static List<Integer> recordAndStop(SystemRecorder recorder, long minDuration) throws Exception {
		recorder.setMinDuration(minDuration);
		List<Integer> states = listen(recorder);
		recorder.start();
		answerCapture(Activity.RESULT_OK);
		await(recorder, Recorder.STATE_STARTED);
		runRecordService();
		feed(recorder, 10);
		recorder.stop();
		return states;
	}

	@Test
	public void recordingBecomesANumberedMp4() throws Throwable {
		SystemRecorder recorder = new SystemRecorder();
		// The text and custom attribute set before recording must end up on the saved video's
		// record.
		recorder.setText("level 3");
		recorder.addCustomAttr("score", "42");
		heard(recordAndStop(recorder, 0), Recorder.STATE_STOPPED);

		MP4[] videos = recorder.listVideos();
		assertEquals(1, videos.length);
		MP4 last = recorder.lastVideo();
		assertEquals(videos[0].getId(), last.getId());
		assertEquals(new File(videoes(), last.getId() + ".mp4").getAbsolutePath(), last.getPath());
		assertTrue(new File(last.getPath()).length() > 0);
		assertTrue(new File(videoes(), last.getId() + ".vi").exists());
		assertFalse(new File(recorder.getTmpPath()).exists());
		assertEquals("level 3", last.getText());
		assertEquals("42", last.getAttData().get("score"));
		// The library's lookup by id must give the same path as the recorder's own list.
		assertEquals(last.getPath(), MilaLia.getLocalVideoPath(last.getId()));

		// clearCache empties the whole folder, .vi files included, and the recorder's list with
		// it.
		recorder.clearCache();
		assertEquals(0, videoes().list().length);
		assertEquals(0, recorder.listVideos().length);
	}

	@Test
	public void aFailedStartLeavesNoVideo() throws Throwable {
		GLRecorder recorder = new GLRecorder();
		// Sound copying is prepared but no frame size is set, so the start fails only on the video
		// side.
		recorder.prepareSoundCopying(1, 44100, 4096);
		List<Integer> states = listen(recorder);
		recorder.start(); // no frame size: the video encoder cannot open
		heard(states, Recorder.STATE_IDLE);
		// A failed start goes straight from STARTING back to IDLE, with no STARTED or STOPPED.
		assertEquals(Arrays.asList(Recorder.STATE_STARTING, Recorder.STATE_IDLE), states);
		assertEquals(0, videoes().list().length);
		assertEquals(0, recorder.listVideos().length);
		recorder.showLastVideoOffLine();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("There is no local video", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopBeforeTheMinimumDurationIsPutOff() throws Exception {
		SystemRecorder recorder = new SystemRecorder();
		// A 5000 ms minimum followed by an immediate stop: the stop must be refused with a toast,
		// leaving the recorder in STARTED.
		List<Integer> states = recordAndStop(recorder, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A video must be longer than 5 seconds", ShadowToast.getTextOfLatestToast());
		assertEquals(Recorder.STATE_STARTED, recorder.getState());
		// Running the main looper 6 seconds ahead passes the 5-second minimum, so the put-off stop
		// runs and all four states are heard.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		heard(states, Recorder.STATE_STOPPED);
		assertEquals(Arrays.asList(Recorder.STATE_STARTING, Recorder.STATE_STARTED,
				Recorder.STATE_STOPING, Recorder.STATE_STOPPED), states);
	}

	/**
	 * A saved record with a chosen creation time and progress. createAt is private in
	 * VideoInfoBase, so it is set by reflection before save writes the record to disk.
	 */
	static class Record extends VideoInfoBase {
		Record(long createAt, int progress) throws Exception {
			create();
			this.progress = progress;
			java.lang.reflect.Field field = VideoInfoBase.class.getDeclaredField("createAt");
			field.setAccessible(true);
			field.set(this, createAt);
			save();
		}
	}

	@Test
	public void offlinePreviewShowsTheNewestVideoNotUploaded() throws Exception {
		Recorder recorder = new Recorder("test");
		recorder.showLastVideoOffLine();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("There is no local video", ShadowToast.getTextOfLatestToast());

		// Of the records created at 1000, 2000, 3000 and 2500, the 3000 one has progress 100. The
		// newest one left is therefore 2500, and the preview must open it.
		Record old = new Record(1000, 0);
		new Record(2000, 0);
		new Record(3000, 100);
		Record newest = new Record(2500, 0);
		// The recorder's text is written only into the chosen record's .vi; the older record keeps
		// a null text.
		recorder.setText("best run");
		recorder.showLastVideoOffLine();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("offline preview " + newest.getId(), ShadowToast.getTextOfLatestToast());
		assertEquals("best run", VideoInfoBase.loadFromPath(new File(videoes(), newest.getId() + ".vi").getPath()).getText());
		assertNull(VideoInfoBase.loadFromPath(new File(videoes(), old.getId() + ".vi").getPath()).getText());
	}

	@Test
	public void videoInfoKeepsItsFieldsOnDisk() {
		VideoInfoBase saved = new VideoInfoBase();
		saved.create();
		saved.setTitle("title");
		saved.setText("text");
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("k", "v");
		saved.setAttData(attrs);
		saved.save();

		VideoInfoBase loaded = VideoInfoBase.loadFromPath(new File(videoes(), saved.getId() + ".vi").getPath());
		// The loaded record's toString must match the saved one, which covers every field it
		// prints.
		assertEquals(saved.toString(), loaded.toString());
		assertEquals("title", loaded.getTitle());
	}
}
