/*
 * Records GL frames into a local MP4. Frames are flipped, the encode handler starts writing as
 * soon as it is built, and start picks the cache file and starts audio before recording.
 */
package cn.milalia.recorder.impl;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.media.EncodeHandler;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import java.io.File;

/** 录制GLSurfaceView画面的录制器，和系统录屏一样录制到本地MP4 */
public class GLRecorder extends Recorder {

	public GLRecorder() {
		super("gl");
		setOnRecorderStateListener(null);
		// GL reads the frames back bottom-up, so the encoder flips them, as for UnityRecorder.
		invert();
	}

	protected EncodeHandler initMuxer() {
		EncodeHandler muxer = super.initMuxer();
		muxer.prepare();
		muxer.startWriting();
		return muxer;
	}

	public void start() {
		// In any other state this call does nothing.
		if (getState() == STATE_IDLE) {
			String path = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
			setTmpPath(new File(path, ".mp4").getAbsolutePath());
			startAudioRecorder();
			super.start();
		}
	}
}
