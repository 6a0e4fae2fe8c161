package com.evrofen.lib.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Media helpers: .nomedia marker, dp to px, and bitmaps fitted to a size.
 *
 * The kind follows MediaStore.Images.Thumbnails: MICRO_KIND gives a bitmap cropped to exactly
 * w×h around its centre; any other kind (MINI_KIND) keeps the whole picture and its aspect
 * ratio, scaled so that it just covers w×h (its shorter side meets the box). A w or h of 0 leaves
 * that side free; both 0 keep the picture's own size.
 */
public final class MediaUtils326 {

	private static final String NOMEDIA = ".nomedia";

	private MediaUtils326() {
	}

	/**
	 * Puts an empty .nomedia file in dir, so the media scanner skips it.
	 */
	public static void createNomedia(File dir) {
		File f = new File(dir, NOMEDIA);
		try {
			f.createNewFile();
		} catch (IOException e) {
			Log.d("MediaUtils326", "createNomedia failed: " + f.getPath());
		}
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Decodes the image file at path fitted to w×h (see the class comment for kind). scaleUp lets
	 * a smaller picture be enlarged; mutable asks for a mutable bitmap. Null if it can't be read.
	 */
	public static Bitmap fitLoadBitmap(String path, int w, int h, int kind, boolean scaleUp, boolean mutable) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			Log.d("MediaUtils326", "not an image: " + path);
			return null;
		}
		// Subsample by the largest power of two that still leaves at least the needed size.
		float scale = coverScale(opts.outWidth, opts.outHeight, w, h);
		int sample = 1;
		while (scale > 0 && scale * sample * 2 <= 1f)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		opts.inMutable = mutable;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null)
			return null;
		Bitmap fit = fitBitmap(bm, w, h, kind, scaleUp);
		if (fit != bm)
			bm.recycle();
		return fit;
	}

	/**
	 * Scales src to fit w×h (see the class comment for kind); scaleUp lets a smaller bitmap be
	 * enlarged. Returns src itself when nothing changes, null for a null src. src is not recycled.
	 */
	public static Bitmap fitBitmap(Bitmap src, int w, int h, int kind, boolean scaleUp) {
		if (src == null)
			return null;
		int sw = src.getWidth();
		int sh = src.getHeight();
		float scale = coverScale(sw, sh, w, h);
		if (scale <= 0 || (!scaleUp && scale > 1f))
			scale = 1f;
		// Part of src to keep: all of it, or for MICRO_KIND the centre showing w×h after scaling.
		int cw = sw;
		int ch = sh;
		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
			if (w > 0)
				cw = Math.min(sw, Math.max(1, Math.round(w / scale)));
			if (h > 0)
				ch = Math.min(sh, Math.max(1, Math.round(h / scale)));
		}
		if (scale == 1f && cw == sw && ch == sh)
			return src;
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		return Bitmap.createBitmap(src, (sw - cw) / 2, (sh - ch) / 2, cw, ch, m, true);
	}

	// Factor that makes sw×sh just cover w×h; 0 when neither side is given.
	private static float coverScale(int sw, int sh, int w, int h) {
		float sx = w > 0 ? (float) w / sw : 0f;
		float sy = h > 0 ? (float) h / sh : 0f;
		return Math.max(sx, sy);
	}
}
