package cn.milalia.recorder;

import java.nio.Buffer;

public abstract class MediaOutput
{

    /**
     * Values passed as the flags argument of onAudio and onVideo.
     */
    public static final int FLAG_P_FRAME = 0;
    public static final int FLAG_KEY_FRAME = 1;
    public static final int FLAG_CODEC_CONFIG = 2;

    protected int width;
    protected int height;
    protected int fps;

    protected int sampleRate;
    protected int channels;

    /**
     * Stores the values as given, with no checks. Being final, subclasses cannot override it and
     * read the values through the protected fields.
     */
    public final void setVideoConfig(int width, int height, int fps)
    {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public final void setAudioConfig(int sampleRate, int channels)
    {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * 在录制开始
     */
    public abstract void onStart();

    /**
     * 在录制暂停
     */
    public abstract void onPause();

    /**
     * 在录制继续
     */
    public abstract void onResume();

    /**
     * 在录制停止
     */
    public abstract void onStop();

    /**
     * 写音频数据
     *
     * @param data      音频数据
     * @param size      音频数据大小
     * @param timestamp 时间戳
     * @param flags     FLAG_*
     */
    public abstract void onAudio(Buffer data, int size, long timestamp, int flags);

    /**
     * 写画面数据
     *
     * @param data      画面数据
     * @param size      画面数据大小
     * @param timestamp 时间戳
     * @param flags     FLAG_*
     */
    public abstract void onVideo(Buffer data, int size, long timestamp, int flags);

}
