/*
 * Background loader that returns a Bitmap fitted to a requested pixel width and height. A local
 * path is decoded with MediaUtils326.fitLoadBitmap. Otherwise a network path is fetched
 * synchronously with Universal Image Loader and passed to MediaUtils326.fitBitmap. Inputs come
 * from a Bundle under the KEY_* names.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evrofen.lib.base.MediaUtils326;

public class FitImageLoader extends AsyncTaskLoader<Bitmap> {
	/**
	 * Bundle keys callers must use. A missing size reads as 0 and a missing path as null, which
	 * counts as empty.
	 */
	static final String KEY_IMG_PATH = "path";
	static final String KEY_NET_PATH = "netpath";
	static final String KEY_W_PX = "wpx";
	static final String KEY_H_PX = "hpx";
	private final String mImgPath;
	private final String mNetPath;
	private final int mWpx;
	private final int mHpx;
	private ImageLoader mImageLoader;

	public FitImageLoader(Context context, Bundle bundle) {
		super(context);
		mImgPath = bundle.getString(KEY_IMG_PATH);
		mNetPath = bundle.getString(KEY_NET_PATH);
		mWpx = bundle.getInt(KEY_W_PX);
		mHpx = bundle.getInt(KEY_H_PX);
	}

	@Override
	public Bitmap loadInBackground() {
		Bitmap bp = null;
		// The local path takes precedence; if both paths are empty, the result is null.
		if (!TextUtils.isEmpty(mImgPath)) {
			bp = MediaUtils326.fitLoadBitmap(mImgPath, mWpx, mHpx, MediaStore.Images.Thumbnails.MINI_KIND, true, false);
		} else if (!TextUtils.isEmpty(mNetPath)) {
			mImageLoader = ImageLoader.getInstance();
	        // No memory or disk caching for this one-off load; power-of-two subsampling keeps the
	        // decode smaller before fitting.
	        DisplayImageOptions options = new DisplayImageOptions.Builder()
	        	.cacheInMemory(false)
	        	.cacheOnDisc(false)
	        	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	        	.bitmapConfig(Bitmap.Config.ARGB_8888)
	        	.build();
			bp = mImageLoader.loadImageSync(mNetPath, options);
			// The downloaded bitmap is refitted to the requested width and height with the
			// MINI_KIND setting.
			bp = MediaUtils326.fitBitmap(bp, mWpx, mHpx, MediaStore.Images.Thumbnails.MINI_KIND, true);
		}
		return bp;
	}
}
