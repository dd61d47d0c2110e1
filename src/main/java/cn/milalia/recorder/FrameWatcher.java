package cn.milalia.recorder;

/** 帧状态监视器，由 Recorder.addFrameWatcher 设置到每一帧上 */
public interface FrameWatcher {
}
