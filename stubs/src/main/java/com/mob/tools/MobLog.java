// Stand-in for Mob's shared tool-library logger: an NLog writing to android.util.Log under the tag "MobLog".
package com.mob.tools;

import com.mob.tools.log.NLog;

public class MobLog extends NLog {

	private static final MobLog INSTANCE = new MobLog();

	public static MobLog getInstance() {
		return INSTANCE;
	}

	protected String getSDKTag() {
		return "MobLog";
	}
}
