/*
 * Wraps a native encoder reached through nativeHandle. The setters only store values; Open passes
 * them to native code and keeps the returned handle, so they must be set first, and every later
 * call uses that handle. VideoEncode calls Open and Start, then Encode with ReadFlag, ReadFrame
 * and ReadPresentation for each frame. To finish, it calls StopEncoder, then Flush until it
 * returns 0, then CloseEncoder.
 */
package cn.milalia.recorder.media;

import cn.milalia.core.biz.RecLogger;

import java.nio.Buffer;

public class X264Encoder {

	private long nativeHandle;
	private int bitrate;
	private int framerate;
	private int width;
	private int height;
	private int frameInterval;
	
	public void SetBitrate(int value) {
		bitrate = value;
	}
	
	public void SetFramerate(int value) {
		framerate = value;
	}
	
	public void SetWH(int w, int h) {
		width = w;
		height = h;
	}
	
	public void SetFrameInterval(int value) {
		frameInterval = value;
	}
	
	public void Open() {
		nativeHandle = open(
 				bitrate,
 				framerate,
 				width, 
 				height,
 				frameInterval
			);
		// A zero handle means the native open failed. Start, stop and close also report failure as
		// 0, and each turns it into a RuntimeException.
		if (nativeHandle == 0) {
			throw new RuntimeException("failed to open encoder!");
		}
	}
	
	public void Start() {
		 int result = start(nativeHandle);
		 if (result == 0) {
			 throw new RuntimeException("failed to start encoder!");
		 }
	}
	
	public int Encode(Buffer inBuffer, long ptsUsec) {
		int ret = encode(
				nativeHandle, 
				inBuffer,
				ptsUsec
			);
		// A negative result is only logged and is still returned; VideoEncode reads output only
		// when the result is above 0.
		if(ret < 0){
			RecLogger.getLogger().w(new Throwable("encode error"));
		}
		return ret;
	}
	
	public int ReadFlag() {
		return readFlag(nativeHandle);
	}
	
	public long ReadPresentation() {
		return readPresentation(nativeHandle);
	}
	
	public int ReadFrame(Buffer outBuffer, int length) {
		return readFrame(nativeHandle, outBuffer, length);
	}
	
	public void StopEncoder(){
		int result = stop(nativeHandle);
		if (result == 0) {
			throw new RuntimeException("failed to stop encoder!");
		}
	}
	
	public int Flush(){
		return flush(nativeHandle);
	}
	
	public void CloseEncoder(){
		int result = close(nativeHandle);
		if (result == 0) {
			throw new RuntimeException("failed to close encoder!");
		}
	}

	private native long open(int bitrate, int fps, int width, int height, int max_frame_interval);
	private native int start(final long nativeHandle);
	private native int encode(final long nativeHandle, final Buffer InBuffer,final long ptsUsec);
	private native int readFlag(final long nativeHandle);
	private native long readPresentation(final long nativeHandle);
	private native int readFrame(final long nativeHandle,final Buffer OutBuffer,int len);
	private native int stop(final long nativeHandle);
	private native int flush(
			final long nativeHandle
	);
	private native int close(final long nativeHandle);
}
