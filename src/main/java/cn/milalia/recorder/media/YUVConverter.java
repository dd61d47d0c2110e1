/*
 * Static entry points to native color conversion from RGB565 or RGBA frames into I420, NV12 or
 * NV21, written into the output buffer. One native handle is created when the class loads and is
 * shared by every call. Only the RGBA variants take a rotation, and callers pass a negated height
 * for a flipped frame.
 */
package cn.milalia.recorder.media;

import java.nio.Buffer;

public final class YUVConverter {
	
	/**
	 * Static and final, so it is created once during class initialization and never replaced.
	 */
	private static final long nativeHandle = nativeNew();
	
	public static final void RGB565TOI420(final Buffer inByteBuffer, Buffer outByteBuffer, int w, int h){
		rgb565ToI420(nativeHandle, inByteBuffer, outByteBuffer, w, h);
	}
	
	public static final void RGB565TONV12(final Buffer inByteBuffer, Buffer outByteBuffer, int w, int h){
		rgb565ToNv12(nativeHandle, inByteBuffer, outByteBuffer, w, h);
	}
	
	public static final void RGBATOI420(final Buffer inByteBuffer, Buffer outByteBuffer, int w, int h, int rotation) {
		rgbaToI420(nativeHandle, inByteBuffer, outByteBuffer, w, h, rotation);
	}
	
	public static final void RGBATONV21(final Buffer inByteBuffer, Buffer outByteBuffer, int w, int h, int rotation) {
		rgbaToNv21(nativeHandle, inByteBuffer, outByteBuffer, w, h, rotation);
	}

	public static final void RGBATONV12(final Buffer inByteBuffer, Buffer outByteBuffer, int w, int h, int rotation) {
		rgbaToNv12(nativeHandle, inByteBuffer, outByteBuffer, w, h, rotation);
	}

	private static final native long nativeNew();
	private static final native void rgb565ToI420(long nativeHandle, final Buffer InBuffer,Buffer OutBuffer,int w,int h);
	private static final native void rgb565ToNv12(long nativeHandle, final Buffer InBuffer,Buffer OutBuffer,int w,int h);
	private static final native void rgbaToI420(long nativeHandle, final Buffer inByteBuffer, Buffer outByteBuffer, int width, int height, int rotation);
	private static final native void rgbaToNv21(long nativeHandle, final Buffer InBuffer, Buffer OutBuffer, int w, int h, int rotation);
	private static final native void rgbaToNv12(long nativeHandle, final Buffer InBuffer, Buffer OutBuffer, int w, int h, int rotation);
}
