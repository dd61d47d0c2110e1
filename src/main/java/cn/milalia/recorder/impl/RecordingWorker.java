/*
 * Records the screen through MediaProjection in stages. requestPermission asks the user through a
 * transient activity and reports the result and the real display size. startEncoding starts
 * RecordService; once the service is in the foreground, it creates the projection, an ImageReader
 * on its own thread and a mirroring VirtualDisplay that feeds the reader. onImageAvailable then
 * copies each image into the recorder's free input buffer. release tears everything down and stops
 * the service.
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
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.core.biz.RecordService;
import cn.milalia.recorder.FrameData;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ReflectHelper.ReflectRunnable;

import java.nio.ByteBuffer;

/**
 * Asks for screen capture, then mirrors the display into an ImageReader through a VirtualDisplay
 * under RecordService, and hands each image to SystemRecorder as an RGB565 frame.
 */
public class RecordingWorker implements ImageReader.OnImageAvailableListener {

	/**
	 * These fields are set by startEncoding and read on the image thread.
	 */
	private SystemRecorder recorder;
	private ReflectRunnable<FrameData, Void> frameCallback;
	private boolean rotatable;
	private MediaProjection projection;
	private ImageReader reader;
	private VirtualDisplay display;
	private HandlerThread imageThread;

	/** Answers with what = the result code, arg1/arg2 = the display's real size, obj = the result Intent. */
	public void requestPermission(final ReflectRunnable<Message, Void> callback) {
		new FakeActivity() {
			public void onCreate() {
				MediaProjectionManager mpm = (MediaProjectionManager) activity.getSystemService(
						Context.MEDIA_PROJECTION_SERVICE);
				// Request code 1 is the only one started here, so onActivityResult does not check
				// it.
				activity.startActivityForResult(mpm.createScreenCaptureIntent(), 1);
			}

			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				finish();
				Point size = new Point();
				// getRealSize includes the system bars, unlike getSize.
				getDisplay(activity).getRealSize(size);
				Message msg = new Message();
				msg.what = resultCode;
				msg.arg1 = size.x;
				msg.arg2 = size.y;
				// data is the Intent that startEncoding later passes to getMediaProjection.
				msg.obj = data;
				callback.run(msg);
			}
		}.show(MobSDK.getContext(), null);
	}

	private static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public void startEncoding(SystemRecorder recorder, int[] requestedSize, final int[] videoSize,
			final Intent data, boolean rotatable, ReflectRunnable<FrameData, Void> callback) {
		this.recorder = recorder;
		this.frameCallback = callback;
		this.rotatable = rotatable;
		final Context context = MobSDK.getContext();
		// The projection is made in the service's callback, after startForeground, because from
		// Android 10 getMediaProjection needs the mediaProjection foreground service to be
		// running.
		RecordService.setCallback(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(
						Context.MEDIA_PROJECTION_SERVICE);
				projection = mpm.getMediaProjection(Activity.RESULT_OK, data);
				// Without a projection nothing else is created, so release later finds display,
				// reader and imageThread all null.
				if (projection == null) {
					RecLogger.getLogger().w("no MediaProjection: the screen can not be captured");
					return false;
				}
				imageThread = new HandlerThread("RecordingWorker");
				imageThread.start();
				// RGB_565 gives 2 bytes a pixel, the format the frames are handed on in. Two
				// images let one be read while the next is filled.
				reader = ImageReader.newInstance(videoSize[0], videoSize[1], PixelFormat.RGB_565, 2);
				// A Handler on imageThread makes onImageAvailable run there, off the main thread.
				reader.setOnImageAvailableListener(RecordingWorker.this, new Handler(imageThread.getLooper()));
				// AUTO_MIRROR shows the default display's content, scaled to videoSize at the
				// device's density.
				display = projection.createVirtualDisplay("MilaLia", videoSize[0], videoSize[1],
						context.getResources().getDisplayMetrics().densityDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
				return false;
			}
		});
		Intent service = new Intent(context, RecordService.class);
		// From Android 8 a background start must use startForegroundService, and RecordService
		// then calls startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service);
		} else {
			context.startService(service);
		}
	}

	public void onImageAvailable(ImageReader imageReader) {
		// acquireLatestImage drops older queued images, so a slow encoder skips frames instead of
		// falling behind.
		Image image = imageReader.acquireLatestImage();
		if (image == null) {
			return;
		}
		// When no input buffer is free, the image is closed unread and the frame is dropped.
		ByteBuffer buffer = recorder.getInputFrameBuffer();
		if (buffer != null) {
			// Rows are packed as ScreenCaptureActivity packs them, dropping the row padding.
			Image.Plane plane = image.getPlanes()[0];
			// ws is the pixel bytes of one row; the row stride may add padding. With width 720 and
			// pixel stride 2, ws = 1440. With a row stride of 1472, the last 32 bytes of each
			// source row are skipped, and the buffer gets 1440 x height bytes.
			int ws = image.getWidth() * plane.getPixelStride();
			ByteBuffer src = plane.getBuffer();
			buffer.position(0);
			for (int i = 0, offset = 0; i < image.getHeight(); i++, offset += plane.getRowStride()) {
				// A duplicate per row means src's own position and limit never move.
				ByteBuffer row = src.duplicate();
				row.position(offset);
				row.limit(offset + ws);
				buffer.put(row);
			}
			buffer.position(0);
			FrameData frame = new FrameData();
			frame.buffer = buffer;
			// getRotation() returns 0 to 3, so the slot holds 0, 90, 180 or 270; without rotation
			// it is left unset.
			if (rotatable) {
				// the encoder takes the rotation in this slot
				frame.timestamp = getDisplay(MobSDK.getContext()).getRotation() * 90;
			}
			frameCallback.run(frame);
		}
		// Closing hands the image back to the reader, which holds only two.
		image.close();
	}

	/** Ends the display, the projection and the service, then calls back. */
	public void release(ReflectRunnable<Void, Void> callback) {
		// Each step is guarded, so release also works after a start that never got a projection,
		// or before any start.
		if (display != null) {
			display.release();
		}
		if (projection != null) {
			projection.stop();
		}
		if (reader != null) {
			reader.close();
			// imageThread is created together with reader, so it is quit only when reader exists.
			imageThread.quit();
		}
		Context context = MobSDK.getContext();
		context.stopService(new Intent(context, RecordService.class));
		// The callback always gets null, after the service has been told to stop.
		callback.run(null);
	}

	/** One screenshot through ScreenCaptureActivity; null when refused or failed. */
	public static void captureBitmap(SystemRecorder recorder, final ReflectRunnable<Bitmap, Void> callback) {
		ScreenCaptureActivity page = new ScreenCaptureActivity();
		page.setCallback(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				callback.run((Bitmap) msg.obj);
				return false;
			}
		});
		page.show(MobSDK.getContext(), null);
	}
}
