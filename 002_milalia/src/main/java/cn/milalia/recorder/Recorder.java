package cn.milalia.recorder;

import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.BitrateHelper;
import cn.milalia.core.biz.RecLogger;
import cn.milalia.core.biz.RecPrefs;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCapabilities;
import cn.milalia.recorder.impl.MicRecorderThread;
import cn.milalia.recorder.media.EncodeHandler;

import com.mob.MobSDK;
import com.mob.tools.utils.BitmapHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import net.yrom.screenrecorder.rtmp.OnRTMPStateListener;

/** 录制的核心类 */
public class Recorder {

	//////////////////////////////////////////////////////////// 状态修饰类
	/** 空闲状态 */
	public static final int STATE_IDLE = 0;
	/** 正在开始，开始前的准备工作 */
	public static final int STATE_STARTING = 1;
	/** 已经开始录制 */
	public static final int STATE_STARTED = 2;
	/** 正在暂停，暂停前的准备工作 */
	public static final int STATE_PAUSING = 3;
	/** 已经暂停 */
	public static final int STATE_PAUSED = 4;
	/** 正在恢复，恢复之前的准备工作 */
	public static final int STATE_RESUMING = 5;
	/** 已经恢复 */
	public static final int STATE_RESUMED = STATE_STARTED;
	/** 正在停止，停止之前的准备工作 */
	public static final int STATE_STOPING = 7;
	/** 已经停止 */
	public static final int STATE_STOPPED = STATE_IDLE;
	/** 下一个状态是暂停，启动过程是异步的,这是一个缓存状态 */
	public static final int STATE_TRY_TO_PAUSE = 8;
	/** 下一个状态是停止，启动过程是异步的,这是一个缓存状态 */
	public static final int STATE_TRY_TO_STOP = 9;

	/** 录制的最大宽 */
	private int maxWidth = 1920;
	/** 录制的最大高 */
	private int maxHeight = 1080;
	/** 录制的状态监听 */
	private OnRecorderStateListener recStateListener;
	/** 录制监听状态 */
	private int curRecState;
	/** 是否需要录制声音 */
	private boolean isRecordAudio = true;
	/** 缓存文件目录 */
	private String cacheFolder;
	/** 录制的帧大小档位 */
	private LevelMaxFrameSize levelFrameSize = LevelMaxFrameSize.LEVEL_1920_1080;
	/** 视频质量档位 */
	private LevelVideoQuality videoQuality = LevelVideoQuality.LEVEL_MEDIUN;
	/** 录制输出 */
	private EncodeHandler encodeHandler;
	/** 下一个状态，-1表示没有缓存的状态 */
	protected int nextRecState = -1;
	/** 是否禁止麦克风 */
	private boolean disMic;
	/** 自定义属性键值对 */
	private HashMap customAttrs;
	/**
	 * 录制的帧大小档位
	 */
	public enum LevelMaxFrameSize {

		LEVEL_480_360, LEVEL_1280_720, LEVEL_1920_1080, LEVEL_320_240,
		LEVEL_400_240, LEVEL_432_240, LEVEL_480_320, LEVEL_800_480,
		LEVEL_800_600, LEVEL_854_480, LEVEL_1280_768, LEVEL_2048_1152,
		LEVEL_2560_1440
	}

	/**
	 * 视频质量档位
	 */
	public enum LevelVideoQuality {

		LEVEL_SUPER_LOW, LEVEL_VERY_LOW, LEVEL_LOW, LEVEL_MEDIUN,
		LEVEL_HIGH, LEVEL_VERY_HIGH, LEVEL_SUPER_HIGH
	}

	/** 直播的状态监听 */
	protected OnRTMPStateListener liveListener;

	/**
	 * 构造函数
	 *
	 * @param appKey SDK基本信息标识
	 */
	public Recorder(String appKey) {
		MilaLia.init(appKey);
		encodeHandler = new EncodeHandler(this);
		// No listener is set yet, so this only puts curRecState at idle and triggers no callback.
		RecStateChange(STATE_STOPPED);
	}

	/**
	 * 设置媒体的输出
	 *
	 * @param output 媒体的输出
	 */
	public void setMediaOutput(MediaOutput output) {
		// The output can only be changed while idle; a call in any other state is ignored.
		if (curRecState == STATE_IDLE) {
			encodeHandler.SetMediaOutput(output);
		}
	}

	/**
	 * Sets the video quality index
	 *
	 * @param videoQuality Recorder.LevelVideoQuality
	 */
	public void setVideoQuality(LevelVideoQuality videoQuality) {
		this.videoQuality = videoQuality;
	}

	/**
	 * Sets real size of encoded video.
	 *
	 * @param width width of encoded video, in pixels
	 * @param height height of encoded video, in pixels
	 */
	public void setFrameSize(int width, int height) {
		encodeHandler.SetWH(width, height);
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	protected void releaseEncoder() {
		encodeHandler.enableFlagOne();
	}

	/**
	 * 设置声道数量
	 *
	 * @param channelCount 声道数量
	 */
	protected void setChannelCount(final int channelCount) {
		encodeHandler.SetChannelCount(channelCount);
	}

	/**
	 * 设置采样率
	 *
	 * @param sampleRate 采样率
	 */
	protected void setSampleRate(final int sampleRate) {
		encodeHandler.SetSampleRate(sampleRate);
	}

	/**
	 * 准备一个缓存取得音频数据，并且禁止使用麦克风。
	 * 用于使用第三方声音读取数据之后的融合
	 *
	 * @param sampleRate
	 *            采样率
	 * @param channelCount
	 *            通道数
	 * @param bufferSize
	 *            缓存大小
	 * @return 可用于存取的ByteBuffer，每次有数据时调用offerSample
	 */
	public ByteBuffer prepareSoundCopying(int sampleRate, int channelCount,
										  int bufferSize) {
		// Interleaved multichannel data is fed as one channel at a multiplied rate, so 44100 Hz
		// stereo is encoded as 88200 Hz mono. The microphone stays disabled afterwards, because no
		// code here clears disMic.
		disableMic();
		setChannelCount(1);
		setSampleRate(sampleRate * channelCount);

		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
		byteBuffer.order(ByteOrder.nativeOrder());
		return byteBuffer;
	}

	/**
	 * 判断输入缓存是否可用
	 *
	 * @return true表示可用，使用getInputFrameBuffer取得缓存
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * 设置缓存文件的保存目录
	 *
	 * @param path 指向某个实际存在的目录的路径
	 */
	public void setCacheFolder(String path) {
		this.cacheFolder = path;
	}

	/**
	 * 初始化缓存文件
	 *
	 * @param outputTemp 缓存文件的路径
	 */
	protected void InitCacheFile(String outputTemp) {
		encodeHandler.InitCacheFile(outputTemp);
	}

	/** 取得缓存文件的路径 */
	public String getTmpPath() {
		return encodeHandler.GetCachePath();
	}

	/**
	 * 设置最小时长
	 *
	 * @param duration 最小录制的时长，单位是毫秒
	 */
	public void setMinDuration(long duration) {
		RecPrefs prefs = RecPrefs.GetInstance();
		// A negative duration is stored as 1000 ms; 0 is kept as it is.
		prefs.SetMinDuration(duration >= 0 ? duration : 1000);
	}

	/** 取得最小录制的时长，单位是毫秒 */
	public long getMinDuration() {
		RecPrefs prefs = RecPrefs.GetInstance();
		long duration = prefs.GetMinDuration();
		// A negative stored value reads back as 1000 ms.
		return duration >= 0 ? duration : 1000;
	}

	/** 是否需要录制声音 */
	public boolean getIsRecordAudio() {
		return isRecordAudio;
	}

	/** 设置是否录制声音，默认录制声音 */
	public void setRecordAudio(boolean isRecord) {
		isRecordAudio = isRecord;
	}

	/**
	 * 设置录制的帧大小档位
	 *
	 * @param levelFrameSize 录制的帧大小档位
	 */
	public void setMaxFrameSize(final LevelMaxFrameSize levelFrameSize) {
		this.levelFrameSize = levelFrameSize;

		// Every constant has a case, so default runs only for a constant without one. A null level
		// is stored first and then throws NullPointerException at the switch.
		switch (levelFrameSize) {
			case LEVEL_2560_1440:
				maxWidth = 2560;
				maxHeight = 1440;
				break;
			case LEVEL_2048_1152:
				maxWidth = 2048;
				maxHeight = 1152;
				break;
			case LEVEL_1920_1080:
				maxWidth = 1920;
				maxHeight = 1080;
				break;
			case LEVEL_1280_768:
				maxWidth = 1280;
				maxHeight = 768;
				break;
			case LEVEL_1280_720:
				maxWidth = 1280;
				maxHeight = 720;
				break;
			case LEVEL_854_480:
				maxWidth = 854;
				maxHeight = 480;
				break;
			case LEVEL_800_600:
				maxWidth = 800;
				maxHeight = 600;
				break;
			case LEVEL_800_480:
				maxWidth = 800;
				maxHeight = 480;
				break;
			case LEVEL_480_360:
				maxWidth = 480;
				maxHeight = 360;
				break;
			case LEVEL_432_240:
				maxWidth = 432;
				maxHeight = 240;
				break;
			case LEVEL_400_240:
				maxWidth = 400;
				maxHeight = 240;
				break;
			case LEVEL_320_240:
				maxWidth = 320;
				maxHeight = 240;
				break;
			case LEVEL_480_320:
				maxWidth = 480;
				maxHeight = 320;
				break;
			default:
				this.levelFrameSize = LevelMaxFrameSize.LEVEL_1920_1080;
				maxWidth = 1920;
				maxHeight = 1080;
				break;
		}
	}

	/**
	 * 设置是否使用ES3
	 */
	public void setUseES3(boolean bES3) {
		GlCapabilities.setPixelBuffer(bES3);
	}

	/**
	 * 设置状态监听
	 *
	 * @param stateListener OnRecorderStateListener
	 */
	public void setOnRecorderStateListener(OnRecorderStateListener stateListener) {
		recStateListener = stateListener;
	}

	/**
	 * 当状态发生改变时会回调该方法
	 *
	 * @param state 正在改变后的状态
	 */
	protected void RecStateChange(int state) {
		curRecState = state;
		if (recStateListener != null) {
			recStateListener.onStateChange(this, state);
		}
	}

	/** 录制监听状态 */
	public int getState() {
		return curRecState;
	}

	/** 禁止使用麦克风 */
	public void disableMic() {
		disMic = true;
	}

	/** 启动麦克风录制 */
	protected void startMicRecording() {
		if (!disMic) {
			MicRecorderThread recorderThread = new MicRecorderThread(this);
			setChannelCount(1);
			setSampleRate(recorderThread.GetSampleRate());
			recorderThread.start();
		}
	}

	/** 开始录制 */
	public void start() {
		if (curRecState == STATE_IDLE) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.start");
			RecStateChange(STATE_STARTING);
			// Clears any request left over from an earlier run, so it cannot fire when this start
			// completes.
			nextRecState = -1;
			StartEncode();
		}
	}

	private int GetBitrate(){
		return BitrateHelper.CalculationBitrate(levelFrameSize, videoQuality);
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
		if (liveListener != null) {
			liveListener.onStateChange(state);
		}
	}

	/** 开始编码 */
	protected void StartEncode() {
		encodeHandler.SetLiveStateListener(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				LiveStateChange(msg.what);
				// Returning false lets the Handler go on to its own handleMessage.
				return false;
			}
		});
		// The cache folder is passed on as the live URL.
		encodeHandler.SetLiveUrl(cacheFolder);
		// The bitrate is fixed here from the frame size level and quality at start time. Changing
		// either later affects only the next start.
		encodeHandler.SetBitrate(GetBitrate());
		encodeHandler.SetFramerate(30);
		encodeHandler.StartMediaEncode(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// A what of 1 means encoding started; any other code returns the recorder to idle.
				if (msg.what == 1) {
					Log.i("unity","5555555555555555555555");
					Recorder.this.VedioMuxer();
				} else {
					RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.startMuxer failed");
					RecStateChange(Recorder.STATE_STOPPED);
					Log.i("unity","6666666666666666666666");
				}
				return false;
			}
		});
	}

	/** 编码开始后回调该方法 */
	protected void VedioMuxer() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStart");
		// Applies a pause or stop requested during STATE_STARTING instead of entering
		// STATE_STARTED, and then clears the request so it runs only once.
		if (nextRecState == -1) {
			RecStateChange(STATE_STARTED);
		} else {
			if (nextRecState == STATE_TRY_TO_PAUSE) {
				RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.tryToPause");
				RecStateChange(STATE_PAUSING);
				PauseEncode();
			} else if (nextRecState == STATE_TRY_TO_STOP) {
				RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.tryToStop");
				RecStateChange(STATE_STOPING);
				StopEncode();
			}
			nextRecState = -1;
		}
	}

	/** 暂停录制 */
	public void pause() {
		if (curRecState == STATE_STARTED) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.pause");
			RecStateChange(STATE_PAUSING);
			PauseEncode();
		} else if (curRecState == STATE_STARTING) {
			// A pause requested while starting is held until the encoder reports that it has
			// started. A later stop overwrites it, so only the last request applies.
			nextRecState = STATE_TRY_TO_PAUSE;
		}
	}

	/** 暂停编码 */
	private void PauseEncode() {
		encodeHandler.PauseMediaEncode(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				// Only a what of 1 moves the state on to paused.
				if (message.what == 1) {
					Recorder.enterPauseState(Recorder.this);
				}
				return false;
			}
		});
	}

	/** 当暂停编码后会回调该方法，之后进入到暂停状态 */
	private void ToPauseState() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerPause");
		RecStateChange(STATE_PAUSED);
	}

	/** 恢复录制 */
	public void resume() {
		if (curRecState == STATE_PAUSED) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.resume");
			RecStateChange(STATE_RESUMING);
			ResumeEncode();
		}
	}

	/** 恢复编码 */
	private void ResumeEncode() {
		encodeHandler.ResumeMediaEncode(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what == 1) {
					Recorder.enterResumeState(Recorder.this);
				}
				return false;
			}
		});
	}

	/** 当恢复编码后会回调该方法，之后进入到开始状态 */
	private void ToResumeState() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerResume");
		RecStateChange(STATE_STARTED);
	}

	/** 停止录制 */
	public void stop() {
		// Stop is honoured from started or paused. During starting it is deferred, and in the
		// other in-between states it is ignored.
		if (curRecState == STATE_STARTED || curRecState == STATE_PAUSED) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			RecStateChange(STATE_STOPING);
			StopEncode();
		} else if (curRecState == STATE_STARTING) {
			nextRecState = STATE_TRY_TO_STOP;
		}
	}

	/** 结束编码 */
	protected void StopEncode() {
		encodeHandler.StopMediaEncode(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what == 1) {
					Recorder.enterStopState(Recorder.this);
				}
				return false;
			}
		});
	}

	/** 当结束编码调用时回调该方法，然后状态进入到停止状态 */
	private void ToStopState() {
		RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStop");
		RecStateChange(STATE_STOPPED);
	}

	/**
	 * 取得缓存区，之后可以调用offerFrame方法将帧数据传递下去。
	 *
	 * @return 可用的缓存区
	 */
	public ByteBuffer getInputFrameBuffer() {
		// Returns null outside STATE_STARTED, including while paused, so callers must check the
		// result.
		if (curRecState == STATE_STARTED) {
			return encodeHandler.GetFrameBuffer();
		}

		return null;
	}

	/**
	 * 传递帧数据到下一级
	 *
	 * @param input 图像数据，在调用getInputFrameBuffer方法时指定的那个
	 * @param timestamp 时间戳
	 */
	public void offerFrame(ByteBuffer input, int timestamp) {
		// Frames offered outside STATE_STARTED are dropped.
		if (curRecState == STATE_STARTED) {
			encodeHandler.SendDataToEncode(input, timestamp);
		}
	}

	/** 重载offerFrame，timestamp传-1 */
	public void offerFrame(ByteBuffer input) {
		// -1 is passed when the caller has no timestamp.
		offerFrame(input, -1);
	}

	/**
	 * 传递音频数据进行编码。与prepareSoundCopying方法配合使用
	 *
	 * @param sample 音频数据
	 * @param pos 数据的0基位置
	 * @param length 数据的长度
	 */
	public void offerSample(byte[] sample, int pos, int length) {
		// Samples are dropped unless audio is enabled and the recorder is in STATE_STARTED.
		if (isRecordAudio && curRecState == STATE_STARTED
				&& encodeHandler != null) {
			encodeHandler.AudioEncoding(sample, pos, length);
		}
	}

	/**
	 * 创建并保存一个视频信息对象，设置了缓存目录时将其路径移到该目录下
	 *
	 * @return 视频信息对象
	 */
	protected VideoInfoBase prepareVideoInfo() {
		VideoInfoBase info = new VideoInfoBase();
		info.create();
		// Keeps the generated file name but places the file in the cache folder, creating any
		// missing parent folders. save runs after setPath, so the stored path is the final one.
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
		ArrayList<VideoInfoBase> list = VideoInfoBase.loadAll();
		if (list.size() <= 0) {
			return null;
		}

		// Only entries with no progress qualify. Among them the newest creation time wins, and
		// ties keep the earliest in list order.
		ArrayList<VideoInfoBase> validList = new ArrayList<VideoInfoBase>();
		for (VideoInfoBase info : list) {
			if (info.getProgress() <= 0) {
				validList.add(info);
			}
		}

		if (validList.size() > 0) {
			VideoInfoBase largestInfo = validList.get(0);
			for (VideoInfoBase info : validList) {
				if (info.getCreateAt() > largestInfo.getCreateAt()) {
					largestInfo = info;
				}
			}

			return largestInfo;
		}

		return null;
	}

	/**
	 * 是否使用软编
	 *
	 * @param _softwareVideoEncoder 使用软件编码视频
	 * @param _softwareAudioEncoder 使用软件编码音频
	 */
	public void setForceSoftwareEncoding(boolean _softwareVideoEncoder, boolean _softwareAudioEncoder) {
		encodeHandler.SetSoftWareEncoder(_softwareVideoEncoder, _softwareAudioEncoder);
	}

	/**
	 * 将指定的路径到媒体扫描
	 *
	 * @param path 文件路径
	 */
	protected void PrintPath(final String path) {
		// Any failure while requesting the scan is logged and then swallowed.
		try {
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

	/** 即将录制的视频添加自定义属性 */
	public void addCustomAttr(String key, String value) {
		if (customAttrs == null) {
			customAttrs = new HashMap();
		}
		// A repeated key replaces the earlier value.
		customAttrs.put(key, value);
	}

	/** 调用addCustomAttr(String, String) */
	public void addAttrData(String key, String value) {
		addCustomAttr(key, value);
	}

	/**
	 * 根据缓冲区的大小计算视频的大小
	 *
	 * @param bufferWidth  需要比对的宽
	 * @param bufferHeight 需要比对的高
	 *
	 * @return 计算完成的新大小 数组长度为2 0：宽 1:高
	 */
	public int[] calculateVideoSize(int bufferWidth, int bufferHeight) {
		int[] ret;
		int[] oldSize = new int[] { bufferWidth, bufferHeight };
		int[] maxSize = new int[] { maxWidth, maxHeight };
		// A portrait buffer is swapped so that its longer side is compared with maxWidth, and it
		// is swapped back after fitting.
		boolean reverse = bufferWidth < bufferHeight;
		if (reverse) {
			int t = oldSize[0]; // swap
			oldSize[0] = oldSize[1];
			oldSize[1] = t;
		}

		// Only a size that exceeds the limit is scaled; a smaller buffer keeps its own size.
		if (oldSize[0] > maxSize[0] || oldSize[1] > maxSize[1]) {
			ret = BitmapHelper.fixRect(oldSize, maxSize);
		} else
			ret = oldSize;

		if (reverse) {
			int t = ret[0]; // swap
			ret[0] = ret[1];
			ret[1] = t;
		}

		// Rounds the fitted width to the nearest multiple of 32, and a remainder of exactly 16
		// rounds down. So 1000 becomes 992 and 1010 becomes 1024.
		int w = ret[0];
		if (w % 32 > 0) {
			int r = w % 32;
			if (r > 16) {
				w = w - r + 32;
			} else {
				w = w - r;
			}
		}
		int orientation = MobSDK.getContext().getResources().getConfiguration().orientation;
		int width,height;
		// In portrait the buffer width is the alignment base; otherwise the buffer height is.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = alignDimension(w, bufferWidth);
		} else {
			width = alignDimension(w, bufferHeight);
		}
		// Height follows the buffer's aspect ratio, not the fitted size, and is then cut down to a
		// multiple of 16. bufferWidth must not be 0 here. For width 992 and a 1920x1080 buffer,
		// 992 * 1080 / 1920 = 558, which is trimmed to 544.
		height = width * bufferHeight / bufferWidth;
		height -= height % 16; // resize width & height
		// Below Android N the capturer may set its own width. A null or empty result, or a first
		// element of -1, keeps the computed width.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			int[] sizes = FrameCapturer.getFrameSize(width, height);
			if (sizes != null && sizes.length > 0 && sizes[0] != -1) {
				width = sizes[0];
				height = width * bufferHeight / bufferWidth;
				height -= height % 16; // resize width & height
			}
		}
		return new int[] {width, height};
	}

	/** 将base向上对齐到32，再按128的步长向size靠近 */
	private int alignDimension(int size, int base) {
		if (base % 32 != 0) {
			base = base - base % 32 + 32;
		}

		int diff = size - base;
		if(diff > 0) {
			return base + diff - (diff % 128);
		} else {
			return base + diff + (diff % 128);
		}
	}

	//////////////////////////////////////////////////////////// 静态访问方法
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
