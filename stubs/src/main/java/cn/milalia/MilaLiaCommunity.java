// Stand-in for the optional MilaLia community module: each page it would open is only named in a Toast.
package cn.milalia;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.biz.CustomPlatform;

import com.mob.MobSDK;
import com.mob.tools.utils.UIHandler;

public class MilaLiaCommunity extends MilaLia {

	public MilaLiaCommunity() {
	}

	protected void share(String shareUrl, Bitmap thumbnail) {
		show("share " + shareUrl, null);
	}

	protected void openVideoCenter(Bitmap thumbnail) {
		show("video center", null);
	}

	protected void openProfile(Bitmap thumbnail) {
		show("profile", null);
	}

	protected void openLocalVideos(Bitmap slotBitmap, Runnable onClose) {
		show("local videos", onClose);
	}

	protected void openOfflinePreview(long videoId, Bitmap slotBitmap, Runnable onClose) {
		show("offline preview " + videoId, onClose);
	}

	protected void addPlatform(String shortName, CustomPlatform platform) {
		show("platform " + shortName, null);
	}

	/** Toasts text on the main thread; the stand-in page then closes at once, running onClose. */
	private static void show(final String text, final Runnable onClose) {
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Toast.makeText(MobSDK.getContext(), text, Toast.LENGTH_SHORT).show();
				if (onClose != null) {
					onClose.run();
				}
				return true;
			}
		});
	}
}
