/*
 * Static holder for the process-wide config instance and app tag, plus a helper that renders a
 * seconds count as zero-padded minutes and seconds.
 */
package cn.milalia.core.biz;

public class RecConfig {

    /** 使用单例，用于对接ShareRECCommunity接口 */
    protected static RecConfig instance;

    /** 标识应用的Tag */
    protected static String appTag;

    public static void setInstance(RecConfig instance) {
        RecConfig.instance = instance;
    }

    public static void setAppTag(String appTag) {
        RecConfig.appTag = appTag;
    }

    /**
     * Minutes do not wrap into hours: 3725 gives "62:05".
     */
    public static String formatTime(int seconds) {
        int second = seconds % 60;

        // Single digits get a leading zero, so 5 seconds becomes "05".
        String secondText = second >= 10 ? String.valueOf(second) : "0" + second;
        int minute = seconds / 60;

        String minuteText = minute >= 10 ? String.valueOf(minute) : "0" + minute;

        return minuteText + ":" + secondText;
    }
}
