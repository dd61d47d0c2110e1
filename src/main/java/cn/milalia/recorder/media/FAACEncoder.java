/*
 * Java side of a native FAAC AAC encoder that is reached through a handle. StartEncode opens the
 * handle from the rate, channel count and bitrate set beforehand and reads the decoder specific
 * info. The PCM and AAC buffers are created on first use at sizes the native side reports, and
 * encodeFrame passes the filled PCM buffer to the native encode. Stop closes the handle and drops
 * both buffers.
 */
package cn.milalia.recorder.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FAACEncoder {
	private int sampleRate;
	private int channelCount;
	private int bitrate;
	private long nativeHandle;
	private ByteBuffer pcmBuffer;
	private ByteBuffer aacBuffer;
	private ByteBuffer decoderInfoBuffer;
	
	public void setSampleRate(int rate) {
		sampleRate = rate;
	}
	
	public void setChannelCount(int count) {
		channelCount = count; 
	}
	
	public void setBitrate(int size) {
		bitrate = size;
	}
	public void StartEncode()
	{
		nativeHandle = open(sampleRate, channelCount, bitrate);
        if (nativeHandle == 0) {
            throw new RuntimeException("failed to open encoder!");
        }
            
        // The native call writes the info into this direct buffer and returns its length. That
        // length is stored as the position, and readers take it from position().
        decoderInfoBuffer = ByteBuffer.allocateDirect(16);
        int position = getDecoderSpecificInfo(nativeHandle, decoderInfoBuffer);
        decoderInfoBuffer.position(position);
	}
	
	public ByteBuffer getPcmBuffer() {
		if (pcmBuffer == null) {
			// Needs the handle from StartEncode. The size is queried once, and the same buffer is
			// reused for every frame until Stop.
			int length = getMaxPCMBufferSize(nativeHandle);
			pcmBuffer = ByteBuffer.allocateDirect(length);
		}
		return pcmBuffer;
	}
    
    public ByteBuffer getAacBuffer() {
    	if (aacBuffer == null) {
    		int length = getMaxACCBufferSize(nativeHandle);
    		aacBuffer = ByteBuffer.allocateDirect(length);
    	}
    	return aacBuffer;
    }
    
    // returns the decoder specific info once, then null
    public ByteBuffer takeDecoderInfo() {
    	if (decoderInfoBuffer != null) {
    		ByteBuffer info = decoderInfoBuffer;
    		decoderInfoBuffer = null;
    		return info;
    	}
    	return null;
    }
    
    public int encodeFrame(ByteBuffer pcm, ByteBuffer aac) {
    	// The PCM position is passed as the byte count to encode, and the result is the number of
    	// AAC bytes written.
    	return encode(nativeHandle, pcm, pcm.position(), aac);
    }
    
    public void Stop()
    {
    	// A zero result throws before the buffers are cleared.
    	int result = close(nativeHandle);
        if (result == 0) {
            throw new RuntimeException("failed to close encoder!");
        }
    	pcmBuffer = null;
    	aacBuffer = null;
    }

    private native long open(int sampleRate, int channelCount, int bitRate);
    private native int close(long address);

    private native int getMaxPCMBufferSize(long address);
    private native int getMaxACCBufferSize(long address);
    private native int getDecoderSpecificInfo(long address, Buffer sink);

    private native int encode(long address, Buffer pcm, int length, Buffer aac);
}
