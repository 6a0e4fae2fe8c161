package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;

/**
 * Writes the chip info of one suteki page (from ApiGetChip) into its suteki_tbl row and hands the
 * record back with its page position, under the same keys. The row is written silently: the open
 * view's cursor keeps its order, and the page shows the record handed back.
 */
public class PictureViewSutekiUpdater extends AsyncTaskLoader<Bundle> {
	static final String KEY_SUTEKI_DATA = "sutekidata";
	static final String KEY_PAGE_POSITION = "pagepos";

	private Context mContext;
	private SutekiData mSd;
	private int mPos;

	public PictureViewSutekiUpdater(Context context, Bundle args) {
		super(context);
		mContext = context;
		if (args != null) {
			mSd = args.getParcelable(KEY_SUTEKI_DATA);
			mPos = args.getInt(KEY_PAGE_POSITION);
		}
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("PictureViewSutekiUpdater loadInBackground", mPos);
		// Only a record with a row id is written.
		if (mSd != null && mSd.mId > 0) {
			ContentValues values = new ContentValues();
			values.put("mark_date", mSd.mMarkDate);
			values.put("comment", mSd.mComment);
			values.put("latitude", mSd.mLatitude);
			values.put("longitude", mSd.mLongitude);
			values.put("view_count", mSd.mViewCount);
			values.put("suteki_count", mSd.mSutekiCount);
			values.put("suteki_myid", mSd.mSutekiMyId);
			values.put("create_date", mSd.mCreateDate);
			values.put("up_date", mSd.mUpdate);
			values.put("star", mSd.mStar);
			// Blank network paths never overwrite stored URLs.
			if (!TextUtils.isEmpty(mSd.mNetSrcPath))
				values.put("net_img_src", mSd.mNetSrcPath);
			if (!TextUtils.isEmpty(mSd.mNetMediumPath))
				values.put("net_img_medium", mSd.mNetMediumPath);
			if (!TextUtils.isEmpty(mSd.mNetThumbnailPath))
				values.put("net_img_thumbnail", mSd.mNetThumbnailPath);
			Uri uri = ContentUris.withAppendedId(SutekiData.CONTENT_SILENT_URI, mSd.mId);
			mContext.getContentResolver().update(uri, values, null, null);
		}
		Bundle b = new Bundle();
		b.putInt(KEY_PAGE_POSITION, mPos);
		b.putParcelable(KEY_SUTEKI_DATA, mSd);
		return b;
	}
}
