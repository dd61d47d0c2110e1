/*
 * Encodes raw frames to H.264 with the platform MediaCodec and hands each encoded buffer to a
 * MediaOutput. isHwEncodeSupported decides whether hardware encoding may be used. It probes the
 * codec list through selectHwEncoder and stores the chosen color format and codec name in
 * RecPrefs. The setters must run before StartEncode, which configures the codec from their values
 * and those prefs. Encoding converts one RGBA or RGB565 frame into the codec's YUV layout, queues
 * it, and drains every output buffer ready at that moment; StopEncode and Release end the codec.
 */
package cn.milalia.recorder.media;

import android.annotation.SuppressLint;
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

public class MediaVideoEncoder {
	
	/**
	 * Entries are "manufacturer::model" and are compared, ignoring case, with the string built in
	 * isHwEncodeSupported. A match forces the software path.
	 */
	private final static String[] unsupportedDevices = new String[]{
			"samsung::SM-N9108V",
			"samsung::SM-G9006V",
			"samsung::SM-N9006",
			"samsung::SM-G5308W",
			"samsung::SM-G9300",
			"Xiaomi::Redmi 3X",
			"samsung::SCH-P709",
			"samsung::GT-S7572",
			"huawei::mt2-l01",
			"coolpad::8297-t01",
			"smartisan::sm801",
			"samsung::SM-N9009",
			"samsung::SM-N9109W",
			"samsung::sm-j3109",
			"samsung::gt-i8262d"
	};
	
	 private MediaCodec.BufferInfo bufferInfo; 
	 private MediaCodec mediaCodec;
	 private int bitrate;
	 private int framerate;
	 private int width;
	 private int height;
	 private int iframeInterval;
	 private long startTime;
	 private boolean rgbaInput;
	 private boolean flipped;
	 /**
	  * Shared by all instances and set only by isHwEncodeSupported. Encoding reads it to pick the
	  * I420 or NV12 converter, so that check must have run first. -1 means no usable encoder.
	  */
	 private static int hwColorFormat;
			 
	 /**
	  * A stored preference of 0 means the probe has not run yet. The probe's result, -1 included,
	  * is saved, so later calls read the pref instead of scanning codecs again. Below API 16 this
	  * returns false without touching hwColorFormat.
	  */
	 static boolean isHwEncodeSupported() {
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			 return false;
		 }
		 
		 String device = DeviceHelper.getInstance(MobSDK.getContext()).getModel();
		 String manufacturer = DeviceHelper.getInstance(MobSDK.getContext()).getManufacturer();
		 String deviceName = manufacturer + "::" + device;
		 for (String unsupported : unsupportedDevices) {
			 if (unsupported.equalsIgnoreCase(deviceName)) {
				 hwColorFormat = -1;
				 return false;
			 }
		 }
		 
		 hwColorFormat = RecPrefs.GetInstance().GethwVideoEncoder();
		 if (hwColorFormat == 0) {
			hwColorFormat = selectHwEncoder();
			RecPrefs.GetInstance().SethwVideoEncoder(hwColorFormat);
		 }
		  
		 return (hwColorFormat != -1);
	 }
	 
	 /**
	  * Walks every encoder listing video/avc and records which ones accept planar (19) or
	  * semi-planar (21) input; when several do, the one listed last wins. The codec whose name is
	  * checked first goes ahead of both and is taken as semi-planar without reading its
	  * capabilities. After it, semi-planar beats planar. With no match, no name is stored and -1
	  * is returned.
	  */
	 private static int selectHwEncoder() {
	        int result = -1;
	        boolean foundi420 = false;
	        boolean foundTopaz = false;
	        boolean foundnv12 = false;
	        String nv12 = null;
	        String i420 = null;

	        int np = MediaCodecList.getCodecCount();
	        for(int n = 0; n < np; ++n) {
	      		MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(n);
	     		if (!mci.isEncoder()) {
	     			continue;
	     		}
	      		String name = mci.getName();
	      		if("OMX.IMG.TOPAZ.VIDEO.Encoder".equals(name)){
	      			 foundTopaz = true;
	      			 continue;
	      		}
	      		String[] types = mci.getSupportedTypes();
	      		for(String type : types) {
	      			if("video/avc".equals(type)) {
	      				int[] capabilities = null;
	      				// Capability lookup can throw on some codecs; the error is logged and that
	      				// codec then counts as offering no color formats.
	      				try {
							capabilities = mci.getCapabilitiesForType(type).colorFormats;
						} catch (Throwable t) {
							RecLogger.getLogger().w(t);
						}
	      				if (capabilities != null && capabilities.length > 0) {
		      				for(int colorFormat : capabilities) {
		      					if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
		      						i420 = name;
		      						RecLogger.getLogger().d("found i420(19) encoder: " + name);
		      						foundi420 = true;
		      					} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
		      						nv12 = name;
		      						RecLogger.getLogger().d("found Nv12(21) encoder: " + name);
		      						foundnv12 = true;
		      					}
		      				}
	      				}
	      			}
	      		}
	        }

	        if(foundTopaz){
	       	    RecPrefs.GetInstance().SethwVideoEncoderName("OMX.IMG.TOPAZ.VIDEO.Encoder");
	       	    result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	        }
	        else if(foundnv12) {
	       	    RecPrefs.GetInstance().SethwVideoEncoderName(nv12);
	       	    result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	        }
	        else if(foundi420) {
	        	RecPrefs.GetInstance().SethwVideoEncoderName(i420);
	        	result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	        }

	        return result;
	    }
	 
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
		 iframeInterval = value;
	 }
	 
	 public void setFlipped() {
		 flipped = true;
	 }
	 
	 public void setRgbaInput() {
		 rgbaInput = true;
	 }
	 
	 /**
	  * KEY_I_FRAME_INTERVAL is in seconds, so the value 1 set by VideoEncode asks for a key frame
	  * every second. The color format comes from RecPrefs, so isHwEncodeSupported must have stored
	  * a real value before this.
	  */
	 public void StartEncode() throws Throwable {
		 int colorFormat = RecPrefs.GetInstance().GethwVideoEncoder();
		 MediaFormat mediaformat = MediaFormat.createVideoFormat("video/avc",width,height);
		 mediaformat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		 mediaformat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
		 mediaformat.setInteger(MediaFormat.KEY_COLOR_FORMAT,colorFormat);
		 mediaformat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
		 mediaformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 0);
		 // The encoder whose color format was probed, not the device's default one.
		 mediaCodec = MediaCodec.createByCodecName(RecPrefs.GetInstance().GethwVideoEncoderName());
		 mediaCodec.configure(mediaformat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		 mediaCodec.start();
		 bufferInfo = new MediaCodec.BufferInfo();
		 
	 }
	 
	 @SuppressLint("WrongConstant")
	 public void Encoding(ByteBuffer bytebuffer, int rotation, long paused, MediaOutput mediaOutput) throws Throwable {
		 
		 // 编码传入的Buffer
		 long curtime = System.nanoTime() / 1000L - paused;
		 ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers(); 
		 // A timeout of -1 waits until an input buffer is free, so the encoding thread can block
		 // here.
		 int inputIndex = mediaCodec.dequeueInputBuffer(-1);
		 if(inputIndex >= 0){
			 ByteBuffer bb = inputBuffers[inputIndex];
			 bb.position(0);
			 if (rgbaInput) {
				 if (hwColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					 // The flip is signalled only by passing the height negated, e.g. 1280 becomes
					 // -1280.
					 YUVConverter.RGBATOI420(bytebuffer, bb, width, flipped ? -height : height, rotation);
				 } else {
					 // Format 21 is NV12, as the RGB565 path below writes it.
					 YUVConverter.RGBATONV12(bytebuffer, bb, width, flipped ? -height : height, rotation);
				 }
			 } else {
				 if (hwColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					 YUVConverter.RGB565TOI420(bytebuffer, bb, width, flipped ? -height : height);
				 } else {
					 YUVConverter.RGB565TONV12(bytebuffer, bb, width, flipped ? -height : height);
				 }
			 }
			 mediaCodec.queueInputBuffer(inputIndex, 0, bb.limit(), curtime, 0);
		 }
		 // 向Output端写入之前编码的Buffer
		 ByteBuffer outbuffers[] = mediaCodec.getOutputBuffers();
		 // Timeout 0 polls without waiting. The loop drains every finished buffer and stops at the
		 // first negative result, which includes the try-later and the format or buffer change
		 // codes.
		 int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
		 int flag;
		 while (outputIndex >= 0) {
			 ByteBuffer obb = outbuffers[outputIndex];
			 if (obb != null) {
				 flag = MediaOutput.FLAG_P_FRAME;
				 // A buffer flagged as both key frame and config reports a key frame, because the
				 // key-frame test runs first.
				 if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
					 flag = MediaOutput.FLAG_KEY_FRAME;
				 } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
					 flag = MediaOutput.FLAG_CODEC_CONFIG;
				 }
				 // Fixed by the first output buffer, in milliseconds, so delivered times start
				 // near 0. A first buffer at 5,000,000 µs sets 5000, and a later one at 5,033,000
				 // µs is sent as 33.
				 if (startTime == 0) {
					 startTime = bufferInfo.presentationTimeUs / 1000;
				 }
				 // 将数据分发
				 mediaOutput.onVideo(obb, bufferInfo.size, bufferInfo.presentationTimeUs / 1000 - startTime, flag);
			 }
			 // Every dequeued index goes back to the codec, even when its buffer is null, so
			 // output slots are not used up.
			 mediaCodec.releaseOutputBuffer(outputIndex, false);
			 outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0); 
		 }
	 }
	 
	 public void StopEncode() {
		 mediaCodec.stop();
	 }
	 
	 public void Release() {
		 mediaCodec.release();
	 }
}
