/*
 * Drives a recording session: it keeps the recorder's state, forwards settings to an EncodeHandler
 * muxer, and moves between states as the muxer reports back. start(), pause(), resume() and stop()
 * act only from allowed states; each sets an intermediate state and calls the muxer with a
 * Handler.Callback, and a message whose what is 1 moves the recorder on to STARTED, PAUSED or
 * STOPPED. Every state change goes through changeState, which passes it to the
 * RecordingStateHandler once a listener is set. Frames and audio samples reach the muxer only
 * while the state is STARTED. Helpers also size the video to the screen and look up saved videos
 * through VideoInfoBase.
 */
package cn.milalia.recorder;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.BitrateHelper;
import cn.milalia.core.biz.RecLogger;
import cn.milalia.core.biz.RecPrefs;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCapabilities;
import cn.milalia.recorder.impl.MicRecorderThread;
import cn.milalia.recorder.media.EncodeHandler;
import cn.milalia.recorder.media.MP4;

import com.mob.MobSDK;
import com.mob.tools.proguard.ProtectedMemberKeeper;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import net.yrom.screenrecorder.rtmp.OnRTMPStateListener;

/**
 * 通用录制器
 */
public class Recorder implements ProtectedMemberKeeper {
	/**
	 * Bounds used by calculateVideoSize; setMaxFrameSize keeps them in step with maxFrameSize, and
	 * they start at 1920x1080.
	 */
	private int maxWidth = 1920;
	private int maxHeight = 1080;

	private boolean recordAudio = true;
	private String cacheFolder;
	/**
	 * Read together with videoQuality by getVideoBitrate when the muxer starts, so a change
	 * applies from the next start on.
	 */
	private LevelMaxFrameSize maxFrameSize = LevelMaxFrameSize.LEVEL_1920_1080;
	private LevelVideoQuality videoQuality = LevelVideoQuality.LEVEL_MEDIUN;
	private RecordingStateHandler stateListener;

	/**
	 * A pause or stop asked for while STARTING: STATE_TRY_TO_PAUSE, STATE_TRY_TO_STOP, or -1 for
	 * none. onMuxerStart applies and clears it, and a later request overwrites an earlier one.
	 */
	protected int stateOnStarting = -1;
	/**
	 * Set by disableMic or prepareSoundCopying; once true, startAudioRecorder starts no mic
	 * thread, and nothing here sets it back.
	 */
	private boolean micDisabled;
	private EncodeHandler muxer;
	/**
	 * Only changeState writes this; start, pause, resume, stop and the frame and sample methods
	 * test it.
	 */
	private int state;

	private String text;
	private HashMap<String, String> customAttrs;
	/**
	 * Attached to each FrameData given to offerFrame(FrameData); null until addFrameWatcher is
	 * called.
	 */
	private FrameWatcher frameWatcher;
	/**
	 * When null, onError logs the throwable instead of calling a listener.
	 */
	private ReflectHelper.ReflectRunnable<Throwable, Void> errorListener;
	/** 直播的状态监听 */
	protected OnRTMPStateListener liveListener;
	/**
	 * 状态：准备、闲置
	 */
	public static final int STATE_IDLE = 0x00;

	/**
	 * 状态：已停止
	 */
	public static final int STATE_STOPPED = 0x00;

	/**
	 * 状态：正在启动
	 */
	public static final int STATE_STARTING = 0x01;

	/**
	 * 状态：已经启动
	 */
	public static final int STATE_STARTED = 0x02;

	/**
	 * 状态：正在暂停
	 */
	public static final int STATE_PAUSING = 0x03;

	/**
	 * 状态：已暂停
	 */
	public static final int STATE_PAUSED = 0x04;

	/**
	 * 状态：正在恢复
	 */
	public static final int STATE_RESUMING = 0x05;

	/**
	 * 状态：已恢复
	 */
	public static final int STATE_RESUMED = 0x06;

	/**
	 * 状态：正在停止
	 */
	public static final int STATE_STOPING = 0x07;

	/**
	 * 状态：正在启动，但等待尝试暂停
	 */
	public static final int STATE_TRY_TO_PAUSE = 0x08;

	/**
	 * 状态：正在启动，但等待尝试结束
	 */
	public static final int STATE_TRY_TO_STOP = 0x09;

	/**
	 * Caps on frame size; each constant carries its width times height, e.g. LEVEL_1280_720 holds
	 * 921600 pixels.
	 */
	public static enum LevelMaxFrameSize {
		LEVEL_480_360(480 * 360),
		LEVEL_1280_720(1280 * 720),
		LEVEL_1920_1080(1920 * 1080),

		LEVEL_320_240(320 * 240),
		LEVEL_400_240(400 * 240),
		LEVEL_432_240(432 * 240),
		LEVEL_480_320(480 * 320),
		LEVEL_800_480(800 * 480),
		LEVEL_800_600(800 * 600),
		LEVEL_854_480(854 * 480),
		LEVEL_1280_768(1280 * 768),
		LEVEL_2048_1152(2048 * 1152),
		LEVEL_2560_1440(2560 * 1440);
		private int pixels;

		LevelMaxFrameSize(int pixel) {
			this.pixels = pixel;
		}

		public int getPixels() {
			return pixels;
		}
	}

	/**
	 * Quality steps passed with the frame-size level to BitrateHelper to choose the bitrate.
	 */
	public static enum LevelVideoQuality {
		LEVEL_SUPER_LOW, LEVEL_VERY_LOW, LEVEL_LOW, LEVEL_MEDIUN, LEVEL_HIGH, LEVEL_VERY_HIGH, LEVEL_SUPER_HIGH
	}

	/**
	 * MilaLia is initialised with the key and the muxer created before the first state change; no
	 * listener exists yet, so setting IDLE here only sets the field.
	 */
	public Recorder(String appKey) {
		MilaLia.init(appKey);
		initMuxer();
		changeState(STATE_IDLE);
	}

	/**
	 * Replaces the muxer field and returns it; every setter and callback below uses whichever
	 * muxer this created last.
	 */
	protected EncodeHandler initMuxer() {
		muxer = new EncodeHandler(this);
		return muxer;
	}

	/**
	 * 设置录制信息的输出，仅在闲置状态下生效
	 *
	 * @param output 录制信息的输出
	 */
	public void setMediaOutput(MediaOutput output) {
		// STATE_STOPPED shares the value 0 with STATE_IDLE, so the output can also be changed
		// after a recording has stopped; in any other state the call does nothing.
		if (state == STATE_IDLE) {
			muxer.SetMediaOutput(output);
		}
	}


	/**
	 * 设置视频录制清晰度
	 */
	public void setVideoQuality(final LevelVideoQuality videoQuality) {
		this.videoQuality = videoQuality;
	}

	/**
	 * 设置画面尺寸
	 */
	public void setFrameSize(final int width, final int height) {
		// Goes straight to the muxer in any state, unlike setMediaOutput.
		muxer.SetWH(width, height);
	}

	/**
	 * 获取画面的最大宽度
	 */
	public int getMaxWidth() {
		return maxWidth;
	}

	/**
	 * 获取画面的最大高度
	 */
	public int getMaxHeight() {
		return maxHeight;
	}

	/**
	 * 对输出的图像进行反转
	 */
	protected void invert() {
		muxer.setFlipped();
	}

	protected void releaseEncoder() {
		invert();
	}

	/**
	 * 设置声音的声道数量
	 */
	protected void setChannelCount(int channelCount) {
		muxer.SetChannelCount(channelCount);
	}

	/**
	 * 设置声音的采样频率
	 */
	protected void setSampleRate(int sampleRate) {
		muxer.SetSampleRate(sampleRate);
	}

	/**
	 * 准备获取数字声音，调用后将禁用话筒录音<br>
	 *
	 * @param channelCount 声道数量
	 * @param sampleRate   采样频率
	 * @param bufferSize   缓冲区的长度，单位为字节
	 * @return 声音数据在拷贝之前的缓冲区
	 */
	public ByteBuffer prepareSoundCopying(int channelCount, int sampleRate, int bufferSize) {
		// The mic is disabled first so startAudioRecorder cannot overwrite these settings; the
		// muxer is told one channel at channelCount times sampleRate, e.g. 2 channels at 44100 Hz
		// give 88200. The buffer uses native byte order and is left for the caller to fill.
		disableMic();
		setChannelCount(1);
		setSampleRate(channelCount * sampleRate);
		ByteBuffer bb = ByteBuffer.allocate(bufferSize);
		bb.order(ByteOrder.nativeOrder());
		return bb;
	}

	/**
	 * 如果有某些环境，该库不适用，则请重写此方法，并返回false
	 *
	 * @return 是否可用
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * 设置录制缓存的目录
	 *
	 * @param path 要设置的目录
	 */
	public void setCacheFolder(String path) {
		cacheFolder = path;
	}

	/**
	 * 获取录制缓存的目录
	 *
	 * @return 缓存目录，如果没有设置，则返回null
	 */
	public String getCacheFolder() {
		return cacheFolder;
	}

	/**
	 * 设置临时文件路径
	 */
	protected void setTmpPath(String tmpPath) {
		muxer.InitCacheFile(tmpPath);
	}

	/**
	 * 初始化缓存文件
	 *
	 * @param outputTemp 缓存文件的路径
	 */
	protected void InitCacheFile(String outputTemp) {
		setTmpPath(outputTemp);
	}

	/**
	 * 获取临时文件路径
	 *
	 * @return 临时文件路径
	 */
	public String getTmpPath() {
		return muxer.GetCachePath();
	}

	/**
	 * 设置录制最短时限(毫秒)，负数时使用1000
	 */
	public void setMinDuration(long millisinFuture) {
		// A negative value becomes 1000 ms; zero is stored as it is.
		if (millisinFuture < 0) {
			millisinFuture = 1000;
		}
		RecPrefs.GetInstance().SetMinDuration(millisinFuture);
	}

	/**
	 * 获取录制最短时限(毫秒)
	 */
	public long getMinDuration() {
		long millisinFuture = RecPrefs.GetInstance().GetMinDuration();
		// A negative stored value is reported as 1000 ms, matching setMinDuration.
		if (millisinFuture < 0) {
			millisinFuture = 1000;
		}
		return millisinFuture;
	}

	/**
	 * 获取是否录制声音
	 *
	 * @return 是否录制声音
	 */
	public boolean getIsRecordAudio() {
		return recordAudio;
	}

	/**
	 * 是否录制声音
	 *
	 * @param record 是否录制声音
	 */
	public void setRecordAudio(boolean record) {
		recordAudio = record;
	}

	/**
	 * 设置分辨率
	 *
	 * @param value 最大分辨率等级
	 */
	public void setMaxFrameSize(LevelMaxFrameSize value) {
		this.maxFrameSize = value;
		// Each level sets its own width and height; the default branch falls back to 1920x1080 for
		// any level not listed.
		switch (value) {
			case LEVEL_480_360: {
				maxWidth = 480;
				maxHeight = 360;
			}
			break;
			case LEVEL_1280_720: {
				maxWidth = 1280;
				maxHeight = 720;
			}
			break;
			case LEVEL_1920_1080: {
				maxWidth = 1920;
				maxHeight = 1080;
			}
			break;
			case LEVEL_320_240: {
				maxWidth = 320;
				maxHeight = 240;
			}
			break;
			case LEVEL_480_320: {
				maxWidth = 480;
				maxHeight = 320;
			}
			break;
			case LEVEL_400_240: {
				maxWidth = 400;
				maxHeight = 240;
			}
			break;
			case LEVEL_432_240: {
				maxWidth = 432;
				maxHeight = 240;
			}
			break;
			case LEVEL_800_600: {
				maxWidth = 800;
				maxHeight = 600;
			}
			break;
			case LEVEL_800_480: {
				maxWidth = 800;
				maxHeight = 480;
			}
			break;
			case LEVEL_854_480: {
				maxWidth = 854;
				maxHeight = 480;
			}
			break;
			case LEVEL_1280_768: {
				maxWidth = 1280;
				maxHeight = 768;
			}
			break;
			case LEVEL_2048_1152: {
				maxWidth = 2048;
				maxHeight = 1152;
			}
			break;
			case LEVEL_2560_1440: {
				maxWidth = 2560;
				maxHeight = 1440;
			}
			break;

			default: {
				this.maxFrameSize = LevelMaxFrameSize.LEVEL_1920_1080;
				maxWidth = 1920;
				maxHeight = 1080;
			}
			break;
		}
	}

	public void setUseES3(boolean enable) {
		GlCapabilities.setPixelBuffer(enable);
	}

	/**
	 * 设置录制状态监听器
	 *
	 * @param listener 要设置的录制状态监听器
	 */
	public void setOnRecorderStateListener(OnRecorderStateListener listener) {
		// Each call wraps the listener in a new RecordingStateHandler, so the noted start time and
		// the resuming flag start over.
		stateListener = new RecordingStateHandler(listener);
	}

	protected long getStartTime() {
		// Reads the time the handler noted when the recorder first reached STARTED; it needs a
		// listener set through setOnRecorderStateListener.
		return stateListener.getStartTime();
	}

	protected void changeState(int state) {
		// The field is set before the listener runs, so a listener calling getState sees the new
		// value; the handler may report STARTED as RESUMED, but the field keeps STARTED.
		this.state = state;
		if (stateListener != null) {
			stateListener.onStateChange(this, state);
		}
	}

	/**
	 * 当状态发生改变时会回调该方法
	 *
	 * @param state 正在改变后的状态
	 */
	protected void RecStateChange(int state) {
		changeState(state);
	}

	/**
	 * 获取当前录制器的状态，这里包括：
	 * {@link #STATE_IDLE}&nbsp;&nbsp;
	 * {@link #STATE_STARTING}&nbsp;&nbsp;
	 * {@link #STATE_STARTED}&nbsp;&nbsp;
	 * {@link #STATE_PAUSING}&nbsp;&nbsp;
	 * {@link #STATE_PAUSED}&nbsp;&nbsp;
	 * {@link #STATE_RESUMING}&nbsp;&nbsp;
	 * {@link #STATE_RESUMED}&nbsp;&nbsp;
	 * {@link #STATE_STOPING}
	 *
	 * @return 当前状态
	 */
	public int getState() {
		return state;
	}

	/**
	 * 禁用录制器录制Mic声音
	 */
	public void disableMic() {
		micDisabled = true;
	}

	protected void startAudioRecorder() {
		// The channel count and the thread's sample rate reach the muxer before the thread starts.
		if (!micDisabled) {
			MicRecorderThread recorder = new MicRecorderThread(Recorder.this);
			setChannelCount(1);
			setSampleRate(recorder.GetSampleRate());
			recorder.start();
		}
	}

	/** 启动麦克风录制 */
	protected void startMicRecording() {
		startAudioRecorder();
	}

	/**
	 * 开始录制
	 */
	public void start() {
		// Only IDLE, or STOPPED with the same value, can start; stateOnStarting is cleared so a
		// request left over from an earlier start cannot apply.
		if (state == STATE_IDLE) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.start");
			changeState(STATE_STARTING);
			stateOnStarting = -1;
			startMuxer();
		}
	}

	/**
	 * 显示最后保存的未离线保存的视频
	 */
	public void showLastVideoOffLine() {
		// The lookup, save and preview run on the UI thread through UIHandler; the Runnable
		// overload below runs them on the caller's thread.
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// 显示最近的离线视频，没有则提示
				VideoInfoBase lastOff = getLastVideo();
				if (lastOff != null) {
					// The current text and custom attributes are copied into the record and saved
					// before the preview opens.
					fillAttrs(lastOff);
					lastOff.save();
					MilaLia.showOfflinePreview(lastOff.getId(), null);
				} else {
					// With no unuploaded video, a short toast shows the
					// srec_there_is_no_local_video string instead.
					int resId = ResHelper.getStringRes(MobSDK.getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
	}

	/**
	 * 显示最后保存的未离线保存的视频
	 *
	 * @param callback 关闭预览后的操作
	 */
	public void showLastVideoOffLine(Runnable callback) {
		VideoInfoBase lastOff = getLastVideo();
		if (lastOff != null) {
			fillAttrs(lastOff);
			lastOff.save();
			MilaLia.showOfflinePreview(lastOff.getId(), null, callback);
		} else {
			int resId = ResHelper.getStringRes(MobSDK.getContext(),
					"srec_there_is_no_local_video");
			Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}

	private int getVideoBitrate() {
		// Reads maxFrameSize and videoQuality at call time; startMuxer calls it once per start.
		return BitrateHelper.CalculationBitrate(maxFrameSize, videoQuality);
	}

	private int GetBitrate(){
		return getVideoBitrate();
	}

	/**
	 * 设置直播的状态监听
	 *
	 * @param liveListener OnRTMPStateListener
	 */
	protected void SetLiveStateListener(OnRTMPStateListener liveListener) {
		this.liveListener = liveListener;
	}

	/**
	 * 当状态发生改变时会回调该方法
	 *
	 * @param state 正在改变后的状态
	 */
	void LiveStateChange(int state) {
		// Live state codes from the muxer callback arrive here as msg.what; without a listener
		// they are dropped.
		if (liveListener != null) {
			liveListener.onStateChange(state);
		}
	}

	protected void startMuxer() {
		// The live listener, URL, bitrate and a frame rate of 30 are all given to the muxer before
		// StartMediaEncode is called.
		muxer.SetLiveStateListener(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				LiveStateChange(msg.what);
				return false;
			}
		});
		muxer.SetLiveUrl(cacheFolder);
		int videoBitRate = getVideoBitrate();
		// 设置视频码率
		muxer.SetBitrate(videoBitRate);
		// 设置视频帧率
		muxer.SetFramerate(30);
		// 开始混合音视频
		muxer.StartMediaEncode(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// A what of 1 means the muxer started; any other value returns the recorder to
				// IDLE, and a queued pause or stop is not applied, staying until the next start()
				// clears it.
				if (msg.what == 1) {
					Log.i("unity","5555555555555555555555");
					onMuxerStart();
				} else {
					RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.startMuxer failed");
					changeState(STATE_IDLE);
				}
				return false;
			}
		});
	}

	/** 开始编码 */
	protected void StartEncode() {
		startMuxer();
	}

	/** 编码开始后回调该方法 */
	protected void VedioMuxer() {
		onMuxerStart();
	}

	/**
	 * 在Muxer开始成功之后的回调 <br>
	 * 如果启动期间请求了暂停或停止，则在此执行
	 */
	protected void onMuxerStart() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStart");
		// Example: stop() called while STARTING stores STATE_TRY_TO_STOP, so here the recorder
		// goes straight to STOPING and the muxer is stopped without STARTED ever being reported.
		if (stateOnStarting == -1) {
			changeState(STATE_STARTED);
		} else {
			if (stateOnStarting == STATE_TRY_TO_PAUSE) {
				RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.tryToPause");
				changeState(STATE_PAUSING);
				pauseMuxer();
			} else if (stateOnStarting == STATE_TRY_TO_STOP) {
				RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.tryToStop");
				changeState(STATE_STOPING);
				stopMuxer();
			}
			// Cleared after either request so the next start begins with none pending.
			stateOnStarting = -1;
		}
	}

	/**
	 * 暂停录制
	 */
	public void pause() {
		// From STARTING the pause is only queued; from any other state but STARTED the call does
		// nothing.
		if (state == STATE_STARTED) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.pause");
			changeState(STATE_PAUSING);
			pauseMuxer();
		} else if (state == STATE_STARTING) {
			stateOnStarting = STATE_TRY_TO_PAUSE;
		}
	}

	/** 暂停编码 */
	private void PauseEncode() {
		pauseMuxer();
	}

	private void pauseMuxer() {
		// Only a message whose what is 1 moves the recorder on to PAUSED.
		muxer.PauseMediaEncode(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					onMuxerPause();
				}
				return false;
			}
		});
	}

	/**
	 * 在Muxer暂停成功之后的回调
	 */
	private void onMuxerPause() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerPause");
		changeState(STATE_PAUSED);
	}

	/** 当暂停编码后会回调该方法，之后进入到暂停状态 */
	private void ToPauseState() {
		onMuxerPause();
	}

	/**
	 * 从暂停状态恢复录制
	 */
	public void resume() {
		// Only PAUSED can resume; RESUMING ends in STARTED, which the handler reports to the
		// listener as RESUMED.
		if (state == STATE_PAUSED) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.resume");
			changeState(STATE_RESUMING);
			resumeMuxer();
		}
	}

	/** 恢复编码 */
	private void ResumeEncode() {
		resumeMuxer();
	}

	private void resumeMuxer() {
		muxer.ResumeMediaEncode(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					onMuxerResume();
				}
				return false;
			}
		});
	}

	/**
	 * 在Muxer重新开始成功之后的回调
	 */
	private void onMuxerResume() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerResume");
		// The field returns to STARTED, so frames and samples are accepted again.
		changeState(STATE_STARTED);
	}

	/** 当恢复编码后会回调该方法，之后进入到开始状态 */
	private void ToResumeState() {
		onMuxerResume();
	}

	/**
	 * 停止录制
	 */
	public void stop() {
		// Stopping is allowed from STARTED or PAUSED; from STARTING it is queued for onMuxerStart,
		// replacing any queued pause.
		if (state == STATE_STARTED || state == STATE_PAUSED) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			changeState(STATE_STOPING);
			stopMuxer();
		} else if (state == STATE_STARTING) {
			stateOnStarting = STATE_TRY_TO_STOP;
		}
	}

	/** 结束编码 */
	protected void StopEncode() {
		stopMuxer();
	}

	protected void stopMuxer() {
		// Only a what of 1 leads to STOPPED, the change on which RecordingStateHandler turns the
		// temp file into a saved video.
		muxer.StopMediaEncode(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					onMuxerStop();
				}
				return false;
			}
		});
	}

	/**
	 * 在Muxer停止成功之后的回调 <br>
	 */
	private void onMuxerStop() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStop");
		// STATE_STOPPED equals STATE_IDLE, so after this the recorder can be started again.
		changeState(STATE_STOPPED);
	}

	/** 当结束编码调用时回调该方法，然后状态进入到停止状态 */
	private void ToStopState() {
		onMuxerStop();
	}

	/**
	 * 获取用于存放下一帧图像数据的输入缓冲区
	 *
	 * @return 帧图像缓冲区，未处于录制状态时返回null
	 */
	public ByteBuffer getInputFrameBuffer() {
		// Also returns null while paused or starting; the caller fills the buffer and hands it
		// back through offerFrame.
		if (state == STATE_STARTED) {
			return muxer.GetFrameBuffer();
		}
		return null;
	}

	/**
	 * 将帧图像数据交给录制器
	 *
	 * @param bb 要提交的帧图像数据
	 */
	public void offerFrame(FrameData bb) {
		if (state == STATE_STARTED) {
			// The watcher is stored on the frame, while only its buffer and timestamp are passed
			// to the muxer.
			bb.watcher = frameWatcher;
			muxer.SendDataToEncode(bb.buffer, bb.timestamp);
		}
	}

	/**
	 * 传递帧数据到下一级
	 *
	 * @param input 图像数据，在调用getInputFrameBuffer方法时指定的那个
	 * @param timestamp 时间戳
	 */
	public void offerFrame(ByteBuffer input, int timestamp) {
		if (state == STATE_STARTED) {
			muxer.SendDataToEncode(input, timestamp);
		}
	}

	/**
	 * 将帧图像数据交给录制器
	 *
	 * @param bb 要提交的帧图像数据
	 */
	public void offerFrame(ByteBuffer bb) {
		// The wrapped frame keeps the default timestamp of -1.
		FrameData frame = new FrameData();
		frame.buffer = bb;
		offerFrame(frame);
	}

	/**
	 * 将数字声音缓冲区中的数据交给录制器
	 *
	 * @param sampleBuffer 用来存放数字声音的缓冲区
	 * @param sampleOffset 用来存放数字声音的偏移量
	 * @param actualSize   要存入的数字声音实际大小，从存储偏移量开始计算
	 */
	public void offerSample(byte[] sampleBuffer, int sampleOffset,
	                        int actualSize) {
		// Samples are dropped unless audio recording is on and the state is STARTED.
		if (recordAudio && state == STATE_STARTED && muxer != null) {
			muxer.AudioEncoding(sampleBuffer, sampleOffset, actualSize);
		}
	}

	/**
	 * 获取最近的一条本地视频记录
	 *
	 * @return 最近的本地视频记录，没有则返回null
	 */
	protected VideoInfoBase getLastVideo() {
		ArrayList<VideoInfoBase> allVideos = VideoInfoBase.loadAll();
		// Returns null when there are no records, or when every record has a progress above zero.
		if (allVideos.size() <= 0) {
			return null;
		}

		ArrayList<VideoInfoBase> notUploadeds = new ArrayList<VideoInfoBase>();
		for (VideoInfoBase vi : allVideos) {
			// A progress of zero or less counts as not uploaded.
			if (vi.getProgress() <= 0) {
				notUploadeds.add(vi);
			}
		}

		if (notUploadeds.size() > 0) {
			VideoInfoBase re = notUploadeds.get(0);
			for (VideoInfoBase v : notUploadeds) {
				// The comparison is strictly greater, so on equal creation times the one earlier
				// in the list wins.
				if (v.getCreateAt() > re.getCreateAt()) {
					re = v;
				}
			}
			return re;
		}
		return null;
	}

	/**
	 * 创建并保存一个视频信息对象，设置了缓存目录时将其路径移到该目录下
	 *
	 * @return 视频信息对象
	 */
	protected VideoInfoBase prepareVideoInfo() {
		// create() gives the record its path; with a cache folder set, only the file name is kept
		// and placed under that folder, created if missing. No text or attributes are filled in
		// before saving.
		VideoInfoBase info = new VideoInfoBase();
		info.create();
		if (!TextUtils.isEmpty(cacheFolder)) {
			File file = new File(info.getPath());
			file = new File(cacheFolder, file.getName());
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			info.setPath(file.getAbsolutePath());
		}
		info.save();
		return info;
	}

	/**
	 * 找到一个最合适的视频信息对象，即进度为0，并且创建的时间是最新的一个
	 *
	 * @return 返回视频信息对象，如果没有找到返回null
	 */
	protected VideoInfoBase findLargestVideoInfo() {
		return getLastVideo();
	}

	/**
	 * 设置是否启用强制软编码
	 *
	 * @param force              一定使用软编码
	 * @param useMoreHardEncoder 结合硬编码一起使用
	 */
	public void setForceSoftwareEncoding(boolean force, boolean useMoreHardEncoder) {
		muxer.SetSoftWareEncoder(force, useMoreHardEncoder);
	}

	/**
	 * 获取本地文件仍然存在的所有视频列表
	 *
	 * @return 按创建时间排序的视频列表
	 * @throws Throwable 逻辑错误时将抛出异常
	 */
	public MP4[] listVideos() throws Throwable {
		ArrayList<VideoInfoBase> allVideos = VideoInfoBase.loadAll();
		// A null or empty list yields an empty array.
		if (allVideos != null && allVideos.size() != 0) {
			ArrayList<VideoInfoBase> existing = new ArrayList<VideoInfoBase>();
			for (VideoInfoBase vi : allVideos) {
				String path = vi.getPath();
				// Records whose path is empty or whose file no longer exists are left out.
				if (!TextUtils.isEmpty(path) && new File(path).exists()) {
					existing.add(vi);
				}
			}
			String className = ReflectHelper.getName(MP4.class);
			// The array and each MP4 are built through ReflectHelper, each MP4 from one existing
			// record in the same order.
			MP4[] mp4s = (MP4[]) ReflectHelper.newInstance("[" + className, existing.size());
			for (int i = 0; i < mp4s.length; i++) {
				mp4s[i] = (MP4) ReflectHelper.newInstance(className, existing.get(i));
			}
			if (mp4s.length > 0) {
				Arrays.sort(mp4s, new Comparator<MP4>() {
					public int compare(MP4 lhs, MP4 rhs) {
						long ltime = lhs.getCreateAt();
						long rtime = rhs.getCreateAt();
						long result = ltime - rtime;
						// The time difference is reduced to its sign, giving oldest first, so
						// lastVideo takes the newest from the end.
						return result > 0 ? 1 : (result < 0 ? -1 : 0);
					}
				});
			}
			return mp4s;
		}
		return new MP4[0];
	}

	/**
	 * 如果存在视频，那么就返回最后一个视频，否则将返回Null
	 *
	 * @return 最后一个视频，或者Null
	 * @throws Throwable 逻辑错误时将抛出异常
	 */
	public MP4 lastVideo() throws Throwable {
		MP4[] mp4s = listVideos();
		if (mp4s != null && mp4s.length > 0) {
			return mp4s[mp4s.length - 1];
		}
		return null;
	}

	/**
	 * 设置视频附带的文本
	 *
	 * @param text 视频附带的文本
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 添加用户自加属性
	 *
	 * @param key   属性名
	 * @param value 属性值
	 */
	public void addCustomAttr(String key, String value) {
		// The map is created on first use; an existing key has its value replaced.
		if (customAttrs == null) {
			customAttrs = new HashMap<String, String>();
		}
		customAttrs.put(key, value);
	}

	/**
	 * 添加用户自加属性
	 *
	 * @param key   属性名
	 * @param value 属性值
	 */
	public void addAttrData(String key, String value) {
		addCustomAttr(key, value);
	}

	protected void fillAttrs(VideoInfoBase vi) {
		if (vi != null) {
			// Copies the current text and attribute map, either of which may be null, into the
			// record.
			vi.setText(text);
			vi.setAttData(customAttrs);
		}
	}

	/**
	 * 添加用户自定义平台
	 *
	 * @param shortName      平台的短名称
	 * @param customPlatform 自定义平台
	 */
	public static final void addCustomPlatform(String shortName,
	                                           CustomPlatform customPlatform) {
		MilaLia.addCustomPlatform(shortName, customPlatform);
	}

	/**
	 * 根据屏幕的分辨率，来适配录制的视频的实际宽度和高度
	 *
	 * @return 视频的宽度和高度
	 */
	public int[] calculateVideoSize(int x, int y) {
		int width = x;
		int height = y;
		boolean invert = false;
		// Example: x=720, y=1280 with a 1920x1080 cap swaps to 1280x720, fits within the cap, and
		// swaps back to width 720.
		if (width < height) {    // 高度大于宽度时交换，使得宽放在前面
			int temp = width;
			width = height;
			height = temp;
			invert = true;
		}
		int[] oriSize = new int[]{width, height};  // 原始尺寸
		int[] maxSize = new int[]{maxWidth, maxHeight};  // 要求的最大尺寸
		// 如果宽度或高度有一个大于最大尺寸的，就按比例缩小
		if (oriSize[0] > maxSize[0]
				|| oriSize[1] > maxSize[1]) {
			int[] tempSize = BitmapHelper.fixRect(oriSize, maxSize);
			width = tempSize[0];
			height = tempSize[1];
		}

		if (invert) {  // 再切回原来的 高度和宽度
			int temp = width;
			width = height;
			height = temp;
		}

		// 设定宽度，也要考虑宽度是否对齐
		int tempWidth = width;
		// Rounds to the nearest multiple of 32, with a remainder of exactly 16 rounding down: 720
		// gives 704, 1080 gives 1088.
		if (tempWidth % 32 > 0) {
			int remainder = tempWidth % 32;
			if (remainder > 16) {
				tempWidth += (32 - remainder);
			} else {
				tempWidth -= remainder;
			}
		}

		Configuration cfg = MobSDK.getContext().getResources().getConfiguration();
		int[] videoSize = new int[2];
		// Portrait aligns against x, landscape against y; the height follows from the width in the
		// ratio y/x and is cut down to a multiple of 16. Continuing the example in portrait:
		// alignDimension(704, 720) gives 736, and 736*1280/720 = 1308 becomes 1296.
		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			videoSize[0] = alignDimension(tempWidth, x);
			videoSize[1] = videoSize[0] * y / x;
			videoSize[1] -= videoSize[1] % 16;
		} else {
			videoSize[0] = alignDimension(tempWidth, y);
			videoSize[1] = videoSize[0] * y / x;
			videoSize[1] -= videoSize[1] % 16;
		}

		// Android 7.0以下的版本，通过一次截屏测试来确定实际宽度
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			// Below Android 7.0 a test capture may replace the width; a null or empty result or a
			// width of -1 keeps the computed size, otherwise the height is derived again from the
			// new width.
			int[] sSize = FrameCapturer.getFrameSize(videoSize[0], videoSize[1]);
			if (sSize != null && sSize.length > 0) {
				if (sSize[0] != -1) {
					videoSize[0] = sSize[0];
					videoSize[1] = videoSize[0] * y / x;
					videoSize[1] -= videoSize[1] % 16;
				}
			}
		}
		return videoSize;
	}

	/**
	 * 显示本地视频列表
	 *
	 * @param slotBitmap 作为图片的占位图
	 */
	public void showLocalVideos(Bitmap slotBitmap) {
		MilaLia.showLocalVideos(slotBitmap, null);
	}

	/**
	 * 显示本地视频列表
	 *
	 * @param slotBitmap 作为图片的占位图
	 * @param callback   关闭预览后的操作
	 */
	public void showLocalVideos(Bitmap slotBitmap, Runnable callback) {
		MilaLia.showLocalVideos(slotBitmap, callback);
	}

	/**
	 * 对视频的宽度或高度进行对齐操作 <br>
	 * 先把参考尺寸向上对齐到32的倍数，再加上与目标尺寸的差值（差值按128截取）
	 *
	 * @param size  对齐前的目标尺寸
	 * @param orien 用于确定尺寸方向的参考尺寸
	 */
	private int alignDimension(int size, int orien) {
		// Example: reference 1080 rounds up to 1088; size 1280 gives diff 192, cut to 128, so the
		// result is 1216. A negative difference is cut the same way, toward zero.
		int re = orien;
		if (re % 32 != 0) {
			re = (re - re % 32) + 32;
		}
		int diff = size - re;
		re += diff - (diff % 128);
		return re;
	}

	/**
	 * 将指定的路径到媒体扫描
	 *
	 * @param path 文件路径
	 */
	protected void PrintPath(final String path) {
		try {
			// The file is scanned as video/mp4 and the resulting path and URI are logged; an error
			// from the call is logged, not thrown.
			MediaScannerConnection.scanFile(MobSDK.getContext(),
					new String[] { path }, new String[] { "video/mp4" },
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							RecLogger.getLogger().d(
									"MediaScannerConnection >>> path: " + path);
							RecLogger.getLogger().d(
									"MediaScannerConnection >>>  uri: " + uri);
						}
					});
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
		}
	}

	public void addFrameWatcher(FrameWatcher frameWatcher) {
		this.frameWatcher = frameWatcher;
	}

	/**
	 * <b>内部API：</b> 设置错误回调接口
	 *
	 * @param errorListener 要设置的回调接口，如果要清空单个实例中的效果，可提供null来抹去原有设置
	 */
	public final void setErrorListener(ReflectHelper.ReflectRunnable<Throwable, Void> errorListener) {
		this.errorListener = errorListener;
	}

	/**
	 * <b>内部API：</b> 调用错误回调接口
	 *
	 * @param t 提供错误引发的对象实例
	 */
	public final void onError(Throwable t) {
		if (errorListener != null) {
			errorListener.run(t);
		} else {
			RecLogger.getLogger().w(t);
		}
	}

	/**
	 * Package-level entry points that move a recorder straight to PAUSED, STARTED or STOPPED, the
	 * same states its muxer callbacks reach when what is 1.
	 */
	static void enterPauseState(Recorder recorder) {
		recorder.ToPauseState();
	}

	static void enterResumeState(Recorder recorder) {
		recorder.ToResumeState();
	}

	static void enterStopState(Recorder recorder) {
		recorder.ToStopState();
	}
}
