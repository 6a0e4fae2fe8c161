/*
 * Runs in the background to fill in missing local copies of a shared picture and then write the
 * picture's record back to its content-provider row. The constructor unpacks a SharedData record,
 * a save directory and a page position from the argument Bundle. loadInBackground downloads the
 * medium image and the thumbnail through downloadAndSave when their local paths are empty, then
 * updates the row addressed by the record's id. The record is changed in place and returned
 * together with the page position in the result Bundle.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PictureViewMySharedUpdater extends AsyncTaskLoader<Bundle> {
	private Context mContext;
	private String mSaveDir;
	private SharedData mSd;
	private int mPos;
	/**
	 * These keys are used both to read the constructor arguments and to build the result Bundle,
	 * so callers read the result back with the same names.
	 */
	static final String KEY_SHARE_DATA = "sharedata";
	static final String KEY_SAVE_PATH = "savepath";
	static final String KEY_PAGE_POSITION = "pagepos";
	public PictureViewMySharedUpdater(Context context, Bundle args) {
		super(context);
		mContext = context;
		// With null args the fields keep their defaults: mSd and mSaveDir stay null and mPos stays
		// 0.
		if (args != null) {
			mSd = args.getParcelable(KEY_SHARE_DATA);
			mSaveDir = args.getString(KEY_SAVE_PATH);
			mPos = args.getInt(KEY_PAGE_POSITION);
		}
		Log.d("PictureViewMySharedUpdater Constractor", mPos);
	}
	@Override
	public Bundle loadInBackground() {
		Log.d("PictureViewMySharedUpdater loadInBackground", mPos);
		StringBuilder sb = new StringBuilder();
		// Downloads are tried only when a save directory is given and the chip id is positive;
		// otherwise the existing local paths are kept as they are.
		if (!TextUtils.isEmpty(mSaveDir) && mSd.mCruiseChipId > 0) {

			if (TextUtils.isEmpty(mSd.mDevMediumPath) ) {
				// Builds directory + separator + medium prefix + chip id + ".jpg"; for example,
				// chip id 42 gives the file "<prefix>42.jpg" inside mSaveDir.
				mSd.mDevMediumPath = sb.append(mSaveDir)
						.append(File.separator)
						.append(CruiseConfig.DEV_MEDIUM_PREFIX)
						.append(mSd.mCruiseChipId).append(".jpg")
						.toString();
				if (!downloadAndSave(mSd.mNetMediumPath, mSd.mDevMediumPath)) {
					Log.d("PictureViewMySharedUpdater Medium Download Error:", mPos);
					// On a failed download the path is reset to empty, so the row stores "" and
					// the medium check at the end of the method sees it.
					mSd.mDevMediumPath = "";
				}
			}

			if (TextUtils.isEmpty(mSd.mDevThumbnailPath)) {
				// The builder still holds the medium path and must be cleared before the thumbnail
				// path is built.
				sb.setLength(0);
				mSd.mDevThumbnailPath = sb.append(mSaveDir)
						.append(File.separator)
						.append(CruiseConfig.DEV_SMALL_PREFIX)
						.append(mSd.mCruiseChipId).append(".jpg")
						.toString();
				if (!downloadAndSave(mSd.mNetThumbnailPath,
						mSd.mDevThumbnailPath)) {
					Log.d("PictureViewMySharedUpdater Small Download Error:", mPos);
					mSd.mDevThumbnailPath = "";
				}
			}
		}
		
		// The row URI is CONTENT_URI with mId appended, for example ".../5" for id 5; the update
		// is skipped unless both the row id and the chip id are positive.
		if (mSd.mId > 0 && mSd.mCruiseChipId > 0) {
			ContentValues values = new ContentValues();
			values.put("mark_date", mSd.mMarkDate);
			values.put("comment", mSd.mComment);
			values.put("latitude", mSd.mLatitude);
			values.put("longitude", mSd.mLongitude);
			values.put("up_status", mSd.mUpStatus);
			values.put("view_count", mSd.mViewCount);
			values.put("suteki_count", mSd.mSutekiCount);
			values.put("suteki_myid", mSd.mSutekiMyId);
			values.put("dev_img_src", mSd.mDevSrcPath);
			values.put("dev_img_medium", mSd.mDevMediumPath);
			values.put("dvt_img_thumbnail", mSd.mDevThumbnailPath);
			values.put("address", mSd.mAddress);
			// Network paths are written only when non-empty, so an empty value leaves the stored
			// column unchanged instead of blanking it.
			if (!TextUtils.isEmpty(mSd.mNetSrcPath))
				values.put("net_img_src", mSd.mNetSrcPath);
			if (!TextUtils.isEmpty(mSd.mNetMediumPath))
				values.put("net_img_medium", mSd.mNetMediumPath);
			if (!TextUtils.isEmpty(mSd.mNetThumbnailPath))
				values.put("net_img_thumbnail", mSd.mNetThumbnailPath);
			Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI,
					mSd.mId);
			mContext.getContentResolver().update(uri, values, null, null);
			Log.d("PictureViewMySharedUpdater DB UPDATE:", mPos);
		}
		// This runs after the update, so -8 is set only on the returned record, not in the stored
		// row.
		if (TextUtils.isEmpty(mSd.mDevMediumPath))
			mSd.mUpStatus = -8;
		Bundle b = new Bundle();
		b.putInt(KEY_PAGE_POSITION, mPos);
		b.putParcelable(KEY_SHARE_DATA, mSd);
		return b;
	}

	/**
	 * Returns true only when the whole response body has been copied to devPath; an empty path, a
	 * malformed URL, a connection failure or any exception while copying gives false.
	 */
	private boolean downloadAndSave(String netPath, String devPath) {
		Log.d("PictureViewMySharedUpdater Call downlaodAndSave:", netPath);
		if (TextUtils.isEmpty(netPath) || TextUtils.isEmpty(devPath))
			return false;

		URL url;
		HttpURLConnection con;
		boolean isSuccess = false;
		try {
			url = new URL(netPath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		try {
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		File file = new File(devPath);
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			// FileOutputStream creates the file or truncates an existing one before any bytes
			// arrive.
			fos = new FileOutputStream(file);
			is = con.getInputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Only len bytes are written from each read, because a read can fill less than the
			// 1024-byte buffer; -1 marks the end of the body.
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failing close on one does not skip
			// closing the other.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}
}
