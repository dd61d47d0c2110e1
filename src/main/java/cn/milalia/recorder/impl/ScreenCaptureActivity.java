/*
 * Takes one screenshot through MediaProjection and hands it to a Handler.Callback. onCreate
 * measures the real display size and density and launches the system capture-permission request
 * with request code 1. On approval, onActivityResult creates an RGBA ImageReader and a mirroring
 * virtual display that draws into it. The first usable image is copied into a Bitmap, dispose
 * releases every capture object, and the callback receives a Message whose obj is that bitmap.
 * Refusal or an error sends a Message with no obj.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import cn.milalia.core.biz.RecLogger;

import com.mob.tools.FakeActivity;

import java.nio.ByteBuffer;

public class ScreenCaptureActivity extends FakeActivity implements ImageReader.OnImageAvailableListener {

	/**
	 * Gets the outcome: msg.obj is the Bitmap on success and null on refusal or failure.
	 */
	private Handler.Callback callback;

	private MediaProjectionManager mediaProManager;
	private MediaProjection mediaPro;
	private ImageReader imageReader;
	private VirtualDisplay virtualDisplay;
	private int screenWidth;
	private int screenHeight;
	private int screenDensity;

	public void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}

	public void onCreate() {
		try {
			// Screen面积参数
			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Point outSize = new Point();
			// getRealSize includes areas such as system bars, so the reader and virtual display
			// cover the whole physical display.
			display.getRealSize(outSize);
			screenWidth = outSize.x;
			screenHeight = outSize.y;
			screenDensity = activity.getResources().getDisplayMetrics().densityDpi;

			// 截屏申请
			mediaProManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			Intent intent = mediaProManager.createScreenCaptureIntent();
			activity.startActivityForResult(intent, 1);
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
			if (callback != null) {
				callback.handleMessage(new Message());
			}

		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// The host is finished whatever the answer; on approval the capture continues
				// through the fields set below.
				finish();
				if (resultCode != Activity.RESULT_OK) {
					if (callback != null) {
						callback.handleMessage(new Message());
					}
					return;
				}
				if (resultCode == Activity.RESULT_OK) {
					// Room for two images lets one be held while the next arrives; with a null
					// handler the listener runs on the calling thread's looper.
					imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
					imageReader.setOnImageAvailableListener(this, null);
					mediaPro = mediaProManager.getMediaProjection(resultCode, data);
					// AUTO_MIRROR makes the virtual display show the default display's content,
					// which lands in the reader's surface.
					virtualDisplay = mediaPro.createVirtualDisplay("MilaLia", screenWidth, screenHeight, screenDensity,
							DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
				}
				break;
		}
	}

	public void onImageAvailable(final ImageReader reader) {
		Bitmap bitmap = null;
		Image image = reader.acquireLatestImage();
		if (image == null) {
			return;
		}
		Image.Plane[] planes = image.getPlanes();
		if (planes == null || planes.length <= 0) {
			return;
		}

		// Unregistering before the copy stops later frames from calling back, so one bitmap is
		// produced per capture.
		reader.setOnImageAvailableListener(null, null);
		try {
			int w = image.getWidth();
			int h = image.getHeight();
			// Rows in the plane can be padded, so each row copies only w*ps bytes and the next row
			// starts rps bytes further. Example: width 1080 with pixel stride 4 copies 4320 bytes
			// per row; with a row stride of 4352, the 32 padding bytes at each row end are
			// dropped.
			int ps = planes[0].getPixelStride();
			int rps = planes[0].getRowStride();
			int ws = w * ps;
			ByteBuffer srcBuffer = planes[0].getBuffer();
			ByteBuffer buffer = ByteBuffer.allocateDirect(ws * h);
			int offset = 0;
			for (int i=0; i<h; i++) {
				ByteBuffer source = srcBuffer.duplicate();
				source.position(offset);
				source.limit(offset + ws);
				buffer.put(source);
				offset += rps;
			}
			// Rewinds the packed buffer so copyPixelsFromBuffer reads from its first byte.
			buffer.position(0);
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(buffer);
		} catch (Throwable e) {
			RecLogger.getLogger().w(e);
			dispose();
			if (callback != null) {
				callback.handleMessage(new Message());
			}
			return;
		}
		image.close();
		dispose();

		Message msg = new Message();
		msg.obj = bitmap;
		callback.handleMessage(msg);
	}

	/**
	 * Clears the listener first so no image arrives during teardown, then releases display,
	 * projection and reader in that order. Each failure is only logged and each field is nulled,
	 * so a second call does nothing.
	 */
	private void dispose() {
		if (imageReader != null) {
			imageReader.setOnImageAvailableListener(null, null);
		}
		if (virtualDisplay != null) {
			try {
				virtualDisplay.release();
			} catch (Throwable t) {
				RecLogger.getLogger().w(t);
			}
			virtualDisplay = null;
		}
		if (mediaPro != null) {
			try {
				mediaPro.stop();
			} catch (Throwable t) {
				RecLogger.getLogger().w(t);
			}
			mediaPro = null;
		}
		if (imageReader != null) {
			try {
				imageReader.close();
			} catch (Throwable t) {
				RecLogger.getLogger().w(t);
			}
			imageReader = null;
		}
	}

}
