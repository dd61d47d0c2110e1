/*
 * Probes the current GL context to decide whether screen recording can run, then exposes flags
 * derived from that probe. isSupported runs probeSupport only while the cached result is 0, so the
 * first call needs a readable GL context, and later calls return the stored verdict. probeSupport
 * reads the renderer, version and EGL extension strings. It rejects by version, renderer prefix,
 * blocked device model and missing KHR image extensions. On success it fills the powerVr,
 * fallbackMode, patchRequired and legacyEsCm flags that the getters read. All state is static and
 * shared process-wide.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;
import android.os.Build;

import cn.milalia.core.biz.RecLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/** 检查各项GL相关能力 */
public final class GlCapabilities {
	/**
	 * Renderer prefixes rejected outright, compared against the lower-cased renderer string.
	 */
	private static final String[] UNSUPPORTED_RENDERERS = new String[] { 
		"powervr sgx 544mp", "powervr sgx 540", "powervr sgx 531"
	};
	/**
	 * Lower-cased Build.MODEL values that are blocked whatever the renderer.
	 */
	private static final String[] BLOCKED_MODELS = new String[] { 
		"coolpad 7296", "coolpad8295m", "e3", "e3t", "e6", 
		"lenovo a670t", "lenovo a3000-h", "huawei g610-u00", "x805",
		"gt-s7562"
	};
	/**
	 * Models forced into fallback mode; consulted only for ES 3.x below Android 7.0.
	 */
	private static final String[] FALLBACK_MODELS = new String[] { 
		"mi pad", "sm-g9006v", "redmi 3x", "oppo a57", "samsung sm-g9006v", "xiaomi redmi 3x"
	};
	private static final String[] MALI_ADRENO_RENDERERS = new String[] { 
		"mali-t624", "adreno (tm) 405"
	};
	private static final String[] MALI_T7_RENDERERS = new String[] { 
		"mali-t760", "mali-t720", "mali-t880"
	};
	private static final String[] MI3_MODELS = new String[] { 
		"mi 3"
	};
	
	private static boolean powerVr;
	private static boolean fallbackMode;
	private static boolean pixelBuffer;
	private static boolean legacyEsCm;
	/**
	 * Cached verdict: 0 undecided, 1 supported, -1 unsupported.
	 */
	private static int probeResult;
	private static boolean patchRequired;
	
	// debug info
	private static String renderer;
	private static String version;
	private static String extensions;
	
	/** 检查是否支持屏幕录制 */
	public static boolean isSupported(GlErrorReporter reporter) {
		// A 0 result is not cached. A probe whose version passed but whose renderer was unreadable
		// therefore runs again on the next call.
		if (probeResult == 0) {
			ArrayList<String> unsupportedReason = new ArrayList<String>();
			probeResult = probeSupport(unsupportedReason);
			// Reasons are reported for both -1 and 0 results, joined one per line.
			if (reporter != null && probeResult != 1) {
				StringBuffer stringBuffer = new StringBuffer();
				for (String string : unsupportedReason) {
					if (stringBuffer.length() > 0) {
						stringBuffer.append('\n');
					}
					stringBuffer.append(string);
				}
				reporter.reportUnsupported(stringBuffer.toString());
			}
		}
		return probeResult == 1;
	}
	
	private static int probeSupport(ArrayList<String> unsupportedReason) {
		int retValue = 0;
		
		// check GL context
		try {
			// A null string from glGetString throws on toLowerCase and lands in the catch, which
			// records a reason instead of ending the probe.
			renderer = GLES20.glGetString(GLES20.GL_RENDERER).toLowerCase().trim();
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
			renderer = null;
			unsupportedReason.add("can not find GL renderer, maybe i am not in GL thread");
		}
		try {
			version = GLES20.glGetString(GLES20.GL_VERSION).toLowerCase().trim();
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
			version = null;
			unsupportedReason.add("can not find GL version, maybe i am not in GL thread");
		}
		try {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
			extensions = null;
			unsupportedReason.add("can not find EGL extensions, maybe i am not in GL thread");
		}
		
		// check version
		if (version != null && (version.toLowerCase().trim().startsWith("opengl es 2.")
				|| version.toLowerCase().trim().startsWith("opengl es 3.")
				|| version.toLowerCase().trim().startsWith("opengl es-cm 1.1"))) {
			// With a null renderer no branch sets retValue, so the probe returns 0 and stays
			// uncached.
			if (renderer != null) {
				if (isBlockedRenderer(renderer)) {
					unsupportedReason.add("not support renderer(1): " + renderer);
					retValue = -1;
				} else if (renderer.toLowerCase().trim().startsWith("adreno")
						|| renderer.toLowerCase().trim().startsWith("mali-")
						|| renderer.toLowerCase().trim().startsWith("powervr")
						|| renderer.toLowerCase().trim().startsWith("nvidia")
						|| renderer.toLowerCase().trim().startsWith("intel")) {
					// check extensions
					String[] exts = extensions.split(" ");
					// The extension string is split on single spaces, and each name must match
					// exactly, so all three KHR image extensions are required.
					boolean khrAvailable = containsString(exts, "EGL_KHR_image")
							&& containsString(exts, "EGL_KHR_image_base")
							&& containsString(exts, "EGL_KHR_gl_renderbuffer_image");
					if (!khrAvailable) {
						unsupportedReason.add("can not find required extensions: " + extensions);
						retValue = -1;
					} else {
						retValue = 1;
					}
				} else {
					unsupportedReason.add("not support renderer(2): " + renderer);
					retValue = -1;
				}
			}
		} else {
			unsupportedReason.add("GL version wrong: " + version);
			retValue = -1;
		}
		
		if (retValue == 1) {
			// On Android 7.0 and later only GL ES 3.x passes. An ES 2.0 or ES-CM 1.1 device that
			// got through the renderer checks is rejected here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !version.toLowerCase().trim().startsWith("opengl es 3.")) {
				unsupportedReason.add("android 7.0 requires GL 3.0 or later version: " + version);
				retValue = -1;
			} else {
				powerVr = renderer.startsWith("powervr");
				fallbackMode = needsFallback(version, renderer);	
				String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
				boolean mi3 = containsString(MI3_MODELS, model);
				boolean mali7 = containsString(MALI_T7_RENDERERS, renderer);
				// Patching is needed for an exact listed Mali-T7 renderer or the exact model mi 3.
				patchRequired = mi3 || mali7;
				
				// ES-CM 1.x reaches here only below Android 7.0, because the check above rejects
				// it otherwise.
				if (version.startsWith("opengl es-cm 1.")) {
					legacyEsCm = true;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Renderer entries match by prefix, so powervr sgx 540 also blocks longer names that start
	 * with it. Models must match exactly in lower case.
	 */
	private static boolean isBlockedRenderer(String renderer) {
		for (int i = 0; i < UNSUPPORTED_RENDERERS.length; i++) {
			if (renderer.startsWith(UNSUPPORTED_RENDERERS[i])) {
				return true;
			}
		}
		
		// 下面是针对个别设备特别适配的
		String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
		if (containsString(BLOCKED_MODELS, model)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive match. Model and renderer are lower-cased by the callers, while
	 * extension names are compared in their own case.
	 */
	private static boolean containsString(String[] array, String s) {
		for (int i = 0; i < array.length; i++) {
			if (s.equals(array[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fallback is forced on Android 7.0 and later. Before that, only ES 3.x devices with a listed
	 * model, or a renderer starting with mali-t624 or adreno (tm) 405, use it.
	 */
	private static boolean needsFallback(String version, String renderer) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// 7.0及以上总是使用回退模式
			return true;
		}
		
		if (version.startsWith("opengl es 3.")) {
			String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
			if (containsString(FALLBACK_MODELS, model)) {
				return true;
			}
			
			for (int i = 0; i < MALI_ADRENO_RENDERERS.length; i++) {
				if (renderer.startsWith(MALI_ADRENO_RENDERERS[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isPowerVr() {
		return powerVr;
	}
	
	/** 是否启用PixelBuffer */
	public static void setPixelBuffer(boolean use) {
		pixelBuffer = use;
	}
	
	/** 是否使用PixelBuffer保存像素结果 */
	public static boolean usePixelBuffer() {
		// True if the caller enabled it or the probe chose fallback mode; fallbackMode stays false
		// until a probe succeeds.
		return pixelBuffer || fallbackMode;
	}
	
	/** 是否需要修补 */
	public static boolean isPatchRequired() {
		return patchRequired;
	}
	
	/** 是否是传统的OpenGL ES CM 1.1 */
	public static boolean isLegacyEsCm() {
		return legacyEsCm;
	}
	
	/** 获取调试信息 */
	public static HashMap getDebugInfo() {
		HashMap debugInfo = new HashMap();
		debugInfo.put("renderer", renderer);
		debugInfo.put("version", version);
		debugInfo.put("extensions", extensions);
		// type reflects only the setPixelBuffer flag, not fallbackMode, so it can read F while
		// usePixelBuffer returns true.
		debugInfo.put("type", pixelBuffer ? "P" : "F");
		return debugInfo;
	}
	
}
