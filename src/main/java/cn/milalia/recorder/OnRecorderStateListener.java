package cn.milalia.recorder;

/** 录制状态监听器 */
public interface OnRecorderStateListener {

	/**
	 * @param recorder 状态发生改变的录制器
	 * @param state    Recorder.STATE_*
	 */
	void onStateChange(Recorder recorder, int state);
}
