package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Prepares picked MediaStore pictures for upload. For each SharedData of "sharelist" it writes
 * into "savepath" a copy of the source, a medium JPEG (shorter side CruiseConfig.SHORTWIDTH_PX)
 * and a small one (shorter side CruiseConfig.THUMBNAIL_PX), both turned upright, and inserts a
 * shared_tbl row with up_status 1 and the three dev_* paths. A picture that can't be read gets no
 * row. Returns "mode" (as given), "count" (rows inserted) and "ids" (their row ids).
 */
public class ShareLocalSaver extends AsyncTaskLoader<Bundle> {
	static final String KEY_MODE = "mode";
	static final String KEY_SAVE_PATH = "savepath";
	static final String KEY_SHARE_LIST = "sharelist";
	static final String KEY_COUNT = "count";
	static final String KEY_IDS = "ids";

	private static final String DEV_SRC_PREFIX = "devo";

	private Context mContext;
	private int mMode;
	private String mSavePath;
	private ArrayList<SharedData> mShareList;

	public ShareLocalSaver(Context context, Bundle args) {
		super(context);
		mContext = context;
		if (args != null) {
			mMode = args.getInt(KEY_MODE);
			mSavePath = args.getString(KEY_SAVE_PATH);
			mShareList = args.getParcelableArrayList(KEY_SHARE_LIST);
		}
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("ShareLocalSaver", "loadInBackground");
		ArrayList<Long> ids = new ArrayList<Long>();
		if (mShareList != null && mSavePath != null) {
			File dir = new File(mSavePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			ContentResolver cr = mContext.getContentResolver();
			for (SharedData sd : mShareList) {
				long id = saveOne(cr, sd);
				if (id > 0) {
					ids.add(id);
				}
			}
		}
		long[] idArray = new long[ids.size()];
		for (int i = 0; i < idArray.length; i++) {
			idArray[i] = ids.get(i);
		}
		Bundle result = new Bundle();
		result.putInt(KEY_MODE, mMode);
		result.putInt(KEY_COUNT, idArray.length);
		result.putLongArray(KEY_IDS, idArray);
		return result;
	}

	// Writes the three files and the row of one picture; returns the new row id, or 0.
	private long saveOne(ContentResolver cr, SharedData sd) {
		Uri src = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sd.mGalleryId);
		int orientation = 0;
		Cursor c = cr.query(src, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				orientation = c.getInt(0);
			}
			c.close();
		}

		// e.g. savepath/devo12_1400000000000.jpg for MediaStore id 12
		String name = sd.mGalleryId + "_" + System.currentTimeMillis() + ".jpg";
		String srcPath = new File(mSavePath, DEV_SRC_PREFIX + name).getPath();
		String mediumPath = new File(mSavePath, CruiseConfig.DEV_MEDIUM_PREFIX + "_" + name).getPath();
		String smallPath = new File(mSavePath, CruiseConfig.DEV_SMALL_PREFIX + "_" + name).getPath();

		if (!copy(cr, src, srcPath)
				|| !saveJpeg(srcPath, mediumPath, CruiseConfig.SHORTWIDTH_PX, orientation)
				|| !saveJpeg(srcPath, smallPath, CruiseConfig.THUMBNAIL_PX, orientation)) {
			Log.d("ShareLocalSaver failed", sd.mGalleryId);
			new File(srcPath).delete();
			new File(mediumPath).delete();
			new File(smallPath).delete();
			return 0;
		}

		ContentValues values = new ContentValues();
		values.put("gallery_id", sd.mGalleryId);
		values.put("link_chip_id", 0);
		values.put("chip_id", 0);
		values.put("up_status", CruiseUploadService.STATUS_UPLOADING);
		values.put("mark_date", sd.mMarkDate);
		values.put("comment", sd.mComment);
		values.put("latitude", sd.mLatitude);
		values.put("longitude", sd.mLongitude);
		values.put("dev_img_src", srcPath);
		values.put("dvt_img_thumbnail", smallPath);
		values.put("dev_img_medium", mediumPath);
		values.put("view_count", 0);
		values.put("suteki_count", 0);
		values.put("suteki_myid", 0);
		values.put("star", 0);
		values.put("create_date", System.currentTimeMillis());
		Uri uri = cr.insert(SharedData.CONTENT_URI, values);
		return uri == null ? 0 : ContentUris.parseId(uri);
	}

	// Copies the bytes of a content uri into a file.
	private boolean copy(ContentResolver cr, Uri src, String path) {
		boolean ok = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = cr.openInputStream(src);
			if (is != null) {
				fos = new FileOutputStream(path);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				ok = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ok;
	}

	// Saves srcPath as a JPEG whose shorter side is at most px, rotated by orientation degrees.
	private boolean saveJpeg(String srcPath, String path, int px, int orientation) {
		Bitmap bm = MediaUtils326.fitLoadBitmap(srcPath, px, px,
				MediaStore.Images.Thumbnails.MINI_KIND, false, false);
		if (bm == null) {
			return false;
		}
		if (orientation % 360 != 0) {
			Matrix m = new Matrix();
			m.postRotate(orientation);
			Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			if (rotated != bm) {
				bm.recycle();
				bm = rotated;
			}
		}
		boolean ok = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			ok = bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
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
			bm.recycle();
		}
		return ok;
	}
}
