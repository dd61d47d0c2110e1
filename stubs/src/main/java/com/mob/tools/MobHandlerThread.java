// Stand-in for Mob's worker thread: a plain HandlerThread.
package com.mob.tools;

import android.os.HandlerThread;

public class MobHandlerThread extends HandlerThread {
	public MobHandlerThread() {
		super("MobHandlerThread");
	}
}
