/*
 * Takes four values from the args Bundle in the constructor, then in loadInBackground checks them,
 * makes the file's parent directory, compresses the bitmap as a JPEG at quality 90 and either
 * records the path in the named column of the shared row or removes the file.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a picture loaded from the network as a JPEG file and writes the file's path into one
 * column (savefield) of a shared_tbl row (id). The path is written only when the file was saved.
 */
public class ShareNetToLocalSaver extends AsyncTaskLoader<Void> {
	static final String KEY_ID = "id";
	static final String KEY_BITMAP = "bmp";
	static final String KEY_SAVE_FILE = "savefile";
	static final String KEY_SAVE_FIELD = "savefield";

	private Context mContext;
	private long mId;
	private Bitmap mBitmap;
	private String mSaveFile;
	private String mSaveField;

	public ShareNetToLocalSaver(Context context, Bundle args) {
		super(context);
		mContext = context;
		if (args != null) {
			mId = args.getLong(KEY_ID);
			mBitmap = args.getParcelable(KEY_BITMAP);
			mSaveFile = args.getString(KEY_SAVE_FILE);
			mSaveField = args.getString(KEY_SAVE_FIELD);
		}
	}

	@Override
	public Void loadInBackground() {
		Log.d("ShareNetToLocalSaver loadInBackground", mId);
		// A zero or negative id, a missing bitmap, or an empty file path or column name ends the
		// work before any file is touched.
		if (mId <= 0 || mBitmap == null || TextUtils.isEmpty(mSaveFile) || TextUtils.isEmpty(mSaveField)) {
			return null;
		}
		File file = new File(mSaveFile);
		File dir = file.getParentFile();
		// getParentFile is null for a bare file name, and then no directory is made.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		boolean saved = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// compress reports false when encoding fails; the stream is still closed in finally,
			// even after an IOException.
			saved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			ContentValues values = new ContentValues();
			values.put(mSaveField, mSaveFile);
			// Appending the id, e.g. 5, gives the row's own uri, so the update touches only that
			// row, through the notifying uri rather than the silent one.
			Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, mId);
			mContext.getContentResolver().update(uri, values, null, null);
		} else {
			// This removes a failed or partial write, so no half-written JPEG stays behind without
			// a row pointing to it.
			file.delete();
		}
		return null;
	}
}
