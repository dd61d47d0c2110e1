/*
 * Draws each libGDX frame offscreen and copies it into a smaller frame for the recorder, or into a
 * one-shot screenshot. render runs renderFrame when GlCapabilities reports support, and otherwise
 * just calls onRender. On the first frames, renderFrame reads the view size from the GL viewport
 * and asks the recorder for the video size. It then builds a view-sized buffer and a scaled
 * buffer, using the GLES 1.1 or 2.0 class. The subclass's onRender draws into the view-sized
 * buffer, that buffer is passed on to the scaled buffer, and captureFrame consumes the result. At
 * the end, the viewport saved when the render buffer was built is restored.
 */
package cn.milalia.recorder.impl;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.FrameBufferObject;
import cn.milalia.recorder.gl.FrameBufferGles11;
import cn.milalia.recorder.gl.FrameBufferGles20;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCapabilities;

import com.badlogic.gdx.ApplicationAdapter;

import java.nio.ByteBuffer;

public abstract class SrecApplicationAdapter extends ApplicationAdapter {

	private LibGDXRecorder recorder;
	/**
	 * Zero until the first renderFrame reads the GL viewport; the viewport is not read again after
	 * that.
	 */
	private int viewWidth;
	private int viewHeight;
	private int frameWidth;
	private int frameHeight;
	/**
	 * While null, the frame size is recomputed and both buffers are rebuilt.
	 */
	private FrameBufferObject scaledBuffer;
	private FrameBufferObject renderBuffer;
	/**
	 * Viewport saved right after the render buffer is prepared and restored at the end of every
	 * renderFrame.
	 */
	private int[] viewport = new int[4];
	private boolean captureRequested;
	private Handler.Callback captureCallback;

	public SrecApplicationAdapter() {
		super();
		// The recorder is bound to this adapter for its whole life.
		recorder = new LibGDXRecorder(this);
	}

	protected void onStateChange(int newState) {
		// Override and do something here.
	}

	protected abstract void onRender();

	/** 供用户获取录制器，用于开启/结束录制、点播分享视频等功能 */
	public final LibGDXRecorder getRecorder() {
		return recorder;
	}

	/**
	 * Final, so subclasses draw in onRender and every frame goes through the capture path when GL
	 * support is reported.
	 */
	public final void render() {
		if (GlCapabilities.isSupported(null)) {
			renderFrame();
		} else {
			onRender();
		}
	}

	private void renderFrame() {
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (viewWidth == 0 || viewHeight == 0) {
			// A local array, so the saved viewport field is not overwritten by this read.
			int[] viewport = new int[4];
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			viewWidth = viewport[2];
			viewHeight = viewport[3];
		}

		if (scaledBuffer == null) {
			computeFrameSize();
		}
		if (GlCapabilities.isLegacyEsCm()) {
			// Rebuilding the scaled buffer also deletes the render buffer, so both are recreated
			// together at matching sizes.
			if (scaledBuffer == null) {
				if (renderBuffer != null) {
					renderBuffer.delete();
					renderBuffer = null;
				}
				scaledBuffer = new FrameBufferGles11();
				scaledBuffer.prepare(frameWidth, frameHeight);
			}
			if (renderBuffer == null) {
				renderBuffer = new FrameBufferGles11();
				renderBuffer.prepare(viewWidth, viewHeight);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			if (scaledBuffer != null && renderBuffer != null) {
				renderBuffer.bind();
				onRender();
				renderBuffer.unbind(null);
				renderBuffer.unbind(scaledBuffer);
				captureFrame();
			} else {
				onRender();
			}
		} else {
			if (scaledBuffer == null) {
				if (renderBuffer != null) {
					renderBuffer.delete();
					renderBuffer = null;
				}
				scaledBuffer = new FrameBufferGles20();
				scaledBuffer.prepare(frameWidth, frameHeight);
			}
			if (renderBuffer == null) {
				renderBuffer = new FrameBufferGles20();
				renderBuffer.prepare(viewWidth, viewHeight);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			if (scaledBuffer != null && renderBuffer != null) {
				// With pixel buffers, readToPixelBuffer on the scaled buffer is issued before this
				// frame is drawn, and only while recording has started.
				if (GlCapabilities.usePixelBuffer()) {
					if (recorder.getState() == Recorder.STATE_STARTED) {
						((FrameBufferGles20) scaledBuffer).readToPixelBuffer();
					}
				}
				renderBuffer.bind();
				onRender();
				renderBuffer.unbind(null);
				renderBuffer.unbind(scaledBuffer);
				captureFrame();
			} else {
				onRender();
			}
		}
		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	private void computeFrameSize() {
		// vs[0] is the width and vs[1] the height chosen by the recorder from the view size; the
		// recorder is then told the same size.
		int[] vs = recorder.calculateVideoSize(viewWidth, viewHeight);
		frameWidth = vs[0];
		frameHeight = vs[1];
		recorder.setFrameSize(frameWidth, frameHeight);
	}

	private void captureFrame() {
		// A pending screenshot takes this frame, so that frame is not offered to the recorder.
		if (captureRequested) {
			captureRequested = false;
			// Four RGBA bytes per pixel at full view size; for example, 1280x720 gives 3,686,400
			// bytes.
			ByteBuffer buf = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4);
			GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, buf);
			Message msg = new Message();
			msg.arg1 = viewWidth;
			msg.arg2 = viewHeight;
			msg.obj = buf;
			captureCallback.handleMessage(msg);
		} else if (recorder.isAvailable()
				&& recorder.getState() == Recorder.STATE_STARTED) {
			// A null input buffer means this frame is skipped.
			ByteBuffer buf = recorder.getInputFrameBuffer();
			if (buf != null) {
				if (GlCapabilities.usePixelBuffer()) {
					FrameBufferGles20 fbo = (FrameBufferGles20) scaledBuffer;
					FrameCapturer.readFromPbo(fbo.getWidth(), fbo.getHeight(),
							fbo.getPixelBuffer(), buf);
				} else {
					if (GlCapabilities.isPatchRequired()) {
						GLES20.glFinish(); // Flush pending GL commands before reading the texture
					}
					FrameCapturer.copyWindow(scaledBuffer.getWidth(),
							scaledBuffer.getHeight(), scaledBuffer.getTexture(),
							GlCapabilities.isPowerVr(), buf);
				}
				recorder.offerFrame(buf);
			}
		}
	}

	/**
	 * One-shot: the next captured frame clears the flag and calls the callback with the width in
	 * arg1, the height in arg2 and the pixels in obj.
	 */
	final void requestCapture(Handler.Callback callback) {
		this.captureCallback = callback;
		this.captureRequested = true;
	}

}
