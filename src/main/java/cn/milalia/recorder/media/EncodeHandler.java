/*
 * Holds the video and audio encoding settings for a recorder and runs the session's start, pause,
 * resume and stop, each on a new thread. StartMediaEncode builds a VideoEncode and an AudioEncode
 * from the settings. It picks an output, which is the set MediaOutput or else an RTMP connection
 * to the live URL, then configures and starts that output before starting both encoders. Pause,
 * resume and stop act on the encoders and output saved by the last successful start. Each reports
 * to its callback with msg.what 1 on success and 0 otherwise. Video frames and audio chunks go
 * straight to the running encoders.
 */
package cn.milalia.recorder.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.Recorder;

import java.io.File;
import java.nio.ByteBuffer;

import net.yrom.screenrecorder.rtmp.OnRTMPStateListener;

public class EncodeHandler {
    //视频的编码设定参数
    private int bitrate;
    private int framerate;
    /**
     * Width at index 0, height at index 1, as set by SetWH.
     */
    private int[] FrameWH;
    /**
     * Passed on to the VideoEncode built in StartMediaEncode.
     */
    private boolean flipped;
    private boolean skipBufferPool;
    private boolean rgba;
    //声音的编码设定参数
    private int channelCount;
    private int sampleRate;

    private VideoEncode videoEncode;
    private AudioEncode audioEncode;

    private File cacheFile;
    String liveUrl;
    private String className;

    private boolean softwareVideoEncoder;
    private boolean softwareAudioEncoder;
    private MediaOutput mediaOutput;
    private MP4Output fileOutput;
    /** The output of the running session: mediaOutput, or the RTMPServer made for that start. */
    private MediaOutput runningOutput;

    public EncodeHandler(Recorder recorder){
        this.className = recorder.getClass().getName();
        FrameWH = new int[2];
    }

    public void SetBitrate(int bitrate){
        this.bitrate = bitrate;
    }

    public void SetFramerate(int framerate){
        this.framerate = framerate;
    }

    public void SetWH(int width,int height){
        this.FrameWH[0] = width;
        this.FrameWH[1] = height;
    }

    public void setFlipped(){
        flipped = true;
    }

    public void setSkipBufferPool(){
        skipBufferPool = true;
    }

    public void setRgba(){
        rgba = true;
    }

    public void SetChannelCount(int count){
        channelCount = count;
    }

    public void SetSampleRate(int rate){
        sampleRate = rate;
    }

    /**
     * Deletes any file already at the path so the recording starts empty, and creates the missing
     * parent directories.
     */
    public void InitCacheFile(String path){
        cacheFile= new File(path);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        File dir = cacheFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Null until InitCacheFile has run.
     */
    public String GetCachePath(){
        String cacheFilePath = null;
        if(cacheFile!=null){
            cacheFilePath = cacheFile.getAbsolutePath();
        }
        return cacheFilePath;
    }

    public void SetSoftWareEncoder(boolean enableVideo, boolean enableAudio){
        softwareVideoEncoder = enableVideo;
        softwareAudioEncoder = enableAudio;
    }

    public void SetMediaOutput(MediaOutput o) {
        mediaOutput = o;
    }

    /** Makes the MP4 writer for the cache file. */
    public void prepare() {
        fileOutput = new MP4Output(this);
    }

    /** From here on the encoders write into the cache file, unless a MediaOutput is set. */
    public void startWriting() {
        // Replaces any MediaOutput that was set. If prepare has not run, fileOutput is null, so
        // the next start streams over RTMP.
        mediaOutput = fileOutput;
    }

    public void StartMediaEncode(final Handler.Callback callback){
        new Thread(){
            @Override
            public void run() {
                // what stays 0 unless every step below succeeds, so the callback sees 0 after any
                // failure.
                Message msg = new Message();
                try {
                    VideoEncode v = new VideoEncode();
                    v.SetBitrate(bitrate);
                    v.SetFramerate(framerate);
                    v.SetWH(FrameWH[0], FrameWH[1]);
                    if (flipped) {
                        v.setFlipped();
                    }
                    if (skipBufferPool) {
                        v.setSkipBufferPool();
                    }
                    if (rgba) {
                        v.setRgba();
                    }
                    if(softwareVideoEncoder){
                        v.SoftwareVideoEncoder();
                    }

                    AudioEncode a = new AudioEncode();
                    a.SetChannelCount(channelCount);
                    a.SetSampleRate(sampleRate);
                    if (softwareAudioEncoder) {
                        a.enableSoftwareEncoder();
                    }
                    MediaOutput mo = mediaOutput;
                    // without an output set, stream to the live URL over RTMP
                    if (mo == null) {
                        Log.i("unity", "初始化RTMP");
                        mo = new RTMPServer();
                        ((RTMPServer) mo).SetURL(GetLiveUrl());
                        ((RTMPServer) mo).SetListener(new OnRTMPStateListener() {
                            @Override
                            public void onStateChange(int newState) {
                                Message msg = new Message();
                                msg.what = newState;
                                liveCallback.handleMessage(msg);
                            }
                        });
                    }
                    Log.i("unity", "1111111111111111111111");
                    int[] wh = v.GetFrameWH();
                    Log.i("unity","22222222222222222222");
                    // The output takes the size reported by VideoEncode rather than FrameWH. It is
                    // configured and started before either encoder starts, so it is ready for
                    // their first data.
                    mo.setVideoConfig(wh[0], wh[1], v.GetFramerate());
                    Log.i("unity","3333333333333333333333");
                    mo.setAudioConfig(a.GetSampleRate(), a.GetChannelCount());
                    Log.i("unity","444444444444444444444");
                    mo.onStart();
                    Log.i("unity","配置RTMP成功");
                    v.StartEncode(mo);
                    a.StartEncode(mo);
                    // These fields are set only after both encoders have started, so a failed
                    // start leaves the previous session's objects in place.
                    videoEncode = v;
                    audioEncode = a;
                    runningOutput = mo;
                    msg.what = 1;
                } catch (Throwable t) {
                    t.printStackTrace();
                    RecLogger.getLogger().w(t);
                }
                // Runs on this worker thread, not on the thread that called StartMediaEncode.
                callback.handleMessage(msg);
            }
        }.start();
    }

    public void PauseMediaEncode(final Handler.Callback callback){
        new Thread(){
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // The encoders are paused before the output, and ResumeMediaEncode reverses
                    // this order, so the output is ready before data flows again.
                    videoEncode.pause();
                    audioEncode.pause();
                    runningOutput.onPause();
                    msg.what = 1;
                } catch (Throwable t) {
                    // Before any successful start these fields are null, and the exception that
                    // follows ends here with what 0.
                    RecLogger.getLogger().w(t);
                }
                callback.handleMessage(msg);
            }
        }.start();
    }

    public void ResumeMediaEncode(final Handler.Callback callback){
        new Thread(){
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    runningOutput.onResume();
                    videoEncode.resume();
                    audioEncode.resume();
                    msg.what = 1;
                } catch (Throwable t) {
                    RecLogger.getLogger().w(t);
                }
                callback.handleMessage(msg);
            }
        }.start();
    }

    public void StopMediaEncode(final Handler.Callback callback){
        new Thread(){
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // Both encoders stop before the output does, so the output is stopped last.
                    videoEncode.StopEncode();
                    audioEncode.EncodeStop();
                    runningOutput.onStop();
                    msg.what = 1;
                } catch (Throwable t) {
                    RecLogger.getLogger().w(t);
                }
                callback.handleMessage(msg);
            }
        }.start();
    }

    /**
     * Valid only after a successful start, because videoEncode is null before that.
     */
    public ByteBuffer GetFrameBuffer(){
        return videoEncode.GetFrameTopBuffer();
    }

    public void SendDataToEncode(ByteBuffer buffer,int position){
        videoEncode.SendMessage(buffer,position);
    }

    /**
     * Valid only after a successful start; the chunk is handed to AudioEncode as it is.
     */
    public void AudioEncoding(byte[] buffer, int start, int length){
        audioEncode.AudioEncoding(buffer, start, length);
    }

    Handler.Callback liveCallback;
    public void SetLiveStateListener(Handler.Callback callback){
        liveCallback = callback;
    }

    public void SetLiveUrl(String rtmpUrl){
        liveUrl = rtmpUrl;
    }

    public String GetLiveUrl() {
        return liveUrl;
    }
}
