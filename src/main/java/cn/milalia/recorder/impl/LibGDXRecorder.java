/*
 * Records a libGDX game and opens the community pages with a snapshot of the game. State changes
 * always reach the SrecApplicationAdapter, whatever listener the caller sets. Each page first
 * waits for one frame that the adapter captures, then opens on the UI thread.
 */
package cn.milalia.recorder.impl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GlCapabilities;

import com.mob.MobSDK;
import com.mob.tools.utils.ReflectHelper.ReflectRunnable;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

/** libGDX游戏的录制器，状态变化同时交给SrecApplicationAdapter.onStateChange */
public class LibGDXRecorder extends GLRecorder {

	private final SrecApplicationAdapter adapter;

	public LibGDXRecorder(SrecApplicationAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		// GLRecorder's constructor calls this with null, so the wrapper is in place from
		// construction. adapter is read only when a state arrives, so its being unassigned during
		// that constructor call does no harm.
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder recorder, int state) {
				adapter.onStateChange(state);
				if (listener != null) {
					listener.onStateChange(recorder, state);
				}
			}
		});
	}

	/**
	 * The next rendered frame, read back bottom-up from GL, reaches the callback on the UI thread.
	 * Without GL capture, render() captures nothing, so the callback gets null at once.
	 */
	private void captureBitmap(final ReflectRunnable<Bitmap, Void> callback) {
		if (!GlCapabilities.isSupported(null)) {
			runOnUi(callback, null);
			return;
		}
		adapter.requestCapture(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// arg1 and arg2 carry the frame's width and height, and obj its RGBA pixels.
				Bitmap frame = Bitmap.createBitmap(msg.arg1, msg.arg2, Bitmap.Config.ARGB_8888);
				frame.copyPixelsFromBuffer((ByteBuffer) msg.obj);
				// preScale(1, -1) mirrors the image vertically, turning the bottom-up GL rows
				// upright.
				Matrix flip = new Matrix();
				flip.preScale(1, -1);
				runOnUi(callback, Bitmap.createBitmap(frame, 0, 0, msg.arg1, msg.arg2, flip, false));
				return false;
			}
		});
	}

	private static void runOnUi(final ReflectRunnable<Bitmap, Void> callback, final Bitmap bitmap) {
		// Posting through UIHandler makes every callback, even the immediate null one, run on the
		// UI thread.
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				callback.run(bitmap);
				return false;
			}
		});
	}

	/** 打开最近录制视频的分享界面 */
	public void showShare() {
		captureBitmap(new ReflectRunnable<Bitmap, Void>() {
			public Void run(Bitmap bitmap) {
				VideoInfoBase vi = getLastVideo();
				if (vi != null) {
					fillAttrs(vi);
					MilaLia.showShare(vi.getShareUrl(), bitmap);
				} else {
					// With no last video a toast shows the string resource
					// srec_there_is_no_local_video, and the snapshot goes unshown.
					int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return null;
			}
		});
	}

	/** 打开视频中心 */
	public void showVideoCenter() {
		captureBitmap(new ReflectRunnable<Bitmap, Void>() {
			public Void run(Bitmap bitmap) {
				MilaLia.showVideoCenter(bitmap);
				return null;
			}
		});
	}

	public void showProfile() {
		captureBitmap(new ReflectRunnable<Bitmap, Void>() {
			public Void run(Bitmap bitmap) {
				MilaLia.showProfile(bitmap);
				return null;
			}
		});
	}
}
