/*
 * Reports this SDK's tag and a numeric version code to the MobProduct interface, computing the
 * code once at class load from the dotted version name.
 */
package com.mob.commons;

public class MILALIA implements MobProduct {

	public static final String SDK_TAG = "MILALIA";
	public static final String SDK_VERSION_NAME = "2.0.11";
	public static final int SDK_VERSION_CODE;

	static {
		// "a.b.c" becomes a * 10000 + b * 100 + c
		String[] versionParts = SDK_VERSION_NAME.split("\\.");
		int versionCode = 0;
		// For "2.0.11" the loop yields 2, then 200, then 20011; a name with fewer than three parts
		// fails class initialization.
		for (int i = 0; i < 3; i++) {
			versionCode = versionCode * 100 + Integer.parseInt(versionParts[i]);
		}
		SDK_VERSION_CODE = versionCode;
	}

	@Override
	public String getProductTag() {
		return "MILALIA";
	}

	@Override
	public int getSdkver() {
		return SDK_VERSION_CODE;
	}
}
