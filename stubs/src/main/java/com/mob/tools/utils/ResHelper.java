// Stand-in for Mob's ResHelper: cache folders, string resources by name and lenient number parsing.
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class ResHelper {

	/** The app's cache dir plus folder, created if missing. */
	public static String getCachePath(Context context, String folder) {
		File dir = new File(context.getCacheDir(), folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static String getImageCachePath(Context context) {
		return getCachePath(context, "images");
	}

	/** The id of the string resource named name in the app's package, 0 if there is none. */
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/** 0 for null, empty or non-numeric text. */
	public static long parseLong(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
