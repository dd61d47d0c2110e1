/*
 * An AudioTrack that is put into the AudioTrack field of a running FMODAudioDevice, so audio FMOD
 * writes still plays through the track it replaced while a copy goes to a Recorder. hook finds the
 * device object as the target of the thread named "FMODAudioDevice" in the caller's thread group.
 * It then swaps the first AudioTrack-typed field of that device for this instance and keeps the
 * replaced track in originalTrack. write forwards to that track and passes the same bytes to the
 * recorder.
 */
package cn.milalia.recorder.impl;

import android.media.AudioTrack;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.ReflectHelper;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import org.fmod.FMODAudioDevice;

public class HookedAudioTrack extends AudioTrack {

	/**
	 * The track FMOD used before hooking; playback goes here once set, and through this instance's
	 * own track only while it is null.
	 */
	private AudioTrack originalTrack;
	private Recorder recorder;

	public HookedAudioTrack(int streamType, int sampleRateInHz,
                           int channelConfig, int audioFormat,
                           int bufferSizeInBytes, int mode)
			throws IllegalArgumentException {
		super(streamType, sampleRateInHz, channelConfig, 
			audioFormat, bufferSizeInBytes, mode);
	}

	// replaces the AudioTrack of the running FMOD device with this one, so written samples also reach the recorder
	final void hook(Recorder r, UnityPlayer unityCurrent) {
		try {
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			// Reads the thread group's private list of weak thread references by reflection;
			// entries whose thread was collected are skipped.
			List threadRefs = (List) ReflectHelper.getInstanceField(group, "threadRefs");
			Object fmodDevice = null;
			Iterator itr = threadRefs.iterator();
			while (itr.hasNext()) {
				WeakReference ref = (WeakReference) itr.next();
				Thread t = (Thread) ref.get();
				// If no thread has this name, fmodDevice stays null, reading the field then
				// throws, and the failure is only logged, so the device keeps its track.
				if (t != null && "FMODAudioDevice".equals(t.getName())) {
					fmodDevice = ReflectHelper.getInstanceField(t, "target");
					break;
				}
			}
			Field[] fields = FMODAudioDevice.class.getDeclaredFields();
			// Only the first declared field whose type is exactly AudioTrack is replaced.
			for (Field f : fields) {
				Class fc = f.getType();
				if (fc.equals(AudioTrack.class)) {
					recorder = r;
					f.setAccessible(true);
					AudioTrack orig = (AudioTrack) f.get(fmodDevice);
					// Unwraps an earlier hook, so hooking again never chains wrappers and
					// originalTrack always holds the plain track.
					if (orig instanceof HookedAudioTrack) {
						orig = ((HookedAudioTrack) orig).originalTrack;
					}
					originalTrack = orig;
					f.set(fmodDevice, this);
					break;
				}
			}
		} catch(Throwable t) {
			RecLogger.getLogger().w(t);
		}
	}

	/**
	 * The return value comes from playback. The recorder gets the same bytes only once started.
	 */
	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		int re;
		if (originalTrack != null) {
			re = originalTrack.write(audioData, offsetInBytes, sizeInBytes);
		}else {
			re = super.write(audioData, offsetInBytes, sizeInBytes);
		}
		if (recorder != null && recorder.getState() == Recorder.STATE_STARTED) {
			recorder.offerSample(audioData, offsetInBytes, sizeInBytes);
		}
		return re;
	}
}
