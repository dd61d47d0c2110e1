/*
 * Puts a RendererDelegate between the app's renderer and this GLSurfaceView, so that the
 * GLRecorder created in each constructor sees every frame. setRenderer wraps the renderer it is
 * given, and onSizeChanged passes the view size on to the delegate.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public abstract class SrecGLSurfaceView extends GLSurfaceView {

	private GLRecorder recorder;
	private RendererDelegate rendererDelegate;

	public SrecGLSurfaceView(Context context) {
		super(context);
		initRecorder(context);
	}

	public SrecGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRecorder(context);
	}

	private void initRecorder(Context context) {
		recorder = new GLRecorder();
		rendererDelegate = new RendererDelegate() {
		};
		rendererDelegate.setRecorder(recorder);
	}

	@Override
	public final void setRenderer(Renderer renderer) {
		rendererDelegate.setRenderer(renderer);
		super.setRenderer(rendererDelegate);
	}

	public final GLRecorder getRecorder() {
		return recorder;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Skipped in the layout editor preview.
		if (isInEditMode()) {
			return;
		}
		rendererDelegate.setViewSize(w, h);
	}

}
