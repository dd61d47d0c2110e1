/*
 * Static entry point for the recording SDK: loading the class loads its native libraries, and init
 * sets up the logger and tries to create a MilaLiaCommunity instance by reflection. The public
 * static show and add methods forward to protected hooks on that one instance, and each does
 * nothing while it is null, so they only act after init has found the class. The hooks in this
 * base class are empty and exist to be overridden. clearCache and getLocalVideoPath work without
 * the community instance, reading the .vi records through VideoInfoBase.
 */
package cn.milalia;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.biz.RecConfig;
import cn.milalia.core.biz.RecLogger;
import cn.milalia.recorder.media.User;

import com.mob.tools.proguard.PublicMemberKeeper;
import com.mob.tools.utils.ReflectHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MilaLia {

    /**
     * Every callback has an empty body, so an instance used as is ignores every result; a subclass
     * can override them.
     */
    public static class ShareActionListenerWrapper implements PublicMemberKeeper {
        public void onComplete(String platformName, int requestCode, HashMap data) {
        }

        public void onError(String platformName, int requestCode, Throwable error) {
        }

        public void onCancel(String platformName, int requestCode) {
        }
    }

    private static ShareActionListenerWrapper defaultActionListener = new ShareActionListenerWrapper();

    /**
     * Set only by init when the reflective creation succeeds and null otherwise; every static
     * forwarding method checks it before calling.
     */
    protected static MilaLia communityInstance;
    //记录是否初始化
    private static boolean isInitialized = false;

    static {
        // Runs once, when the class is first loaded. If any library is missing, loadLibrary throws
        // and class initialization fails, leaving MilaLia unusable; recapturer16 is loaded only on
        // API levels below N.
        System.loadLibrary("recapturer");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            System.loadLibrary("recapturer16");
        }
        System.loadLibrary("recmedia");
        Log.e("unity", "-------------------》加载LibRTMP");
        System.loadLibrary("screenrecorderrtmp");
        Log.e("unity", "-------------------》加载LibRTMPOK");

    }

    public static void init(String appTag) {
        RecLogger.createLogger();
        // Any Throwable, such as the class being absent, is swallowed and leaves communityInstance
        // null.
        try {
            ReflectHelper.importClass("cn.milalia.MilaLiaCommunity");
            communityInstance =
                    (MilaLia) ReflectHelper.newInstance("MilaLiaCommunity");
        } catch (Throwable e) {
            // 未集成ShareRECCommunity时忽略
        }

        // Without a community instance config stays null, and that null is still passed to
        // RecConfig.setInstance before the app tag is set.
        RecConfig config = null;
        if (communityInstance != null) {
            config = communityInstance.getRecConfig();
        }
        RecConfig.setInstance(config);
        RecConfig.setAppTag(appTag);
    }


    /**
     * The base version supplies no config; init reads an override from the community subclass.
     */
    public RecConfig getRecConfig() {

        return null;
    }


    /**
     * This hook and the protected ones after it are empty here; the static show and add methods
     * reach them only through communityInstance.
     */
    protected void saveFrameAt(long timeMs, Bitmap frame, Runnable onComplete) {
    }


    protected void saveFrame(Bitmap frame, Runnable onComplete) {
    }


    protected void saveThumbnail(Bitmap thumbnail, Runnable onComplete) {
    }

    protected void share(String shareUrl, Bitmap thumbnail) {
    }

    protected void openVideoCenter(Bitmap thumbnail) {
    }

    protected void openProfile(Bitmap thumbnail) {
    }

    protected void openLocalVideos(Bitmap slotBitmap, Runnable onClose) {
    }

    protected void openOfflinePreview(long videoId, Bitmap slotBitmap, Runnable onClose) {
    }

    protected void addPlatform(String shortName, CustomPlatform platform) {
    }

    public static void showShare(String shareUrl, Bitmap thumbnail) {
        if (communityInstance != null) {
            communityInstance.share(shareUrl, thumbnail);
        }
    }

    public static void showVideoCenter(Bitmap thumbnail) {
        if (communityInstance != null) {
            communityInstance.openVideoCenter(thumbnail);
        }
    }

    public static void showProfile(Bitmap thumbnail) {
        if (communityInstance != null) {
            communityInstance.openProfile(thumbnail);
        }
    }

    public static void showLocalVideos(Bitmap slotBitmap, Runnable onClose) {
        if (communityInstance != null) {
            communityInstance.openLocalVideos(slotBitmap, onClose);
        }
    }

    /**
     * Same as the three-argument form with no close callback.
     */
    public static void showOfflinePreview(long videoId, Bitmap slotBitmap) {
        showOfflinePreview(videoId, slotBitmap, null);
    }

    public static void showOfflinePreview(long videoId, Bitmap slotBitmap, Runnable onClose) {
        if (communityInstance != null) {
            communityInstance.openOfflinePreview(videoId, slotBitmap, onClose);
        }
    }

    public static void addCustomPlatform(String shortName, CustomPlatform platform) {
        if (communityInstance != null) {
            communityInstance.addPlatform(shortName, platform);
        }
    }

    /** Deletes the local recordings and their .vi records. */
    public static void clearCache() {
        // loadAll keeps only records whose id is above zero, so .vi files that fail to parse stay
        // on disk; each kept record deletes its .mp4 and its .vi.
        for (VideoInfoBase video : VideoInfoBase.loadAll()) {
            video.delete();
        }
    }




    /**
     * Linear scan over all records that returns the first one with a matching id whose path is
     * non-empty and whose file still exists, or null when none qualifies.
     */
    public static String getLocalVideoPath(long vid) {
        ArrayList<VideoInfoBase> videoes = VideoInfoBase.loadAll();
        if (videoes == null || videoes.size() == 0) {
            return null;
        }
        for (VideoInfoBase video : videoes) {
            if (video.getId() == vid) {
                String path = video.getPath();
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Returns a fresh empty LinkedHashMap on each call, so attributes keep their insertion order.
     */
    protected LinkedHashMap createAttributes() {
        return new LinkedHashMap();
    }


    protected void setSharePlatforms(String[] platformNames) {
    }


    protected void setMicEnabled(boolean enable) {
    }


    protected void setUser(User user) {

    }

    public static ShareActionListenerWrapper getShareActionListenerWrapper() {
        return defaultActionListener;
    }


}
