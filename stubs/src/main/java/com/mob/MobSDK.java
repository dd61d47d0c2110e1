// Stand-in for the MobSDK entry point of Mob's tool library: only the context lookup the recorder uses.
package com.mob;

import android.content.Context;

public class MobSDK {

	/** The running Application, read from ActivityThread; null if there is none yet. */
	public static Context getContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Throwable t) {
			return null;
		}
	}
}
