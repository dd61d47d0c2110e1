/*
 * Captures 16-bit mono microphone PCM and feeds it either to the Recorder or to a registered
 * PCMReaderListener. run checks RECORD_AUDIO and starts recordAudio at once if it is granted.
 * Otherwise a FakeActivity asks for RECORD_AUDIO and WRITE_EXTERNAL_STORAGE, and when both are
 * granted it starts recordAudio on a new thread. recordAudio picks a sample rate with
 * GetSampleRate, then loops on the Recorder's state until it reaches stopping or stopped. The
 * sampleRate and pcmListener fields are shared between the calling thread and these recording
 * threads.
 */
package cn.milalia.recorder.impl;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GlErrorReporter;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.utils.DeviceHelper;

import java.util.ArrayList;

public class MicRecorderThread extends Thread {
    /**
     * Supplies the state that drives the read loop, and receives samples when no listener is set.
     */
    private Recorder recorder;
    /**
     * When non-null, receives the PCM instead of the recorder; cleared after a normal stop.
     */
    private PCMReaderListener pcmListener;
    /**
     * Chosen rate in Hz; 0 means not yet chosen, which makes GetSampleRate probe.
     */
    private int sampleRate;
    
    public MicRecorderThread(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        // Stays false if the permission check throws, which sends the code down the request path.
        boolean permissionGranted = false;
        try {
            DeviceHelper dh = DeviceHelper.getInstance(MobSDK.getContext());
            permissionGranted = dh.checkPermission(Manifest.permission.RECORD_AUDIO);
        } catch (Throwable t) {
            RecLogger.getLogger().w(t);
        }

        if (permissionGranted) {
            recordAudio();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 发起授权申请，授权成功后才启动录音流程
            requestAudioPermission();
        } else {
            // 插入一个错误
            requestAudioPermission();

            // Below Android 6.0 the request path runs as well, and the missing permission is also
            // reported at once.
            GlErrorReporter r = new GlErrorReporter();
            r.reportUnsupported("can not access RECORD_AUDIO permission!");

        }
    }

    private void recordAudio() {
        AudioRecord record = null;
        try {
            GetSampleRate();
            int bufferSizeInBytes;

            RecLogger.getLogger().d("============ found valid sample rate: " + sampleRate);
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // The read buffer is exactly the minimum size for this rate, so each read returns at
            // most that many bytes.
            bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);

            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig,
                    audioFormat, bufferSizeInBytes);

            record.startRecording();
            // The first read happens before any state check, so one buffer is captured even if
            // recording has not started. It is delivered only if the state is started on the first
            // pass.
            byte[] data = new byte[bufferSizeInBytes];
            // 循环读取PCM数据
            int length = record.read(data, 0, bufferSizeInBytes);
            int recordState = recorder.getState();// 获取当前音频录制状态
            // STATE_STARTED reads and delivers data; starting, pausing, paused and resuming sleep
            // 600 ms. Stopping or stopped ends the loop and stops the AudioRecord, which is then
            // released, as it is after an error.
            while (recordState != Recorder.STATE_STOPING && recordState != Recorder.STATE_STOPPED) {
                if (recordState == Recorder.STATE_STARTED) {
                    if (length > 0) {
                        if (pcmListener == null) {
                            // 音频直接用于编码
                            recorder.offerSample(data, 0, length);
                        } else {
                            // 公开PCM给外面处理
                            pcmListener.onPCMComes(data, 0, length);
                        }
                    }
                    // 获取PCM音频流
                    length = record.read(data, 0, bufferSizeInBytes);
                } else {
                    // 非录制状态时等待
                    Thread.sleep(600);
                }
                recordState = recorder.getState();
            }
            record.stop();
            // Clearing the listener sends a later recordAudio run to the recorder unless
            // setPcmListener is called again.
            pcmListener = null;
        } catch (Throwable t) {
            RecLogger.getLogger().w(t);
        } finally {
            if (record != null) {
                // Release runs after both a normal stop and an exception.
                record.release();
            }
        }
    }
    
    /**
     * 动态查找AudioRecord支持的采样率
     * */
    public int GetSampleRate() {
        // The first call probes, and later calls reuse the cached rate.
        if (sampleRate != 0) {
            return sampleRate;
        } else {
            int[] sampleRates = {8000, 11025, 16000, 22050, 32000, 37800, 44056, 44100, 47250, 48000,50000, 50400, 88200, 96000, 176400, 192000, 352800, 2822400, 5644800};
            ArrayList<Integer> validSampleRates = new ArrayList<>();
            int minBufferSize;
            for (int rate : sampleRates) {
            	//16Bit 单声道
                minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a non-positive error code for unsupported parameters,
                // so only usable rates are kept.
                if (minBufferSize > 0) {
                    validSampleRates.add(rate);
                }
            }
            // 44100 is preferred; otherwise the highest valid rate below it is used, e.g. valid
            // {8000, 16000, 48000} gives 16000. If no valid rate is below 44100, sampleRate stays
            // 0 and the next call probes again.
            if (validSampleRates.indexOf(44100) >= 0) {
                sampleRate = 44100;
            } else {
                for (int i = validSampleRates.size() - 1; i >= 0; i--) {
                    if (validSampleRates.get(i) < 44100) {
                        sampleRate = validSampleRates.get(i);
                        break;
                    }
                }
            }
            return sampleRate;
        }
    }

    /** 申请录音权限 */
    private void requestAudioPermission() {
        FakeActivity fakeActivity = new FakeActivity() {
            public void onCreate() {
                String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Request code 1 is never checked in the callback; only the grant array decides.
                requestPermissions(permissions, 1);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Both grants are required. A null or short result array, or either denial,
                // reports the failure and starts no recording.
                if (grantResults == null || grantResults.length < 2 || grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    GlErrorReporter r = new GlErrorReporter();
                    r.reportUnsupported("can not access RECORD_AUDIO or WRITE_EXTERNAL_STORAGE permission!");
                } else {
                    // 启动录音线程
                    new Thread() {
                        @Override
                        public void run() {
                            recordAudio();
                        }
                    }.start();
                }
                // The helper activity is closed whatever the outcome.
                finish();
            }
        };
        fakeActivity.show(MobSDK.getContext(), null);

    }

    /**
     * 设置PCM监听器，外界可以用来得到麦克风的音频源
     * @param listener PCM读取监听器
     */
    public void setPcmListener(PCMReaderListener listener) {
        // The loop reads this field on each started pass, so a change takes effect on the next
        // delivered buffer.
        this.pcmListener = listener;
    }

    /**
     * 读取PCM的监听器
     */
    public interface PCMReaderListener {

        /**
         * 当有PCM音频数据到来的时候会触发该方法
         * @param src PCM音频数据
         * @param pos 数据位置
         * @param length 数据长度
         */
        void onPCMComes(byte[] src, int pos, int length);

    }

}
