// Stand-in for Mob's per-SDK logger: writes to android.util.Log under the SDK tag; nothing is collected or uploaded.
package com.mob.tools.log;

import android.util.Log;

import com.mob.commons.logcollector.LogsCollector;

import java.util.HashMap;
import java.util.IllegalFormatException;

public abstract class NLog {

	private static final HashMap<String, NLog> LOGGERS = new HashMap<String, NLog>();

	protected abstract String getSDKTag();

	/** Registers this logger under sdkTag, so getInstanceForSDK(sdkTag, ...) returns it. */
	protected void setCollector(String sdkTag, LogsCollector collector) {
		synchronized (LOGGERS) {
			LOGGERS.put(sdkTag, this);
		}
	}

	/** The logger registered under tag; if none, a plain one for that tag when createIfMissing, else null. */
	public static NLog getInstanceForSDK(final String tag, boolean createIfMissing) {
		synchronized (LOGGERS) {
			NLog log = LOGGERS.get(tag);
			if (log == null && createIfMissing) {
				log = new NLog() {
					protected String getSDKTag() {
						return tag;
					}
				};
				LOGGERS.put(tag, log);
			}
			return log;
		}
	}

	// msg is a Throwable (its stack trace is logged), or a text formatted with args when it has
	// format specifiers; args it does not consume are appended.
	public void d(Object msg, Object... args) {
		Log.println(Log.DEBUG, getSDKTag(), text(msg, args));
	}

	public void i(Object msg, Object... args) {
		Log.println(Log.INFO, getSDKTag(), text(msg, args));
	}

	public void w(Object msg, Object... args) {
		Log.println(Log.WARN, getSDKTag(), text(msg, args));
	}

	public void e(Object msg, Object... args) {
		Log.println(Log.ERROR, getSDKTag(), text(msg, args));
	}

	private static String text(Object msg, Object... args) {
		if (msg instanceof Throwable) {
			return Log.getStackTraceString((Throwable) msg);
		}
		String s = String.valueOf(msg);
		if (args == null || args.length == 0) {
			return s;
		}
		if (s.indexOf('%') >= 0) {
			try {
				return String.format(s, args);
			} catch (IllegalFormatException e) {
				// fall through: log the text and the arguments as they are
			}
		}
		StringBuilder sb = new StringBuilder(s);
		for (Object a : args) {
			sb.append(' ').append(a);
		}
		return sb.toString();
	}
}
