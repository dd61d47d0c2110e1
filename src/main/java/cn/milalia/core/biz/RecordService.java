/*
 * A foreground service that posts a low-importance notification and then tells a static callback,
 * set beforehand through setCallback, that capture can begin; the callback gets an empty Message.
 */
package cn.milalia.core.biz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

/**
 * The foreground service (type mediaProjection) that screen capture runs under, as Android 10 and
 * later require. Once it is in the foreground it tells the callback set with setCallback.
 */
public class RecordService extends Service {

	/**
	 * Static and shared by every start. If it is not set before the service starts, onStartCommand
	 * only goes into the foreground.
	 */
	private static Handler.Callback callback;

	public static void setCallback(Handler.Callback callback) {
		RecordService.callback = callback;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		// From Android 8 a notification needs a channel; creating the same channel again does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("MILALIA", "MILALIA",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "MILALIA");
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder.setSmallIcon(android.R.drawable.presence_video_online).build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		} else {
			startForeground(1, notification);
		}
		// The field is read once into a local, so a setCallback from another thread between the
		// check and the call cannot swap in null.
		Handler.Callback cb = callback;
		if (cb != null) {
			cb.handleMessage(new Message());
		}
		// The system does not recreate the service if it kills it.
		return START_NOT_STICKY;
	}
}
