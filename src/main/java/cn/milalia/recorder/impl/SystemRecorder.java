/*
 * Records the device screen through Android's system capture API, which needs API 21 or later.
 * start asks a RecordingWorker for permission. On a grant while idle or after a refusal, it picks
 * the capture size, computes the video size, keeps the projection intent and starts audio and the
 * muxer. onMuxerStart then hands those kept values to the worker, and frames the worker delivers
 * are offered only while recording has started. stop holds off until the minimum duration has
 * passed and then stops, which releases the worker; the worker's completion callback stops the
 * muxer. The share, video center and profile screens each capture a bitmap first and then open.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.RecLogger;
import cn.milalia.core.biz.RecordService;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.FrameData;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.media.EncodeHandler;

import com.mob.MobSDK;
import com.mob.tools.proguard.PublicMemberKeeper;
import com.mob.tools.utils.ReflectHelper.ReflectRunnable;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;

/** 系统API录屏器，录制设备屏幕内容。 */
public class SystemRecorder extends Recorder {

	/**
	 * Reported when the user refuses permission; a later grant is accepted in this state just as
	 * in idle.
	 */
	public static final int STATE_USER_CANCEL = 100;

	private RecordingWorker worker;
	private Intent projectionIntent;
	private int[] requestedSize;
	private int[] videoSize;
	private boolean forceLandscape;
	private boolean rotatable;

	public SystemRecorder() {
		super("sys");
		setOnRecorderStateListener(null);
	}

	/**
	 * The muxer is prepared and set writing as soon as the base class creates it.
	 */
	protected EncodeHandler initMuxer() {
		EncodeHandler muxer = super.initMuxer();
		muxer.prepare();
		muxer.startWriting();
		return muxer;
	}

	/** 强制横屏 */
	public void setForceLandscape() {
		forceLandscape = true;
	}

	/** 是否允许录架对象的方向随着设备旋转而更改 */
	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}

	/**
	 * 录屏器是否可用
	 * <p>
	 * 系统录屏仅在Android 5.0以上版本可用。
	 */
	public boolean isAvailable() {
		// Below API 21 this is false whatever the base class reports.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		return super.isAvailable();
	}

	/**
	 * 开始录屏
	 * <p>
	 * 开启录屏后，通过{@link #setOnRecorderStateListener(OnRecorderStateListener)}设定的录屏器状态监听回调会得到用户的授权结果
	 */
	public void start() {
		// A refusal becomes STATE_USER_CANCEL; the result is then passed to asyncCallback, which
		// performs the actual start on a grant.
		checkPermisson(new ReflectRunnable<CheckResult, Void>() {
			public Void run(CheckResult result) {
				if (!result.gotPermission) {
					changeState(STATE_USER_CANCEL);
				}
				result.asyncCallback.run(result.gotPermission);
				return null;
			}
		});
	}

	/**
	 * Carries the permission result and the step that starts recording; a caller of checkPermisson
	 * must run asyncCallback for recording to begin.
	 */
	public static class CheckResult implements PublicMemberKeeper {
		public final boolean gotPermission;
		public final ReflectRunnable<Boolean, Void> asyncCallback;

		private CheckResult(boolean gotPermission,
				ReflectRunnable<Boolean, Void> asyncCallback) {
			this.gotPermission = gotPermission;
			this.asyncCallback = asyncCallback;
		}
	}

	public void checkPermisson(final ReflectRunnable<CheckResult, Void> callback) {
		// A worker is made when none is running; a start while recording asks through the running
		// one, whose grant is then ignored, so stop still releases what it captures.
		if (worker == null) {
			worker = new RecordingWorker();
		}
		// msg.what holds the activity result, arg1 and arg2 the capture size, and obj the
		// projection intent.
		worker.requestPermission(new ReflectRunnable<Message, Void>() {
			public Void run(final Message msg) {
				if (callback != null) {
					callback.run(new CheckResult(
							msg.what == Activity.RESULT_OK,
							new ReflectRunnable<Boolean, Void>() {
								public Void run(Boolean res) {
									if (res) {
										// A grant only has effect while idle, or after a refusal,
										// and is ignored in any other state.
										if (getState() == STATE_IDLE || getState() == STATE_USER_CANCEL) {
											RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.start");
											changeState(STATE_STARTING);
											// Clears any stop that was requested while starting.
											stateOnStarting = -1;

											if (forceLandscape) {
												// 如果转屏了，强行转屏分辨率
												if (msg.arg1 < msg.arg2) {
													requestedSize = new int[] {
															msg.arg2, msg.arg1 };
												} else {
													requestedSize = new int[] {
															msg.arg1, msg.arg2 };
												}
											} else {
												requestedSize = new int[] {
														msg.arg1, msg.arg2 };
											}
											videoSize = calculateVideoSize(requestedSize[0], requestedSize[1]);

											projectionIntent = (Intent) msg.obj;
											setFrameSize(videoSize[0], videoSize[1]);

											String path = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
											// The file is always named ".mp4" in the cache's
											// videoes directory, so every recording uses the same
											// path.
											path = new File(path, ".mp4").getAbsolutePath();
											setTmpPath(path);
											startAudioRecorder();
											startMuxer();
											RecordService.setCallback(null);
										}
									}
									return null;
								}
							}));
				}
				return null;
			}
		});
	}

	protected void onMuxerStart() {
		if (worker != null) {
			// The values kept at start are handed to the worker and then cleared, so each set is
			// used by one encoding run only.
			worker.startEncoding(SystemRecorder.this, requestedSize, videoSize,
					projectionIntent, rotatable,
					new ReflectRunnable<FrameData, Void>() {
						public Void run(FrameData frame) {
							// Frames from the worker are dropped unless the recorder has started.
							if (getState() == STATE_STARTED) {
								offerFrame(frame);
							}
							return null;
						}
					});
			requestedSize = null;
			videoSize = null;
			projectionIntent = null;
		}
		super.onMuxerStart();
	}

	/**
	 * 停止录屏
	 */
	public void stop() {
		// For example, a 4000 ms minimum with 2500 ms elapsed leaves 1500 ms, so doStop runs 2000
		// ms later and a toast explains the delay.
		final long remaining = getMinDuration()
				- (System.currentTimeMillis() - getStartTime());
		if (remaining > 0) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					UIHandler.sendEmptyMessageDelayed(1, remaining + 500, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							doStop();
							return false;
						}
					});

					int resId = ResHelper.getStringRes(MobSDK.getContext(),
							"srec_duration_of_video_must_longger_than_x_secends");
					if (resId > 0) {
						// The minimum is shown in whole seconds, so 4500 ms displays as 4.
						String prompt = MobSDK.getContext().getString(resId, getMinDuration() / 1000);
						Toast.makeText(MobSDK.getContext(), prompt,
								Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
		} else {
			doStop();
		}
	}

	private void doStop() {
		int state = getState();
		// Stopping, idle and starting are not stopped here. STATE_STOPING is set below, so
		// repeated calls do nothing.
		if (state != STATE_STOPING && state != STATE_IDLE
				&& state != STATE_STARTING) {
			RecLogger.getLogger().i(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			changeState(STATE_STOPING);
			releaseWorker();
		} else if (getState() == STATE_STARTING) {
			stateOnStarting = STATE_TRY_TO_STOP; // 这里有可能正处于录屏环境检测中，在这个时候结束录屏。
		}
	}

	private void releaseWorker() {
		if (worker != null) {
			// The muxer stops only when the worker reports that it has released, but the field is
			// cleared at once, so the next start creates a new worker.
			worker.release(new ReflectRunnable<Void, Void>() {
				public Void run(Void unused) {
					stopMuxer();
					return null;
				}
			});
			worker = null;
		}
	}

	/** 打开最近录制视频的分享界面 */
	public void showShare() {
		// Opens the share screen with or without a bitmap; if there is no last video, only a toast
		// is shown.
		RecordingWorker.captureBitmap(this, new ReflectRunnable<Bitmap, Void>() {
			public Void run(Bitmap bitmap) {
				VideoInfoBase vi = getLastVideo();
				if (vi != null) {
					fillAttrs(vi);
					vi.create();
					if (bitmap != null) {
						MilaLia.showShare(vi.getShareUrl(), bitmap);
					} else {
						MilaLia.showShare(vi.getShareUrl(), null);
					}
				} else {
					int resId = ResHelper.getStringRes(MobSDK.getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), resId,
							Toast.LENGTH_SHORT).show();
				}

				return null;
			}
		});
	}

	/** 打开视频中心 */
	public void showVideoCenter() {
		// The screen opens even when no bitmap could be captured.
		RecordingWorker.captureBitmap(this, new ReflectRunnable<Bitmap, Void>() {
			public Void run(Bitmap bitmap) {
				if (bitmap != null) {
					MilaLia.showVideoCenter(bitmap);
				} else {
					MilaLia.showVideoCenter(null);
				}
				return null;
			}
		});
	}

	public void showProfile() {
		RecordingWorker.captureBitmap(this, new ReflectRunnable<Bitmap, Void>() {
			public Void run(Bitmap bitmap) {
				if (bitmap != null) {
					MilaLia.showProfile(bitmap);
				} else {
					MilaLia.showProfile(null);
				}
				return null;
			}
		});
	}

	/** 清空本地缓存 */
	public void clearCache() {
		MilaLia.clearCache();
	}

}
