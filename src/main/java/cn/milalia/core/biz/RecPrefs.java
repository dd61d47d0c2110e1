/*
 * Keeps SDK settings and sign-in data in one preferences store named "MILALIA", created lazily as
 * a singleton. Each getter and setter maps to one fixed key. GetNewVideoID also serves as the
 * persistent counter that VideoInfoBase.create draws record ids from. MobSDK must already hold a
 * context when GetInstance is first called.
 */
package cn.milalia.core.biz;

import android.os.SystemClock;

import com.mob.MobSDK;
import com.mob.tools.utils.SharePrefrenceHelper;

import java.util.HashMap;

public class RecPrefs {

    private static RecPrefs instance;

    public static RecPrefs GetInstance() {
        if (instance == null) {
            instance = new RecPrefs("MILALIA");
        }
        return instance;
    }

    private SharePrefrenceHelper prefs;

    /**
     * The constructor is private, so GetInstance is the only way in, and it always opens the
     * "MILALIA" store.
     */
    private RecPrefs(String tag) {
        prefs = new SharePrefrenceHelper(MobSDK.getContext());
        prefs.open(tag, 1);
    }

    public String GetPlatformNamesNoShow() {
        return prefs.getString("sns_platformnamesnoshow");
    }

    public String getShowBindPhone() {
        return prefs.getString("show_bind_phone");
    }

    public void setAppUid(String appUid) {
        prefs.putString("app_uid", appUid);
    }

    public void setPlatformNamesNoShow(String str) {
        prefs.putString("sns_platformnamesnoshow", str);
    }

    public void setShowBindPhone(String show) {
        prefs.putString("show_bind_phone", show);
    }

    public String getToken() {
        return prefs.getString("token");
    }

    public void setToken(String token) {
        prefs.putString("token", token);
    }

    public String getUserId() {
        return prefs.getString("userid");
    }

    public void setUserId(String id) {
        prefs.putString("userid", id);
    }

    public String getNickname() {
        return prefs.getString("nickname");
    }

    public void setNickname(String nickname) {
        prefs.putString("nickname", nickname);
    }

    public String getPassword() {
        return prefs.getString("password");
    }

    public void setPassword(String password) {
        prefs.putString("password", password);
    }

    /**
     * Stored as an object under signInUser; getSignInUser casts it back to HashMap and returns
     * null when it is absent.
     */
    public void setSignInUser(HashMap user) {
        prefs.put("signInUser", user);
    }

    // 登录返回的用户信息
    public HashMap getSignInUser() {
        Object user = prefs.get("signInUser");
        if (user != null) {
            return (HashMap) user;
        }
        return null;
    }

    /**
     * Removes authToken, userid, signInUser, nickname and password; token, app_uid, the platform
     * and bind-phone values and the encoder settings remain.
     */
    public void clearSignIn() {
        prefs.remove("authToken");
        prefs.remove("userid");
        prefs.remove("signInUser");
        prefs.remove("nickname");
        prefs.remove("password");
    }

    /**鉴权token*/
    public void setAuthToken(String authToken){
        prefs.putString("authToken", authToken);
    }

    /**获取token*/
    public String getAuthToken(){
        return prefs.getString("authToken");
    }


    // 视频ID
    public long GetNewVideoID() {
        // Takes the stored value, or a seed from wall-clock time minus uptime when it reads 0,
        // then adds one and stores the result. With currentTimeMillis 1,000,000 and uptimeMillis
        // 400,000, the first call returns 600,001 and the next returns 600,002.
        long videoId = prefs.getLong("videoId");
        if (videoId == 0) {
            videoId = Math.abs(System.currentTimeMillis() - SystemClock.uptimeMillis());
        }

        videoId++;
        prefs.putLong("videoId", videoId);
        return videoId;
    }

    // 硬件编码
    public int GethwVideoEncoder() {
        return prefs.getInt("hwVideoEncoder");
    }

    /**
     * Stores the raw int, unlike the audio setter.
     */
    public void SethwVideoEncoder(int hw) {
        prefs.putInt("hwVideoEncoder", hw);
    }

    public int GethwAudioEncoder() {
        return prefs.getInt("hwAudioEncoder");
    }

    public void SethwAudioEncoder(boolean hw) {
        // true is stored as 1 and false as -1, so GethwAudioEncoder returns one of these after
        // this setter has run.
        prefs.putInt("hwAudioEncoder", hw ? 1 : -1);
    }

    public String GethwAudioEncoderName() {
        return prefs.getString("hwAudioEncoderName");
    }

    public void SethwAudioEncoderName(String name) {
        prefs.putString("hwAudioEncoderName", name);
    }

    public String GethwVideoEncoderName() {
        return prefs.getString("hwVideoEncoderName");
    }

    public void SethwVideoEncoderName(String name) {
        prefs.putString("hwVideoEncoderName", name);
    }

    // 最小时长
    public void SetMinDuration(long duration) {
        prefs.putLong("minDuration", duration);
    }

    public long GetMinDuration() {
        return prefs.getLong("minDuration");
    }
}
