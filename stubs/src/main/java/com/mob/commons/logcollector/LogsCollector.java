// Stand-in for Mob's log collector: names the SDK whose logs it would gather (see RecLogger).
package com.mob.commons.logcollector;

public abstract class LogsCollector {
	protected abstract int getSDKVersion();

	protected abstract String getSDKTag();
}
