/*
 * Turns encoder output into FLV audio and video tag bodies and pushes them, with their times, to
 * an RTMP session. onStart opens a new session for the URL and listener set beforehand and arms
 * two first-packet flags. After that, the first audio buffer is packaged as the AAC decoder config
 * and the first video buffer as the AVC decoder configuration record; every later buffer is
 * packaged as frame data. The buffer flags are never read, so the encoders must deliver their
 * config buffers first.
 */
package cn.milalia.recorder.media;

import android.util.Log;

import cn.milalia.recorder.MediaOutput;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.yrom.screenrecorder.rtmp.OnRTMPStateListener;
import net.yrom.screenrecorder.rtmp.Packager;
import net.yrom.screenrecorder.rtmp.RtmpSessionManager;

public class RTMPServer extends MediaOutput {
	
	private String rtmpUrl;
	byte[] ppsav = new byte[2];
	private boolean isfirst;
	private boolean audiofirst;
	private RtmpSessionManager rtmpSessionMgr;
	private OnRTMPStateListener listener;
	
	public void SetURL(String url) {
		rtmpUrl = url;
	}
	
	public void SetListener(OnRTMPStateListener lis) {
		listener = lis;
	}
	
	@Override
	public void onStart() {
		rtmpSessionMgr = new RtmpSessionManager();
		// Reset on every start so that each new session again begins with config packets.
		audiofirst = true;
		isfirst = true;
		rtmpSessionMgr.Start(rtmpUrl, listener);
	}
	
	@Override
	public void onStop() {
		rtmpSessionMgr.Stop();
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onAudio(Buffer data, int size, long presentationTime, int flags) {
		
		ByteBuffer bytebuf = (ByteBuffer)data;
		// The data is the first size bytes, whatever the buffer's position says.
		bytebuf.limit(size);
		bytebuf.position(0);
		
		byte[] audiodata;
		
		if (audiofirst) {
			audiofirst = false;
			audiodata = sendAudioSpecificConfig(bytebuf);
			Log.e("unity", "-------------------------------->audio,start");
		} else {
			audiodata = sendAudioRealData(bytebuf);
		}
		
		rtmpSessionMgr.InsertAudioData(audiodata, audiodata.length, presentationTime);
	}
	
	@Override
	public void onVideo(Buffer data, int size, long presentationTime, int flags) {
		
		// The first four bytes of every video buffer, of size bytes in all, are skipped before
		// packaging.
		data.limit(size);
		data.position(4);
		byte[] videodata;
		
		if (isfirst) {
			isfirst = false;
			Log.e("unity", "-------------------------------->video,start");
			videodata = sendAVCDecoderConfigurationRecord((ByteBuffer)data);
		} else {
			videodata = sendRealData((ByteBuffer)data);
		}
		
		rtmpSessionMgr.InsertVideoData(videodata, videodata.length, presentationTime);
	}
	
	/**
	 * Leaves 5 bytes at the front for fillFlvVideoTag, which is called with both flags true, and
	 * copies the record after them; a 30-byte record gives a 35-byte packet.
	 */
	public static byte[] sendAVCDecoderConfigurationRecord(ByteBuffer spsPpsBuffer) {
		byte[] AVCDecoderConfigurationRecord = Packager.H264Packager.generateAVCDecoderConfigurationRecord(spsPpsBuffer);
		int packetLen = 5 +
				        AVCDecoderConfigurationRecord.length;

		byte[] finalBuff = new byte[packetLen];
		Packager.FLVPackager.fillFlvVideoTag(finalBuff,
				0,
				true,
				true,
				AVCDecoderConfigurationRecord.length);
		System.arraycopy(AVCDecoderConfigurationRecord, 0,
				         finalBuff, 5, AVCDecoderConfigurationRecord.length);
		return finalBuff;
	}

	/**
	 * Copies the remaining bytes to offset 9 and leaves the 9 bytes before them for
	 * fillFlvVideoTag. The low five bits of the payload's first byte are the H.264 NAL unit type,
	 * and type 5 (an IDR slice) is passed as the key-frame flag. Because onVideo skips 4 bytes, a
	 * 100-byte buffer yields 96 payload bytes and a 105-byte packet.
	 */
	public static byte[] sendRealData(ByteBuffer realData) {
		int realDataLength = realData.remaining();
		int packetLen = 9 +
				        realDataLength;
		byte[] finalBuff = new byte[packetLen];
		realData.get(finalBuff, 9,
				    realDataLength);
		int frameType = finalBuff[9] & 0x1F;

		Packager.FLVPackager.fillFlvVideoTag(finalBuff,
				0,
				false,
				frameType == 5,
				realDataLength);
		return finalBuff;
	}
	
	/**
	 * Both audio packagers reserve 2 bytes at the front for fillFlvAudioTag and copy the rest
	 * after them, so a 7-byte buffer becomes a 9-byte packet.
	 */
	private byte[] sendAudioSpecificConfig(ByteBuffer audioDecoderConfigBuffer) {
		int packetLen = 2 +
				audioDecoderConfigBuffer.remaining();
		byte[] finalBuff = new byte[packetLen];
		audioDecoderConfigBuffer.get(finalBuff, 2,
				audioDecoderConfigBuffer.remaining());
		// AAC specific config, sent only once
		Packager.FLVPackager.fillFlvAudioTag(finalBuff,
				0,
				true);
		return finalBuff;
	}

	private byte[] sendAudioRealData(ByteBuffer audioDecoderOutBuffer) {
		int packetLen = 2 +
				audioDecoderOutBuffer.remaining();
		byte[] finalBuff = new byte[packetLen];
		audioDecoderOutBuffer.get(finalBuff, 2,
				audioDecoderOutBuffer.remaining());
		Packager.FLVPackager.fillFlvAudioTag(finalBuff,
				0,
				false);
		return finalBuff;
	}
}
