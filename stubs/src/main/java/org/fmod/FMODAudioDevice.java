// Stand-in for FMOD's audio device: a Runnable holding the AudioTrack it would play through (HookedAudioTrack swaps it).
package org.fmod;

import android.media.AudioTrack;

public class FMODAudioDevice implements Runnable {

	/**
	 * Never assigned in this stub, unlike FMOD's device, which creates its own AudioTrack when
	 * started.
	 */
	private AudioTrack mTrack;

	/** There is no FMOD mixer here, so nothing is written to the track. */
	public void run() {
	}
}
