/*
 * Records a Unity game's rendered frames and audio through the Recorder base class, driven by
 * calls from Unity scripts that get answers back through UnityPlayer.UnitySendMessage. A lazily
 * created single instance finds the activity's UnityPlayer by reflection to learn the render size.
 * setMaxFrameSize creates an offscreen framebuffer for Unity to render into, whose id is sent back
 * to the game, and a scaled one at the encoder size. onPreRender and onPostRender, or
 * onRenderImage, are called per frame to redirect and scale it, and GetScreenData copies the
 * scaled pixels into the recorder's input buffer. start picks the audio source: a microphone
 * thread or FMOD output hooked through HookedAudioTrack.
 */
package cn.milalia.recorder.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLES20;
import android.os.Handler;
import android.widget.Toast;

import cn.milalia.core.biz.BitrateHelper;
import cn.milalia.core.biz.RecLogger;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.FrameBufferGles20;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCapabilities;
import cn.milalia.recorder.gl.GlErrorReporter;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.yrom.screenrecorder.rtmp.OnRTMPStateListener;

public class UnityRecorder extends Recorder {
	public static final String TAG = "UnityRecorder";
	
	/**
	 * GameObject that receives the framebuffer id and the state messages sent by this class.
	 */
	private String gameObjName;
	/**
	 * When true, the next GetScreenData does a one-off full-size read from the default framebuffer
	 * instead of feeding the encoder.
	 */
	private boolean screenReadPending;
	private boolean isRecAudioMic;
	private UnityPlayer unityCurrent;
	private FrameBufferGles20 unityFrameBuffer;
	private FrameBufferGles20 frameBuffer;
	private FrameBufferGles20 scaledFrameBuffer;
	private int unityWidth;
	private int unityHeight;
	private int trueWidth;
	private int trueHeight;
	/**
	 * Only 2 or 3 are ever stored, and 3 makes drawQuad receive true; it starts at 0.
	 */
	private int graphicsDeviceType;
	private Handler.Callback callback;
	/**
	 * sampleRate and channelCount are only stored by the overridden setters; start hands the base
	 * one channel at their product. Example: 24000 Hz stereo reaches the base as one channel at
	 * 48000.
	 */
	private int sampleRate;
	private int channelCount;
	/**
	 * Set by start, so the first onRenderImage afterwards requests a rebind instead of reading
	 * pixels.
	 */
	private boolean firstFrame;
	private boolean soundCopying;
	private String audioCallbackName;
	private HookedAudioTrack audioTrack;
	/**
	 * Time of the latest start that did not come from a resume; kept by the listener wrapper
	 * installed in setOnRecorderStateListener.
	 */
	private long lastStateTime;
	private HashMap cache = new HashMap();

	private static UnityRecorder instance;

	/**
	 * Synchronized so concurrent first calls still create one instance.
	 */
	public static synchronized UnityRecorder getInstance() {
		if (instance == null) {
			instance = new UnityRecorder();
		}
		return instance;
	}

	private UnityRecorder() {
		super("u3d");
		// The null is cast to pick the listener overload, so the wrapper that tracks lastStateTime
		// is installed even before any caller listener exists.
		setOnRecorderStateListener((OnRecorderStateListener) null);
		try {
			// find the UnityPlayer field on the current activity or one of its superclasses
			ArrayList<Class> classes = new ArrayList<Class>();
			Class act = UnityPlayer.currentActivity.getClass();
			classes.add(act);
			act = act.getSuperclass();
			// The break below leaves only the field loop, so the scan goes on up the chain and the
			// UnityPlayer field found last, in the highest class, sets unityCurrent.
			while (act != null) {
				classes.add(act);
				act = act.getSuperclass();
			}
			unityCurrent = null;
			for (Class c : classes) {
				Field[] flds = c.getDeclaredFields();
				for (Field fld : flds) {
					if (UnityPlayer.class.equals(fld.getType())) {
						fld.setAccessible(true);
						unityCurrent = (UnityPlayer) fld.get(UnityPlayer.currentActivity);
						break;
					}
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
			RecLogger.getLogger().w(t);
			return;
		}

		// An activity without a UnityPlayer field leaves them unset too.
		if (unityCurrent == null) {
			return;
		}
		// The render size is read only here; frameBuffer, the scaled size and the viewport
		// restores all rely on it.
		unityWidth = unityCurrent.getWidth();
		unityHeight = unityCurrent.getHeight();
		unityFrameBuffer = new FrameBufferGles20();
	}

	public void setGraphicsDeviceType (int graphicsDeviceType) {
		// Any other value is ignored and the previous type is kept.
		if (graphicsDeviceType == 2) {
			this.graphicsDeviceType = 2;
		}else if (graphicsDeviceType == 3) {
			this.graphicsDeviceType = 3;
		}

	}
	
	@Override
	public void offerSample(byte[] buf, int offset, int size) {
		super.offerSample(buf, offset, size);
	}

	/**
	 * Turns on forwarding of microphone PCM to callbackMethod's GetAudioBuffer at the next start;
	 * it has effect only when recording from the microphone.
	 */
	public void unityprepareSoundCopying(int startDelayInSeconds, int channelCount, int sampleRate, String callbackMethod) {
		soundCopying = true;
		audioCallbackName = callbackMethod;
	}

	public void setGameObject(final String callbackName) {
		this.gameObjName = callbackName;
	}

	public void setRecordAudioFromMic(boolean isRecordMic) {
		this.isRecAudioMic = isRecordMic;
	}

	public void setMaxFrameSize(int level, final String callbackMethod) {
		// Levels outside 0 to 12 leave the current maximum frame size unchanged.
		if (level == 0) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_480_360);
		} else if (level == 1) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_1280_720);
		} else if (level == 2) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_1920_1080);
		} else if (level == 3) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_320_240);
		} else if (level == 4) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_400_240);
		} else if (level == 5) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_432_240);
		} else if (level == 6) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_480_320);
		} else if (level == 7) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_800_480);
		} else if (level == 8) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_800_600);
		} else if (level == 9) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_854_480);
		} else if (level == 10) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_1280_768);
		} else if (level == 11) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_2048_1152);
		} else if (level == 12) {
			setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_2560_1440);
		}
		boolean supported = GlCapabilities.isSupported(null);
		if (supported) {
			// Both buffers are created at most once, so a later call changes the stored maximum
			// size but not the scaled buffer already sized from it.
			if (scaledFrameBuffer == null) {
				SetWH(unityWidth, unityHeight);
				scaledFrameBuffer = new FrameBufferGles20();
				scaledFrameBuffer.prepare(trueWidth, trueHeight);
			}
			if (frameBuffer == null) {
				frameBuffer = new FrameBufferGles20();
				frameBuffer.prepare(unityWidth, unityHeight);
				int fbo = frameBuffer.getFramebuffer();
				// The game learns the offscreen framebuffer id, and this message is sent only when
				// that buffer is first created.
				UnityPlayer.UnitySendMessage(gameObjName, callbackMethod, String.valueOf(fbo));
			}
		}
	}

	public void setVideoQuality(int level) {
		// Levels outside 0 to 6 leave the current quality unchanged.
		if (level == 0) {
			setVideoQuality(Recorder.LevelVideoQuality.LEVEL_SUPER_LOW);
		} else if (level == 1) {
			setVideoQuality(Recorder.LevelVideoQuality.LEVEL_VERY_LOW);
		} else if (level == 2) {
			setVideoQuality(Recorder.LevelVideoQuality.LEVEL_LOW);
		} else if (level == 3) {
			setVideoQuality(Recorder.LevelVideoQuality.LEVEL_MEDIUN);
		} else if (level == 4) {
			setVideoQuality(Recorder.LevelVideoQuality.LEVEL_HIGH);
		} else if (level == 5) {
			setVideoQuality(Recorder.LevelVideoQuality.LEVEL_VERY_HIGH);
		} else if (level == 6) {
			setVideoQuality(Recorder.LevelVideoQuality.LEVEL_SUPER_HIGH);
		}
	}

	@Override
	public void setUseES3(boolean isES3) {
		// Does not call the base; it only switches whether GlCapabilities uses pixel buffers for
		// readback.
		GlCapabilities.setPixelBuffer(isES3);
	}

	public boolean canStart() {
		return getState() == STATE_IDLE;
	}

	/**
	 * Acts only while idle; calls in any other state are ignored.
	 */
	@Override
	public void start() {
		if (getState() == STATE_IDLE) {
			firstFrame = true;
			// GL reads the frames back bottom-up, so the encoder flips them.
			invert();
			String cachePath = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
			// The file is always named ".mp4" in the "videoes" cache folder, so each recording
			// uses the same path.
			File videoFile = new File(cachePath, ".mp4");
			String outputFile = videoFile.getAbsolutePath();
			super.InitCacheFile(outputFile);
			if (isRecAudioMic) {
				MicRecorderThread mic = new MicRecorderThread(this);
				// Goes to the base setters directly, because this class's own overrides only store
				// the values.
				super.setChannelCount(1);
				super.setSampleRate(mic.GetSampleRate());
				if (soundCopying) {
					mic.setPcmListener(new MicRecorderThread.PCMReaderListener() {
						@Override
						public void onPCMComes(byte[] data, int offset, int size) {
							// The GameObject here is audioCallbackName, not gameObjName; each
							// chunk is turned into a string by BitrateHelper before sending.
							String bufString = BitrateHelper.ByteToString(Arrays.copyOfRange(data, offset, offset + size));
							UnityPlayer.UnitySendMessage(audioCallbackName, "GetAudioBuffer", bufString);
						}
					} );
				}
				mic.start();
			} else {
				// The track is made once and reused; each start calls hook again, which points
				// FMOD's field at it and unwraps any earlier hook.
				if (audioTrack == null) {
					audioTrack = new HookedAudioTrack(AudioManager.STREAM_MUSIC, 24000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
							 AudioFormat.ENCODING_PCM_16BIT, 1024 * 1, AudioTrack.MODE_STREAM);
				}
				audioTrack.hook(this, unityCurrent);
				super.setChannelCount(1);
				super.setSampleRate(sampleRate * channelCount);
			}
			super.start();
		}
	}

	/**
	 * Clears soundCopying so a later start forwards microphone PCM only if
	 * unityprepareSoundCopying is called again; it always returns true.
	 */
	public boolean tryStop() {
		if (soundCopying) {
			soundCopying = false;
		}
		stop();

		return true;
	}

	/**
	 * lastStateTime is stamped when STATE_STARTED is entered without STATE_PAUSING just before it;
	 * STATE_PAUSING followed by STATE_STARTED leaves it unchanged.
	 */
	@Override
	public final void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		// The pausing flag belongs to each wrapper, so installing a new listener resets it to
		// false.
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			private boolean pausing;

			@Override
			public void onStateChange(Recorder recorder, int newState) {
				if (newState == STATE_PAUSING) {
					pausing = true;
				}
				else if (newState == STATE_STARTED) {
					if (!pausing) {
						lastStateTime = System.currentTimeMillis();
					}
					this.pausing = false;
				}

				if (listener != null) {
					listener.onStateChange(recorder, newState);
				}
			}
		});
	}

	/**
	 * Recorder states and RTMP live states go to the same Unity method as decimal strings, so the
	 * game tells them apart by value.
	 */
	public void setOnRecorderStateListener(final String methodName) {
		setOnRecorderStateListener(new OnRecorderStateListener() {
			@Override
			public void onStateChange(Recorder recorder, int newState) {
				UnityPlayer.UnitySendMessage(gameObjName, methodName, String.valueOf(newState));
			}
		});

		SetLiveStateListener(new OnRTMPStateListener() {
			@Override
			public void onStateChange(final int state) {
				// The toast is shown on the UI thread; state 101 shows "live service connected"
				// and any other state "live service disconnected".
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (state == 101) { // 连接服务器状态
							Toast.makeText(MobSDK.getContext(), "直播服务已连接", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MobSDK.getContext(), "直播服务已断开", Toast.LENGTH_SHORT).show();
						}
					}
				});
				UnityPlayer.UnitySendMessage(gameObjName, methodName, String.valueOf(state));
			}
		});
	}

	@Override
	public void setChannelCount (int count) {
		this.channelCount = count;
	}

	@Override
	public void setSampleRate (int rate) {
		this.sampleRate = rate;
	}

	public void setDebuggable() {
	}

	public void onPreRender(int eventId) {
		// Does nothing until the UnityPlayer was found and setMaxFrameSize created frameBuffer.
		if (unityCurrent == null || frameBuffer == null) {
			return;
		}
		// Runs on every call whatever eventId is, before the frame is redirected.
		if (GlCapabilities.usePixelBuffer()) {
			scaledFrameBuffer.readToPixelBuffer();
		}
		if (eventId == 0) {
			// Saves Unity's current framebuffer binding so onPostRender can hand it back, then
			// binds frameBuffer so Unity draws offscreen.
			int[] originFb = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, originFb, 0);
			unityFrameBuffer = new FrameBufferGles20(originFb[0]);
			frameBuffer.bind();
		}
	}

	public void onPostRender(int textureId) {
		if (frameBuffer == null) {
			return;
		}
		// textureId 0 returns to the binding saved in onPreRender; any other id is wrapped in a
		// FrameBufferGles20 and used as the target instead.
		if (textureId == 0) {
			frameBuffer.unbind(unityFrameBuffer);
		} else {
			frameBuffer.unbind(new FrameBufferGles20(textureId));
		}
		// scaledFrameBuffer must be filled before GetScreenData reads from it.
		frameBuffer.unbind(scaledFrameBuffer);
		GetScreenData();
		// Restores Unity's full render size as the viewport after the scaled work.
		GLES20.glViewport(0, 0, unityWidth, unityHeight);
	}

	public void onRenderImage(int unityTextureId) {
		// Nothing can be drawn before setMaxFrameSize has created scaledFrameBuffer.
		if (scaledFrameBuffer == null) {
			return;
		}
		// The current binding is saved and restored around the draw, so Unity's own target is
		// unchanged afterwards; the source texture is bound on unit 0.
		int[] originFb = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, originFb, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, scaledFrameBuffer.getFramebuffer());
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, unityTextureId);
		scaledFrameBuffer.drawQuad(graphicsDeviceType == 3);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, originFb[0]);
		// Only a rebind is requested on the first frame after start, so pixel reading begins with
		// the second frame.
		if (firstFrame) {
			firstFrame = false;
			FrameCapturer.requestRebind();
		} else {
			GetScreenData();
		}
		GLES20.glViewport(0, 0, unityWidth, unityHeight);
	}

	private void SetWH(int width, int height) {
		// calculateVideoSize turns the Unity size into the encoder size, which scaledFrameBuffer
		// and every readback use.
		int[] wh = calculateVideoSize(width, height);
		trueWidth = wh[0];
		trueHeight = wh[1];
		setFrameSize(trueWidth, trueHeight);
	}

	private void GetScreenData() {
		// The pending read binds the default framebuffer if another is bound, reads 4 bytes per
		// pixel, and rebinds the previous one. Example: 1280x720 needs 3,686,400 bytes.
		if (screenReadPending) {
			screenReadPending = false;
			int[] originFb = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, originFb, 0);
			if (originFb[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
			ByteBuffer pixelsBuf = ByteBuffer.allocateDirect(4 * trueWidth * trueHeight);
			GLES20.glReadPixels(0, 0, trueWidth, trueHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelsBuf);
			if (originFb[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, originFb[0]);
			}
		} else if (isAvailable() && getState() == STATE_STARTED) {
			// A null buffer from the base skips this frame.
			ByteBuffer finalBuffer = getInputFrameBuffer();
			if (finalBuffer != null) {
				if (GlCapabilities.usePixelBuffer()) {
					FrameCapturer.readFromPbo(scaledFrameBuffer.getWidth(), scaledFrameBuffer.getHeight(), scaledFrameBuffer.getPixelBuffer() , finalBuffer);
				} else {
					// glFinish makes GL complete pending rendering before copyWindow reads the
					// texture.
					if (GlCapabilities.isPatchRequired()) {
						GLES20.glFinish();
					}
					FrameCapturer.copyWindow(scaledFrameBuffer.getWidth(), scaledFrameBuffer.getHeight(), scaledFrameBuffer.getTexture(), GlCapabilities.isPowerVr(), finalBuffer);
				}
				offerFrame(finalBuffer);
			}
		}
	}

	@Override
	public boolean isAvailable() {
		// Each call builds a new GlErrorReporter and asks GlCapabilities again.
		return GlCapabilities.isSupported(new GlErrorReporter());
	}
}
