/*
 * Picks an EGL configuration that can render OpenGL ES 2.0, given six minimum sizes in the order
 * red, green, blue, alpha, depth and stencil. chooseConfig first asks EGL for configs meeting
 * those minimums, and matchConfig then takes the first returned config whose queried sizes meet
 * each one. If EGL reports no match, it retries with an RGB565 request when no alpha was asked
 * for, or RGBA4444 otherwise, with zero depth and stencil. It returns null when that retry also
 * finds nothing.
 */
package cn.milalia.recorder.impl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * Six minimums read by index 0 to 5 as red, green, blue, alpha, depth and stencil; a shorter
	 * array makes chooseConfig throw ArrayIndexOutOfBoundsException.
	 */
	protected int[] attributes;

	public EglConfigChooser(int[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * Depth and stencil are checked first, so color sizes are queried only for configs that pass
	 * them; an attribute that cannot be queried counts as 0 and so meets only a minimum of 0.
	 */
	public EGLConfig matchConfig(EGL10 egl, EGLDisplay eglDisplay, EGLConfig[] configs, int[] _attributes) {
		for (EGLConfig config : configs) {
			int d = queryAttrib(egl, eglDisplay, config, EGL10.EGL_DEPTH_SIZE, 0);
			int s = queryAttrib(egl, eglDisplay, config, EGL10.EGL_STENCIL_SIZE, 0);
			if ((d >= _attributes[4]) && (s >= _attributes[5])) {
				int r = queryAttrib(egl, eglDisplay, config, EGL10.EGL_RED_SIZE, 0);
				int g = queryAttrib(egl, eglDisplay, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = queryAttrib(egl, eglDisplay, config, EGL10.EGL_BLUE_SIZE, 0);
				int a = queryAttrib(egl, eglDisplay, config, EGL10.EGL_ALPHA_SIZE, 0);
				if ((r >= _attributes[0]) && (g >= _attributes[1]) && (b >= _attributes[2]) && (a >= _attributes[3])) {
					return config;
				}
			}
		}
		return null;
	}

	/**
	 * eglGetConfigAttrib writes its answer into the one-element out array; a failed query yields
	 * defaultValue.
	 */
	private int queryAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
		int[] result = new int[1];
		if (egl.eglGetConfigAttrib(display, config, attribute, result)) {
			return result[0];
		}
		return defaultValue;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay eglDisplay) {
		int[] nums = new int[1];
		// Passing a null array only asks for the total number of configs, which sizes the array
		// that eglChooseConfig fills below.
		if (!egl.eglGetConfigs(eglDisplay, null, 0, nums)) {
			return null;
		}
		EGLConfig[] configs = new EGLConfig[nums[0]];
		int[] specs = new int[]{
				EGL10.EGL_RED_SIZE, attributes[0],
				EGL10.EGL_GREEN_SIZE, attributes[1],
				EGL10.EGL_BLUE_SIZE, attributes[2],
				EGL10.EGL_ALPHA_SIZE, attributes[3],
				EGL10.EGL_DEPTH_SIZE, attributes[4],
				EGL10.EGL_STENCIL_SIZE, attributes[5],
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
		};
		int[] matched = new int[1];
		// matched[0] receives how many configs in the array meet specs.
		egl.eglChooseConfig(eglDisplay, specs, configs, nums[0], matched);
		if (matched[0] > 0) {
			return matchConfig(egl, eglDisplay, configs, attributes);
		}
		int[] sixteen = new int[]{
				EGL10.EGL_RED_SIZE, 5,
				EGL10.EGL_GREEN_SIZE, 6,
				EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_ALPHA_SIZE, 0,
				EGL10.EGL_DEPTH_SIZE, 0,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
		};
		int[] four = new int[]{
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_ALPHA_SIZE, 4,
				EGL10.EGL_DEPTH_SIZE, 0,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
		};
		int[] secondary = null;
		// Example: a request of {8,8,8,0,16,0} with no match retries as RGB565, and matchConfig
		// then checks the results against {5,6,5,0,0,0}.
		if (attributes[3] == 0) {
			egl.eglChooseConfig(eglDisplay, sixteen, configs, nums[0], matched);
			secondary = new int[]{5, 6, 5, 0, 0, 0};
		} else {
			egl.eglChooseConfig(eglDisplay, four, configs, nums[0], matched);
			secondary = new int[]{4, 4, 4, 4, 0, 0};
		}
		if (matched[0] > 0) {
			return matchConfig(egl, eglDisplay, configs, secondary);
		}
		return null;
	}
}
