/*
 * Logger for the SDK built on NLog, registered and looked up under one tag.
 */
package cn.milalia.core.biz;

import com.mob.commons.logcollector.LogsCollector;
import com.mob.tools.log.NLog;

public class RecLogger extends NLog {

    private RecLogger() {
        // getLogger finds this logger by the tag "MILALIA", so both tags must stay equal.
        setCollector("MILALIA", new LogsCollector() {
            @Override
            protected int getSDKVersion() {
                return 20002;
            }

            @Override
            protected String getSDKTag() {
                return "MILALIA";
            }
        });
    }

    @Override
    protected String getSDKTag() {
        return "MILALIA";
    }

    /**
     * Constructing it registers the collector; MilaLia.init calls this before other classes use
     * getLogger.
     */
    public static NLog createLogger() {
        return new RecLogger();
    }

    /**
     * Finds the logger under the same tag that the constructor registered.
     */
    public static NLog getLogger() {
        return NLog.getInstanceForSDK("MILALIA", true);
    }
}
