/*
 * Sits between GLSurfaceView and the user's renderer. When GL capture is supported and a view size
 * is known, each frame is drawn into renderBuffer at view size, then onto the screen and into
 * scaledBuffer at the recorder's frame size. setViewSize only stores the size; the GL objects are
 * built lazily in onDrawFrame, on the GL thread.
 */
package cn.milalia.recorder.impl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.FrameBufferGles11;
import cn.milalia.recorder.gl.FrameBufferGles20;
import cn.milalia.recorder.gl.FrameBufferObject;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCapabilities;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps the user's renderer in SrecGLSurfaceView: surface events pass on, and each frame is drawn
 * offscreen, shown, scaled to the recorder's frame size and offered while recording, as
 * SrecApplicationAdapter.renderFrame does.
 */
public abstract class RendererDelegate implements GLSurfaceView.Renderer {

	private GLRecorder recorder;
	private GLSurfaceView.Renderer renderer;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Null means the buffers must be built again; setViewSize sets it so and onDrawFrame rebuilds
	 * both.
	 */
	private FrameBufferObject scaledBuffer;
	private FrameBufferObject renderBuffer;

	public void setRecorder(GLRecorder recorder) {
		this.recorder = recorder;
	}

	public void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	/** The buffers are built again, on the GL thread, for the new size. */
	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		scaledBuffer = null;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderer.onSurfaceCreated(gl, config);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		// Before setViewSize, or without GL capture, the user's renderer draws straight to the
		// screen and nothing is recorded.
		if (!GlCapabilities.isSupported(null) || viewWidth == 0 || viewHeight == 0) {
			renderer.onDrawFrame(gl);
			return;
		}
		if (scaledBuffer == null) {
			// The recorder's frame size is set here, from the view size, to the same size
			// scaledBuffer is prepared at.
			int[] size = recorder.calculateVideoSize(viewWidth, viewHeight);
			recorder.setFrameSize(size[0], size[1]);
			if (renderBuffer != null) {
				renderBuffer.delete();
			}
			scaledBuffer = newBuffer();
			scaledBuffer.prepare(size[0], size[1]);
			renderBuffer = newBuffer();
			renderBuffer.prepare(viewWidth, viewHeight);
		}
		boolean recording = recorder.getState() == Recorder.STATE_STARTED;
		// The pixel-buffer read of scaledBuffer starts before it is drawn again, so at that point
		// it still holds what the previous call drew into it.
		if (recording && GlCapabilities.usePixelBuffer()) {
			((FrameBufferGles20) scaledBuffer).readToPixelBuffer();
		}
		renderBuffer.bind();
		renderer.onDrawFrame(gl);
		renderBuffer.unbind(null);
		renderBuffer.unbind(scaledBuffer);
		// If not recording, or no input buffer is free, the frame is shown but not captured.
		ByteBuffer buf = recording ? recorder.getInputFrameBuffer() : null;
		if (buf != null) {
			if (GlCapabilities.usePixelBuffer()) {
				FrameCapturer.readFromPbo(scaledBuffer.getWidth(), scaledBuffer.getHeight(),
						((FrameBufferGles20) scaledBuffer).getPixelBuffer(), buf);
			} else {
				// glFinish waits for all drawing to complete before copyWindow reads the texture.
				if (GlCapabilities.isPatchRequired()) {
					GLES20.glFinish();
				}
				FrameCapturer.copyWindow(scaledBuffer.getWidth(), scaledBuffer.getHeight(),
						scaledBuffer.getTexture(), GlCapabilities.isPowerVr(), buf);
			}
			recorder.offerFrame(buf);
		}
		// The offscreen passes above may leave another viewport set; this sets it back to the
		// whole view.
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
	}

	private FrameBufferObject newBuffer() {
		// FrameBufferGles11 when GlCapabilities.isLegacyEsCm(), FrameBufferGles20 otherwise; the
		// pixel-buffer path casts scaledBuffer to FrameBufferGles20.
		return GlCapabilities.isLegacyEsCm() ? new FrameBufferGles11() : new FrameBufferGles20();
	}
}
