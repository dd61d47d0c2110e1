/*
 * Thin static wrappers that forward buffer mapping, unmapping and read-buffer selection straight
 * to the matching GLES30 calls.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES30;

import java.nio.Buffer;

public class GlBufferMapper {

	public static Buffer mapBufferRange(int target, int offset, int length, int access) {
		return GLES30.glMapBufferRange(target, offset, length, access);
	}

	public static boolean unmapBuffer(int target) {
		return GLES30.glUnmapBuffer(target);
	}
	
	/** 切换读缓冲 */
	public static void readBuffer(int mode) {
		GLES30.glReadBuffer(mode);
	}
	
}
