package com.minenia.cruise.android;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Loads one MediaStore image's thumbnail off the main thread, turns it upright by the image's
 * orientation and sets it on the view. The view's tag holds the id it currently shows; a recycled
 * view tagged with another id by then keeps its picture.
 */
public class SetThumbnailThred implements Runnable {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final ContentResolver mResolver;
	private final long mId;
	private final int mOrientation;
	private final int mKind;
	private final ImageView mImageView;

	public SetThumbnailThred(ContentResolver resolver, long id, int orientation, int kind, ImageView iv) {
		mResolver = resolver;
		mId = id;
		mOrientation = orientation;
		mKind = kind;
		mImageView = iv;
	}

	@Override
	public void run() {
		// Skipped when the view moved on to another image while this task waited in the pool.
		if (!isCurrent()) {
			return;
		}
		Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(mResolver, mId, mKind, null);
		if (bmp == null) {
			return;
		}
		if (mOrientation != 0) {
			Matrix m = new Matrix();
			m.postRotate(mOrientation);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		}
		final Bitmap thumbnail = bmp;
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isCurrent()) {
					mImageView.setImageBitmap(thumbnail);
				}
			}
		});
	}

	private boolean isCurrent() {
		Object tag = mImageView.getTag();
		return tag instanceof Long && (Long) tag == mId;
	}
}
