/*
 * Encoded chunks arrive through the MediaOutput callbacks. They are all synchronized on this
 * object, so the audio and video paths never touch the muxer at once. onStart only resets the
 * track state, muxer() creates the MediaMuxer lazily, and onStop stops and releases it.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import cn.milalia.recorder.MediaOutput;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Writes the encoded video and audio into the EncodeHandler's cache file as an MP4. The file and its
 * muxer are made with the first FLAG_CODEC_CONFIG chunk, so a start that fails before any leaves
 * none. Each track is added from its config chunk; the muxer starts with the first sample once the
 * video track is known, so an audio track whose config comes later is left out.
 */
public class MP4Output extends MediaOutput {

	private final EncodeHandler handler;
	private MediaMuxer muxer;
	private int videoTrack;
	private int audioTrack;
	private boolean started;

	MP4Output(EncodeHandler handler) {
		this.handler = handler;
	}

	@Override
	public synchronized void onStart() {
		// -1 means no track yet. write drops samples for a -1 track, and drops every sample until
		// the video track exists.
		videoTrack = -1;
		audioTrack = -1;
		started = false;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public synchronized void onStop() {
		// stop() is called only after start(). Release runs whenever a muxer was created, and
		// nulling it makes the next recording create a new file.
		if (started) {
			muxer.stop();
		}
		if (muxer != null) {
			muxer.release();
			muxer = null;
		}
	}

	@Override
	public synchronized void onAudio(Buffer data, int size, long timestamp, int flags) {
		if (flags == FLAG_CODEC_CONFIG) {
			// Once the muxer has started no track can be added, so a later config chunk is
			// ignored.
			if (!started) {
				MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
				format.setByteBuffer("csd-0", copy(data, 0, size));
				audioTrack = muxer().addTrack(format);
			}
		} else {
			write(audioTrack, data, size, timestamp, flags);
		}
	}

	@Override
	public synchronized void onVideo(Buffer data, int size, long timestamp, int flags) {
		if (flags == FLAG_CODEC_CONFIG) {
			if (!started) {
				// The chunk is the SPS then the PPS, each behind an Annex-B start code.
				ByteBuffer bb = (ByteBuffer) data;
				// The search starts past the first 4-byte start code and stops at the next 00 00
				// 01 or 00 00 00 01. A 10-byte SPS at bytes 4..13 gives pps = 14: csd-0 is bytes
				// 0..13 and csd-1 is the rest, each keeping its start code. With no second start
				// code, the loop ends at size - 3.
				int pps = 4;
				while (pps + 3 < size && !(bb.get(pps) == 0 && bb.get(pps + 1) == 0
						&& (bb.get(pps + 2) == 1 || bb.get(pps + 2) == 0 && bb.get(pps + 3) == 1))) {
					pps++;
				}
				MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
				format.setByteBuffer("csd-0", copy(data, 0, pps));
				format.setByteBuffer("csd-1", copy(data, pps, size));
				videoTrack = muxer().addTrack(format);
			}
		} else {
			write(videoTrack, data, size, timestamp, flags);
		}
	}

	private MediaMuxer muxer() {
		if (muxer == null) {
			try {
				muxer = new MediaMuxer(handler.GetCachePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return muxer;
	}

	/** Timestamps come in milliseconds; flags FLAG_KEY_FRAME and MediaCodec's key frame flag agree. */
	private void write(int track, Buffer data, int size, long timestamp, int flags) {
		// The muxer starts only once the video track exists, so earlier samples, audio included,
		// are dropped.
		if (muxer == null || videoTrack == -1) {
			return;
		}
		if (!started) {
			muxer.start();
			started = true;
		}
		if (track != -1) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Milliseconds times 1000 gives MediaMuxer's microseconds, so 33 ms becomes 33000.
			info.set(0, size, timestamp * 1000, flags);
			muxer.writeSampleData(track, (ByteBuffer) data, info);
		}
	}

	private static ByteBuffer copy(Buffer data, int from, int to) {
		// Works on a duplicate so the caller's position and limit stay. It copies bytes from up
		// to, but not including, to into a new heap buffer, flipped ready to read.
		ByteBuffer bb = ((ByteBuffer) data).duplicate();
		bb.limit(to);
		bb.position(from);
		ByteBuffer out = ByteBuffer.allocate(to - from);
		out.put(bb);
		out.flip();
		return out;
	}
}
