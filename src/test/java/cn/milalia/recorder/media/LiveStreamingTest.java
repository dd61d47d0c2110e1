/*
 * Publishes recordings to a local nginx RTMP server and reads back the FLV files it records. It
 * also checks that an unreachable URL never reports 101, and how an H.264 slice is packed for
 * RTMP. LiveRecorder notes each live state, so record can wait for one session's states and return
 * only those.
 */
package cn.milalia.recorder.media;

import static cn.milalia.recorder.RecorderTest.*;
import static org.junit.Assert.*;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.RecorderTest;

import net.yrom.screenrecorder.rtmp.OnRTMPStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest {

	/** A recorder whose live state listener, as UnityRecorder sets it, notes each state. */
	static class LiveRecorder extends Recorder {
		final List<Integer> live = Collections.synchronizedList(new ArrayList<Integer>());

		LiveRecorder() {
			super("test");
			SetLiveStateListener(new OnRTMPStateListener() {
				public void onStateChange(int state) {
					live.add(state);
				}
			});
		}
	}

	/** Records one session to url and waits, bounded, until the recorder's and the live listener have heard its end. */
	static List<Integer> record(LiveRecorder recorder, String url) throws Exception {
		// Remembers how many states earlier sessions left, so that only this session's states are
		// returned.
		int before = recorder.live.size();
		recorder.setCacheFolder(url);
		RecorderTest.record(recorder, 15);
		// Waits up to 10 seconds for at least one new live state. The returned subList is a view
		// of the shared list, not a copy.
		for (int i = 0; i < 500 && recorder.live.size() == before; i++) {
			Thread.sleep(20);
		}
		return recorder.live.subList(before, recorder.live.size());
	}

	@Test
	public void publishesEachSessionToItsOwnStream() throws Exception {
		LocalRtmpServer server = LocalRtmpServer.start();
		try {
			LiveRecorder recorder = new LiveRecorder();
			for (String name : new String[] {"game1", "game2"}) {
				List<Integer> live = record(recorder, server.url(name));
				// A working publish reports 101 first; the unreachable-URL test shows that 101
				// never appears when nobody answers.
				assertEquals(Integer.valueOf(101), live.get(0));
				List<String> tags = new ArrayList<String>();
				// Polls for up to 5 seconds until an AAC data tag shows up, rereading the file
				// each time because nginx may still be writing it.
				for (int i = 0; i < 100 && !tags.contains("8:AF01"); i++) {
					Thread.sleep(50);
					File flv = server.recording(name);
					if (flv.exists()) {
						tags.clear();
						for (LocalRtmpServer.Tag tag : LocalRtmpServer.readFlvTags(flv)) {
							// Each tag becomes its type, then its first two body bytes in hex. In
							// FLV, 0x17 marks an AVC key frame and 0xAF AAC audio, and a second
							// byte of 0 is the sequence header while 1 is coded data.
							tags.add(String.format("%d:%02X%02X", tag.type, tag.b0, tag.b1));
							if (tag.type == 8 && tag.b1 == 0) {
								// the AAC sequence header holds the 2-byte AudioSpecificConfig alone
								assertEquals(4, tag.size);
							}
						}
					}
				}
				assertTrue(name + tags, tags.contains("9:1700"));
				assertTrue(name + tags, tags.contains("9:1701"));
				assertTrue(name + tags, tags.contains("8:AF00"));
				assertTrue(name + tags, tags.contains("8:AF01"));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void aUrlNobodyAnswersReportsAFailure() throws Exception {
		// Binds any free port and closes it again, so the URL points at a port nothing listens on.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		List<Integer> live = record(new LiveRecorder(), "rtmp://127.0.0.1:" + port + "/live/none");
		assertFalse(live.isEmpty());
		assertFalse(live.contains(101));
	}

	@Test
	public void onlyAnIdrSliceIsSentAsAKeyFrame() {
		// 0x65 and 0x41 are the H.264 NAL headers of an IDR slice and a non-IDR slice. The IDR
		// packet is 0x17, packet type 1, a 3-byte zero composition time, the 4-byte NAL length 3
		// and then the NAL; the other slice starts with 0x27, an inter frame.
		byte[] idr = RTMPServer.sendRealData(ByteBuffer.wrap(new byte[] {0x65, 1, 2}));
		byte[] p = RTMPServer.sendRealData(ByteBuffer.wrap(new byte[] {0x41, 1, 2}));
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 1, 2}, idr);
		assertEquals(0x27, p[0]);
	}
}
