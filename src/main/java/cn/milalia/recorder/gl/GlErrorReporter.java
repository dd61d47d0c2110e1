/*
 * Logs why screen recording is unsupported, through MobLog's error channel.
 */
package cn.milalia.recorder.gl;

import com.mob.tools.MobLog;

public class GlErrorReporter {

	/** 报告不支持OpenGL的原因 */
	public void reportUnsupported(String reason) {
		MobLog.getInstance().e("not supported reason:", reason);
	}
	
}
