/*
 * Runs video encoding on its own handler thread, using MediaVideoEncoder when hardware encoding is
 * allowed and starts, and X264Encoder otherwise. Callers take an empty buffer from a pool of three
 * with GetFrameTopBuffer, fill it, and post it with SendMessage. handleMessage encodes the frame
 * under encoderLock and returns the buffer to the pool. StopEncode quits the thread and then
 * releases the encoder under the same lock, so a frame being encoded finishes first. Paused time
 * from pause and resume is subtracted from every timestamp.
 */
package cn.milalia.recorder.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.recorder.MediaOutput;

import com.mob.tools.MobHandlerThread;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class VideoEncode implements Handler.Callback {
	
	private static final Object encoderLock = new Object();
	private static final Object handlerLock = new Object();
	private Handler messageHandler;
	private boolean startCoding;
	
	private MediaOutput mediaOutput;
	
	private int bitrate;
	private int framerate;
	private int width;
	private int height;
	private boolean flipped;
	private boolean skipBufferPool;
	private long pauseStartTime;
	private long pausedDuration;
	private boolean rgba;
	
	private boolean softwareVideoEncoder;
	
	private MediaVideoEncoder mediaEncoder;
	private X264Encoder x264Encoder;
	private ByteBuffer x264Buffer;
	private ArrayList containerList;
	
	public void SetBitrate(int bit) {
		// 0 falls back to the default bitrate; every other value, negative ones included, passes
		// through.
		if (bit == 0) {
			bit = 1572864;
		}
		bitrate = bit;
	}
	
	public void SetFramerate(int frame) {
		// Clamped to 1..30: 0 becomes 1 and 60 becomes 30.
		if (frame < 1) {
			frame = 1;
		} else if (frame > 30) {
			frame = 30;
		}
		framerate = frame;
	}
	
	public int GetFramerate() {
		return framerate;
	}
	
	public void SetWH(int w, int h) {
		width = w;
		height = h;
		// Pooled buffers were sized for the old dimensions, so they are dropped and StartEncode
		// allocates new ones.
		if (containerList != null) {
			containerList.clear();
		}
	}
	
	public int[] GetFrameWH() {
		return new int[]{width, height};
	}
	
	public void setFlipped() {
		this.flipped = true;
	}
	
	public void setSkipBufferPool() {
		this.skipBufferPool = true;
	}
	
	public void setRgba() {
		this.rgba = true;
	}
	
	public void SoftwareVideoEncoder() {
		this.softwareVideoEncoder = true;
	}
	
	public void StartEncode(MediaOutput mediaoutput) {
		if (startCoding) {
			return;
		}
		
		startCoding = true;
		mediaOutput = mediaoutput;
		
		//start encode
		if (softwareVideoEncoder || !MediaVideoEncoder.isHwEncodeSupported()) {
			StartX264Code();
		} else {
			try {
				StartMediaCode();
			} catch (Throwable t) {
				RecLogger.getLogger().w(t);
				mediaEncoder = null;
				
				// fall back to x264
				StartX264Code();
			}
		}
				
		if (containerList == null) {
			containerList = new ArrayList(3);
		}
		
		if (!skipBufferPool) {
			// 2 bytes per pixel for RGB565 and 4 for RGBA, so 720x1280 RGBA needs 3,686,400 bytes
			// per buffer. Only missing buffers are added, so buffers kept from an earlier run are
			// reused.
			int size = width * height * (rgba ? 4 : 2);
			while (containerList.size() < 3) {
				ByteBuffer bf = ByteBuffer.allocateDirect(size);
				containerList.add(bf);
			}
		}
		
		pauseStartTime = 0;
		pausedDuration = 0;
		MobHandlerThread thread = new MobHandlerThread();
		thread.start();
		messageHandler = new Handler(thread.getLooper(), this);
	}
	
	public void pause() {
		// Microseconds; resume adds the gap, e.g. pausing at 10,000,000 and resuming at 12,500,000
		// adds 2,500,000.
		pauseStartTime = System.nanoTime() / 1000L;
	}
	
	public void resume() {
		pausedDuration += System.nanoTime() / 1000L - pauseStartTime;
	}
	
	public void StopEncode() {
		if (!startCoding) {
			return;
		}
		
		startCoding = false;
		
		// Held so that SendMessage cannot post to a handler whose looper has quit.
		synchronized (handlerLock) {
			if (messageHandler != null) {
				messageHandler.getLooper().quit();
				messageHandler = null;
			}
		}
		
		// keep the encoding thread from using an encoder while it is released
		synchronized (encoderLock) {
			if (mediaEncoder != null) {
				mediaEncoder.StopEncode();
				mediaEncoder.Release();
				mediaEncoder = null;
			} else if (x264Encoder != null) {
				x264Encoder.StopEncoder();
				// Pending frames are drained until Flush returns 0 and are never delivered.
				while (x264Encoder.Flush() != 0) {
					RecLogger.getLogger().d("drop frame");
				}
				x264Encoder.CloseEncoder();
				x264Encoder = null;
			}
		}
	}
	
	private void StartMediaCode() throws Throwable {
		Log.e("unity", "------------------------>Media视频编码开始");
		mediaEncoder = new MediaVideoEncoder();
		mediaEncoder.SetBitrate(bitrate);
		mediaEncoder.SetFramerate(framerate);
		mediaEncoder.SetWH(width,height);
		mediaEncoder.SetFrameInterval(1);
		if (flipped) {
			mediaEncoder.setFlipped();
		}
		if (rgba) {
			mediaEncoder.setRgbaInput();
		}
		
		mediaEncoder.StartEncode();
	}
	
	private void StartX264Code() {
		Log.e("unity", "------------------------>X264开始编码");
		// Holds one I420 frame at 1.5 bytes per pixel, e.g. 1,382,400 bytes for 1280x720;
		// X264Encoding also reads encoded output back into it.
		x264Buffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
		x264Encoder = new X264Encoder();  
		x264Encoder.SetBitrate(bitrate);
		x264Encoder.SetFramerate(framerate);
		x264Encoder.SetWH(width,height);
    	x264Encoder.SetFrameInterval(1);
    	x264Encoder.Open();
    	x264Encoder.Start();		
	}
	
	/**
	 * Returns null when the pool is empty or not yet built, and the caller then has no buffer to
	 * fill for this frame.
	 */
	public ByteBuffer GetFrameTopBuffer() {
		if (containerList == null) {
			return null;
		}
		synchronized (containerList) {
			if (containerList.size() <= 0) {
				return null;
			}
			return (ByteBuffer) containerList.remove(0);
		}
	}
	
	public void SendMessage(ByteBuffer byteBuffer, int rotation) {
		synchronized (handlerLock) {
			if (messageHandler != null) { 
				Message msg = messageHandler.obtainMessage();
				msg.arg1 = rotation;
				msg.obj = byteBuffer;
				messageHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		ByteBuffer byteBuffer = (ByteBuffer)msg.obj;
		// Frames still queued after StopEncode are not encoded, but their buffers still go back to
		// the pool.
		if (startCoding) {
			synchronized (encoderLock) {
				if (mediaEncoder != null) {
					MediaEncoding(byteBuffer, msg.arg1);
				} else if (x264Encoder != null) {
					X264Encoding(byteBuffer, msg.arg1);
				}
			}
		}
		if (!skipBufferPool) {
			synchronized (containerList) {
				containerList.add(byteBuffer);
			}
		}
		return false;
	}
	
	private void MediaEncoding(ByteBuffer bytebuffer, int rotation) {

		try {
			Log.e("unity", "------------------------>Media视频编码中。。。");
			mediaEncoder.Encoding(bytebuffer, rotation, pausedDuration, mediaOutput);
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
		}
	}
	
	private void X264Encoding(ByteBuffer bytebuffer, int rotation) {

		try {
			Log.e("unity", "------------------------>X264编码中。。。");
			// 编码刚传过来的Buffer
			long currentTime = System.nanoTime() / 1000L - pausedDuration;
			x264Buffer.position(0);
			if (rgba) {
				YUVConverter.RGBATOI420(bytebuffer, x264Buffer, width, flipped ? -height : height, rotation);
			} else {
				YUVConverter.RGB565TOI420(bytebuffer, x264Buffer, width, flipped ? -height : height);
			}
			
			// Encode returns the encoded length. If the first ReadFrame yields data, that part is
			// sent with time 0, and a second flag and frame are read into the same buffer. The
			// last call always passes encodeLength as the size.
			int encodeLength = x264Encoder.Encode(x264Buffer, currentTime);
			if (encodeLength > 0) {
				int flag = x264Encoder.ReadFlag();
				int len = x264Encoder.ReadFrame(x264Buffer, encodeLength);
				long presentationTime;
				if (len > 0) {
					mediaOutput.onVideo(x264Buffer, len, 0, flag);
					flag = x264Encoder.ReadFlag();
					x264Encoder.ReadFrame(x264Buffer, encodeLength);
				}
				presentationTime = x264Encoder.ReadPresentation();
				mediaOutput.onVideo(x264Buffer, encodeLength, presentationTime, flag);
			}
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
		}
	}
}
