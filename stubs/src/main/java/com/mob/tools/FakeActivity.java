// Stand-in for Mob's FakeActivity: a page object shown inside the shell Activity com.mob.tools.MobUIShell.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.util.HashMap;

public class FakeActivity {

	static final String EXTRA_PAGE = "com.mob.tools.FakeActivity.page";
	private static final HashMap<String, FakeActivity> PENDING = new HashMap<String, FakeActivity>();
	private static int counter;

	/** The shell showing this page; set by MobUIShell before onCreate. */
	protected Activity activity;

	/** Starts a MobUIShell that shows this page; intent may be null. */
	public void show(Context context, Intent intent) {
		Intent i = intent == null ? new Intent() : new Intent(intent);
		i.setClass(context, MobUIShell.class);
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		String key;
		synchronized (PENDING) {
			key = getClass().getName() + "#" + (++counter);
			PENDING.put(key, this);
		}
		i.putExtra(EXTRA_PAGE, key);
		context.startActivity(i);
	}

	/** Hands the page waiting under key to the shell, once. */
	static FakeActivity take(String key) {
		synchronized (PENDING) {
			return key == null ? null : PENDING.remove(key);
		}
	}

	public void onCreate() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onDestroy() {
	}

	/** Below API 23 permissions are fixed at install, so the current grants are reported at once. */
	public void requestPermissions(String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		int[] results = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
		}
		onRequestPermissionsResult(requestCode, permissions, results);
	}

	/** Closes the shell showing this page. */
	public void finish() {
		if (activity != null) {
			activity.finish();
		}
	}
}
