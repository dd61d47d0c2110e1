/*
 * Encodes PCM audio chunks to AAC with one of two encoders and passes the frames to a MediaOutput.
 * StartEncode uses the native FAAC encoder when software encoding was requested or the platform
 * check fails. Otherwise it starts the MediaCodec encoder, and switches to FAAC if that start
 * throws. AudioEncoding and EncodeStop share a static lock, so a stop cannot tear down an encoder
 * in the middle of an encode. pause and resume add up pausedDuration, which both encoding paths
 * take off their timestamps. The setters must run before StartEncode, because the encoders are
 * configured only when they are built.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;
import android.util.Log;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.recorder.MediaOutput;

import java.nio.ByteBuffer;

/**
 * Chooses between the platform AAC encoder and the native FAAC encoder. Output timestamps are
 * milliseconds from System.nanoTime(), minus the time spent paused, as the platform encoder's are.
 */
public class AudioEncode {
	private int channelCount;
	private int sampleRate;
	/**
	 * Static, so encoding and stopping in every AudioEncode instance take turns on this one lock.
	 */
	private static final Object encoderLock = new Object();
	private MediaAudioEncoder mediaAudioEncoder;
	private FAACEncoder faacEncoder;
	private MediaOutput mediaOutput;
	private long pauseStartTime;
	// total time spent paused, in microseconds, subtracted from the timestamps
	private long pausedDuration;

	private boolean softwareAudioEncoder;
	
	public void SetChannelCount(int count){
		channelCount = count;
	}
	
	public int GetChannelCount(){
		return channelCount;
	}
	
	public void SetSampleRate(int rate){
		sampleRate = rate;
	}
	
	public int GetSampleRate(){
		return sampleRate;
	}
	
	public void enableSoftwareEncoder(){
		softwareAudioEncoder = true;
	}
	
	public void StartEncode(MediaOutput o){
		mediaOutput = o;
		
		if (softwareAudioEncoder || !MediaAudioEncoder.isHardwareEncodingAvailable()) {
			StartFAACEncode();
		}else {
			try {
				StartMediaEncode();
			} catch (Throwable t) {
				// The failed platform encoder is dropped before FAAC starts, so at most one
				// encoder field is set after StartEncode.
				RecLogger.getLogger().w(t);
				mediaAudioEncoder = null;
				StartFAACEncode();
			}
		}
	}
	
	public void pause() {
		// Microseconds, the unit pausedDuration is kept in.
		pauseStartTime = System.nanoTime() / 1000;
	}
	
	public void resume() {
		long pauseEndTime = System.nanoTime() / 1000;
		// Each pause/resume pair adds its span; e.g. pause at 5,000,000 µs and resume at 7,000,000
		// µs adds 2,000,000 µs.
		pausedDuration += (pauseEndTime - pauseStartTime);
	}
	
	public void EncodeStop(){
		// Only the encoder that StartEncode set is non-null, so the else-if stops whichever one is
		// running, and the chunks that arrive after this are dropped.
		synchronized (encoderLock) {
			if (mediaAudioEncoder != null) {
				mediaAudioEncoder.Stop();
				mediaAudioEncoder.Release();
				mediaAudioEncoder = null;
			}else if(faacEncoder != null) {
				faacEncoder.Stop();
				faacEncoder = null;
			}			
		}
	}
	
	private void StartMediaEncode() throws Throwable{
		Log.e("unity", "------------------------>使用Media编码声音");
		mediaAudioEncoder = new MediaAudioEncoder();
		mediaAudioEncoder.SetBitRate(64000);
		mediaAudioEncoder.SetChannelCount(channelCount);
		mediaAudioEncoder.SetSampleRate(sampleRate);
		mediaAudioEncoder.StartEncode();
	}
	
	private void StartFAACEncode(){
		Log.e("unity", "------------------------>使用FAAC编码声音");
		faacEncoder = new FAACEncoder();
		faacEncoder.setSampleRate(sampleRate);
		faacEncoder.setChannelCount(channelCount);
		faacEncoder.setBitrate(64000);
		faacEncoder.StartEncode();
	}
	
	public void AudioEncoding(byte[] buffer, int start, int length){
		synchronized (encoderLock) {
			// With neither encoder set, before a start or after a stop, the chunk is ignored.
			if (mediaAudioEncoder != null && !softwareAudioEncoder) {
				MediaEncoding(buffer, start, length);
			} else if(faacEncoder != null){
				FAACEncoding(buffer, start, length);
			} else if (mediaAudioEncoder != null) {
				MediaEncoding(buffer, start, length);
			}
		}
	}
	
	private void MediaEncoding(byte[] buffer, int start, int length){
		try {
			Log.e("unity", "------------------------>Media编码中。。。");
			mediaAudioEncoder.Encoding(buffer, start, length, pausedDuration, mediaOutput);
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
		}
	}
	
	private void FAACEncoding(byte[] buffer, int start, int length){
		try {
			Log.e("unity", "------------------------>FAAC编码中。。。");
			// The decoder info goes out once, before the first frame, flagged as codec config; its
			// length is the buffer position that FAACEncoder.StartEncode set.
			ByteBuffer codecInfo = faacEncoder.takeDecoderInfo();
			if (codecInfo != null) {
				// Microseconds minus paused microseconds, then divided into milliseconds; e.g.
				// 10,000,000 µs minus 2,000,000 paused gives 8,000 ms.
				long timestamp = (System.nanoTime() / 1000 - pausedDuration) / 1000;
				mediaOutput.onAudio(codecInfo, codecInfo.position(), timestamp, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			}

			ByteBuffer pcm = faacEncoder.getPcmBuffer();
			// length counts from start; from here on it is the end index.
			length += start;
			int limit = pcm.limit();
			int position = pcm.position();
			int remaining = length - start;
			// Example: limit 2048 with 1000 bytes already held gives room 1048. A 3000-byte chunk
			// fills and encodes one frame, leaving 1952 bytes, which is less than 2048, so they
			// are stored and the position becomes 1952.
			int room = limit - position;
			// encode every full PCM frame, keep the rest buffered for the next call
			while (room <= remaining) {
				pcm.put(buffer, start, room);
				ByteBuffer aac = faacEncoder.getAacBuffer();
				aac.position(0);
				long time = (System.nanoTime() / 1000 - pausedDuration) / 1000;
				// After the fill the PCM position equals the limit, so encodeFrame passes exactly
				// one full frame's byte count.
				int aacLength = faacEncoder.encodeFrame(pcm, aac);
				// A result of zero or less means no AAC output for this frame, so nothing is sent.
				if (aacLength > 0) {
					mediaOutput.onAudio(aac, aacLength, time, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        		}
            	start += room;
            	remaining = length - start;
            	room = limit;
            	// The position goes back to 0 so the next put starts a new frame, and the limit
            	// stays as it is.
            	pcm.position(0);
        	}
            pcm.put(buffer, start, remaining);
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
		}
	}
}
