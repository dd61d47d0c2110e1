/*
 * Checks that devices on the software-encoding list are refused hardware video and audio encoding,
 * whatever the case of their manufacturer and model names, even when RecPrefs reports that
 * hardware encoders were found.
 */
package cn.milalia.recorder.media;

import static org.junit.Assert.*;

import cn.milalia.core.biz.RecPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EncoderChoiceTest {

	@Test
	public void listedDevicesEncodeInSoftwareWhateverTheCaseOfTheirNames() {
		// RecPrefs is shared by all tests, so both values are put back in finally, even if an
		// assertion fails.
		RecPrefs prefs = RecPrefs.GetInstance();
		try {
			prefs.SethwVideoEncoder(21); // an NV12 hardware encoder was found
			prefs.SethwAudioEncoder(true);
			ShadowBuild.setManufacturer("samsung");
			ShadowBuild.setModel("SM-J3109"); // listed as samsung::sm-j3109
			assertFalse(MediaVideoEncoder.isHwEncodeSupported());
			ShadowBuild.setManufacturer("Xiaomi");
			ShadowBuild.setModel("Redmi Note 3"); // listed as xiaomi::redmi note 3
			assertFalse(MediaAudioEncoder.isHardwareEncodingAvailable());
			// Same manufacturer but a model that is not on the list, so hardware encoding is
			// allowed.
			ShadowBuild.setModel("Redmi 4");
			assertTrue(MediaVideoEncoder.isHwEncodeSupported());
		} finally {
			prefs.SethwVideoEncoder(-1); // as the probe finds it here, with no codecs
			prefs.SethwAudioEncoder(false);
		}
	}
}
