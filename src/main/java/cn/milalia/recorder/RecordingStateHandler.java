/*
 * Sits between Recorder and the user's OnRecorderStateListener, seeing every state change before
 * passing it on. It notes the time of the first STARTED, reports a STARTED that follows RESUMING
 * as RESUMED, and posts a toast to the UI thread on STOPING. On STOPPED it turns a non-empty temp
 * file into a saved video record and asks the media scanner to index it. The listener is called
 * last, with the possibly rewritten state.
 */
package cn.milalia.recorder;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.core.biz.RecLogger;
import cn.milalia.core.biz.VideoInfoBase;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class RecordingStateHandler implements OnRecorderStateListener {
    private long startTime;
    /**
     * Set on RESUMING and cleared on the next STARTED; this flag is what tells a resume from a
     * first start.
     */
    private boolean resuming;
    private OnRecorderStateListener listener;

    public RecordingStateHandler(OnRecorderStateListener l) {
        listener = l;
    }

    public void onStateChange(final Recorder recorder, int state) {
        if (state == Recorder.STATE_RESUMING) {
            resuming = true;
        } else if (state == Recorder.STATE_STARTED) {
            if (resuming) {
                state = Recorder.STATE_RESUMED;
            } else {
                // Set only on a first start, so pausing and resuming keep the original start time.
                startTime = System.currentTimeMillis();
            }
            resuming = false;
        } else if (state == Recorder.STATE_STOPING) {
            UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_muxing");
                    // A missing string resource gives 0, and then no toast is shown.
                    if (resId > 0) {
                        Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
        } else if (state == Recorder.STATE_STOPPED && recorder.getTmpPath() != null
                && new File(recorder.getTmpPath()).length() > 0) {
            // Only a recording that wrote a file becomes a numbered video with its record; a failed
            // start or a live session leaves none. Any failure here is logged, and the listener is
            // still told STOPPED.
            try {
                File source = new File(recorder.getTmpPath());
                File target = new File(createOutputInfo(recorder).getPath());
                // Renaming is tried first; when it fails, the bytes are copied 1 KB at a time and
                // the source is deleted afterwards.
                if (!source.renameTo(target)) {
                    // The source is opened first, so a missing one leaves no empty video behind.
                    // Both streams are closed even when the copy fails.
                    try (InputStream is = new FileInputStream(source);
                            OutputStream os = new FileOutputStream(target)) {
                        byte[] bs = new byte[1024];
                        int len = is.read(bs);
                        while (len != -1) {
                            os.write(bs, 0, len);
                            len = is.read(bs);
                        }
                        os.flush();
                    }
                    source.delete();
                }
                // Scanned as video/mp4 whichever way the file reached its target.
                scanMediaFile(target.getAbsolutePath());
            } catch(Throwable t) {
                RecLogger.getLogger().w(t);
            }
        }

        if (listener != null) {
            listener.onStateChange(recorder, state);
        }
    }

    private VideoInfoBase createOutputInfo(Recorder recorder) {
        VideoInfoBase vi = new VideoInfoBase();
        vi.create();
        // The generated file name is kept but placed under the cache folder, whose directory is
        // created if missing.
        if (!TextUtils.isEmpty(recorder.getCacheFolder())) {
            File tmp = new File(vi.getPath());
            File output = new File(recorder.getCacheFolder(), tmp.getName());
            if (!output.getParentFile().exists()) {
                output.getParentFile().mkdirs();
            }
            vi.setPath(output.getAbsolutePath());
        }
        // The record, with the recorder's text and custom attributes, is saved before the file is
        // moved to its path.
        recorder.fillAttrs(vi);
        vi.save();
        return vi;
    }

    private void scanMediaFile(String path){
        try{
            MediaScannerConnection.scanFile(MobSDK.getContext(), new String[]{path},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                          RecLogger.getLogger().d("MediaScannerConnection >>> path: " + path);
                          RecLogger.getLogger().d("MediaScannerConnection >>>  uri: " + uri);
                        }
                    });
        }catch(Throwable t){
            RecLogger.getLogger().w(t);
        }
    }

    /**
     * Zero until the first STARTED reaches this handler.
     */
    public long getStartTime() {
        return startTime;
    }

}
