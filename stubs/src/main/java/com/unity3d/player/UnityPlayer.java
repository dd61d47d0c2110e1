// Stand-in for the Unity engine's UnityPlayer view: messages to game objects are only logged (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	public UnityPlayer(Context context) {
		super(context);
	}

	/** Logs "gameObject.method(message)" where the engine would call the script method. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logged here; Unity calls the named object's script method.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
