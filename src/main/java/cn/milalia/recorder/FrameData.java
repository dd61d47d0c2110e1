/*
 * One video frame's buffer, timestamp (-1 when unset), flags and watcher.
 */
package cn.milalia.recorder;

import java.nio.ByteBuffer;

public class FrameData {
    public ByteBuffer buffer;
    public int timestamp = -1;
    public boolean keyFrame;
    public boolean endOfStream;
    public FrameWatcher watcher;		// 帧状态监视器
}
