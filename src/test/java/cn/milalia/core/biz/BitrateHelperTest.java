/*
 * Checks that BitrateHelper.CalculationBitrate rises strictly with each quality level, in declared
 * order, at 1280x720, and never falls as the frame size grows at medium quality.
 */
package cn.milalia.core.biz;

import static org.junit.Assert.*;

import cn.milalia.recorder.Recorder.LevelMaxFrameSize;
import cn.milalia.recorder.Recorder.LevelVideoQuality;

import org.junit.Test;

import java.util.Arrays;
import java.util.Comparator;

public class BitrateHelperTest {

	@Test
	public void bitrateRisesWithQualityAndWithFrameSize() {
		int last = 0;
		for (LevelVideoQuality quality : LevelVideoQuality.values()) {
			int bitrate = BitrateHelper.CalculationBitrate(LevelMaxFrameSize.LEVEL_1280_720, quality);
			assertTrue(quality + ": " + bitrate, bitrate > last);
			last = bitrate;
		}

		LevelMaxFrameSize[] sizes = LevelMaxFrameSize.values();
		// Sizes are sorted by pixel count first, so the check follows size rather than declaration
		// order.
		Arrays.sort(sizes, new Comparator<LevelMaxFrameSize>() {
			public int compare(LevelMaxFrameSize a, LevelMaxFrameSize b) {
				return a.getPixels() - b.getPixels();
			}
		});
		last = 0;
		for (LevelMaxFrameSize size : sizes) {
			int bitrate = BitrateHelper.CalculationBitrate(size, LevelVideoQuality.LEVEL_MEDIUN);
			// Equal bitrates for neighbouring sizes pass; only the largest must beat the smallest,
			// as the final assertion checks.
			assertTrue(size + ": " + bitrate, bitrate >= last);
			last = bitrate;
		}
		assertTrue(last > BitrateHelper.CalculationBitrate(sizes[0], LevelVideoQuality.LEVEL_MEDIUN));
	}
}
