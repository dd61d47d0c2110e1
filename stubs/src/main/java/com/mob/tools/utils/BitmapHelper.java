// Stand-in for Mob's BitmapHelper: aspect-ratio fitting of sizes and rounded, scaled bitmap copies.
package com.mob.tools.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapHelper {

	/**
	 * src {w, h} scaled to fit inside target {w, h} keeping its aspect ratio (integer division):
	 * the full target width if the scaled height fits, else the full target height.
	 */
	public static int[] fixRect(int[] src, int[] target) {
		long h = (long) src[1] * target[0] / src[0];
		if (h <= target[1]) {
			return new int[] {target[0], (int) h};
		}
		return new int[] {(int) ((long) src[0] * target[1] / src[1]), target[1]};
	}

	/** A w x h copy of src whose corners are rounded with these radii, clockwise from top left. */
	public static Bitmap roundBitmap(Bitmap src, int w, int h, float topLeft, float topRight,
			float bottomRight, float bottomLeft) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		RectF dst = new RectF(0, 0, w, h);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Path path = new Path();
		path.addRoundRect(dst, new float[] {topLeft, topLeft, topRight, topRight,
				bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
		canvas.drawPath(path, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), dst, paint);
		return out;
	}
}
