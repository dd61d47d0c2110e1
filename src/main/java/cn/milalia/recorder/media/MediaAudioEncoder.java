/*
 * Wraps the platform MediaCodec AAC-LC encoder, with a static check that decides whether it can be
 * used. The check rejects older OS versions and listed devices, then looks up in preferences,
 * scanning the codecs when no answer is stored yet, whether an encoder handles audio/mp4a-latm.
 * StartEncode configures and starts the codec. Each Encoding call queues one PCM chunk and sends
 * every ready output buffer to the MediaOutput, with times in milliseconds counted from the first
 * output. Stop, then Release, end it.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.core.biz.RecPrefs;
import cn.milalia.recorder.MediaOutput;

import com.mob.MobSDK;
import com.mob.tools.utils.DeviceHelper;

import java.nio.ByteBuffer;

public class MediaAudioEncoder {
	/**
	 * Entries use the form manufacturer::model, to match the key built in
	 * isHardwareEncodingAvailable, whatever the case of either.
	 */
	private static final String[] unsupportedDevices = {
			"motorola::XT910",
			"vivo::vivo X5Pro D",
			"xiaomi::redmi note 3"
	};
	
	private int sampleRate;
	private int channelCount;
	private int bitrate;
	
	private MediaCodec codec;
	private long startTime;
	private MediaCodec.BufferInfo bufferInfo;
	private boolean isfirst;
	
	static boolean isHardwareEncodingAvailable() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return false;
		}
		
		String device = DeviceHelper.getInstance(MobSDK.getContext()).getModel();
		String brand = DeviceHelper.getInstance(MobSDK.getContext()).getManufacturer();
		// E.g. manufacturer "Xiaomi" and model "Redmi Note 3" give "Xiaomi::Redmi Note 3", which
		// matches a list entry because the comparison ignores case.
		String key = brand + "::" + device;
		for (String item : unsupportedDevices) {
			if (item.equalsIgnoreCase(key)) {
				return false;
			}
		}
		
		RecPrefs p = RecPrefs.GetInstance();
		// 0 means not checked yet
		int hwAudioEncoder = p.GethwAudioEncoder();
		if (hwAudioEncoder == 0) {
			// findAacEncoder returns only 1 or -1, and -1 makes the method report no hardware
			// encoder.
			hwAudioEncoder = findAacEncoder();
			p.SethwAudioEncoder(hwAudioEncoder == 1);
		}
		return hwAudioEncoder != -1;
	}
	
	/**
	 * Returns 1 at the first encoder that lists audio/mp4a-latm and stores that encoder's name in
	 * preferences; returns -1 if none does.
	 */
	private static int findAacEncoder() {
		int count = MediaCodecList.getCodecCount();
		for (int j = 0; j < count; j++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(j);
			if (codecInfo.isEncoder()) {
				String[] types = codecInfo.getSupportedTypes();
				for (String type : types) {
					if ("audio/mp4a-latm".equals(type)) {
						RecPrefs.GetInstance().SethwAudioEncoderName(codecInfo.getName());
						return 1;
					}
				}
			}
		}
		return -1;
	}

	public void SetSampleRate(int rate) {
		sampleRate = rate;
	}
	
	public void SetChannelCount(int count) {
		channelCount = count; 
	}
	
	public void SetBitRate(int size) {
		bitrate = size;
	}
	
	public void StartEncode() throws Throwable {
		try {
			MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			
			codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			bufferInfo = new MediaCodec.BufferInfo();
			isfirst = true;
		}catch (Exception e) {
			RecLogger.getLogger().w(e);
			// The caller falls back to FAAC when this throws; the failed codec is not kept.
			if (codec != null) {
				codec.release();
			}
			throw e;
		}
	}
	
	public void Encoding(byte[] buffer, int start, int length, long base, MediaOutput output) {
		try {
			synchronized (codec) {
				// The timestamp is in microseconds, with the paused time passed in as base taken
				// off.
				long pts = System.nanoTime() / 1000 - base;
				
				ByteBuffer[] inputBuffers = codec.getInputBuffers();
				// A timeout of -1 waits until an input buffer is free.
				int index = codec.dequeueInputBuffer(-1);
				if (index >= 0) {
					ByteBuffer inputBuffer = inputBuffers[index];
					inputBuffer.clear();
					
					// A chunk longer than the input buffer is cut to the buffer's limit; e.g. an
					// 8192-byte chunk into a 4096-byte buffer queues 4096 bytes.
					int size = length > inputBuffer.limit() ? inputBuffer.limit() : length;
					inputBuffer.put(buffer, start, size);
					codec.queueInputBuffer(index, 0, size, pts, 0);
				}
				
				ByteBuffer[] outputBuffers = codec.getOutputBuffers();
				// A timeout of 0 collects only the output that is already ready, without waiting.
				index = codec.dequeueOutputBuffer(bufferInfo, 0);
				while (index>=0) {
					ByteBuffer buf = outputBuffers[index];
					if (buf != null) {
						int flag = 0;
						// Key frame wins over codec config when both bits are set; with neither
						// set the flag is 0.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
							flag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
						} else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
							flag = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
						}
						// The first output time becomes zero; e.g. a first output at 5,000,000 µs
						// sets 5,000 ms, and a later one at 5,023,000 µs is sent as 23 ms.
						if(startTime == 0){
							startTime = bufferInfo.presentationTimeUs / 1000;
						}
						output.onAudio(buf, bufferInfo.size, bufferInfo.presentationTimeUs / 1000 - startTime, flag);
					}
					// Every dequeued index is released, even when its buffer is null, so the codec
					// gets it back.
					codec.releaseOutputBuffer(index, false);
					index = codec.dequeueOutputBuffer(bufferInfo, 0);
				}
			}
		} catch (Throwable t) {
			RecLogger.getLogger().w(t);
		}
	}
	
	public void Stop()
	{
		codec.stop();
	}
	
	public void Release()
	{
		codec.release();
	}
}
