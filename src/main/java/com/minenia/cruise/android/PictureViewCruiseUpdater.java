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
 * Writes the chip info of one cruise page (from ApiGetChip) into its cruise_tbl row and hands the
 * record back with its page position, under the same keys. The row is written silently: the open
 * view's cursor keeps its order, and the page shows the record handed back.
 */
public class PictureViewCruiseUpdater extends AsyncTaskLoader<Bundle> {
	static final String KEY_CRUISE_DATA = "cruisedata";
	static final String KEY_PAGE_POSITION = "pagepos";

	private Context mContext;
	private CruiseData mCd;
	private int mPos;

	public PictureViewCruiseUpdater(Context context, Bundle args) {
		super(context);
		mContext = context;
		if (args != null) {
			mCd = args.getParcelable(KEY_CRUISE_DATA);
			mPos = args.getInt(KEY_PAGE_POSITION);
		}
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("PictureViewCruiseUpdater loadInBackground", mPos);
		// Only a record with a row id is written.
		if (mCd != null && mCd.mId > 0) {
			ContentValues values = new ContentValues();
			values.put(CruiseData.F_MARK_DATE, mCd.mMarkDate);
			values.put(CruiseData.F_COMMENT, mCd.mComment);
			values.put(CruiseData.F_LATITUDE, mCd.mLatitude);
			values.put(CruiseData.F_LONGITUDE, mCd.mLongitude);
			values.put(CruiseData.F_VIEW_COUNT, mCd.mViewCount);
			values.put(CruiseData.F_SUTEKI_COUNT, mCd.mSutekiCount);
			values.put(CruiseData.F_SUTEKI_MYID, mCd.mSutekiMyId);
			values.put(CruiseData.F_CREATE_DATE, mCd.mCreateDate);
			values.put(CruiseData.F_UPDATE, mCd.mUpdate);
			values.put(CruiseData.F_STAR, mCd.mStar);
			values.put(CruiseData.F_SHAREUSER_ID, mCd.mShareUserId);
			// Blank network paths never overwrite stored URLs.
			if (!TextUtils.isEmpty(mCd.mNetSrcPath))
				values.put(CruiseData.F_NET_SRC, mCd.mNetSrcPath);
			if (!TextUtils.isEmpty(mCd.mNetMediumPath))
				values.put(CruiseData.F_NET_MEDIUM, mCd.mNetMediumPath);
			if (!TextUtils.isEmpty(mCd.mNetThumbnailPath))
				values.put(CruiseData.F_NET_THUMBNAIL, mCd.mNetThumbnailPath);
			Uri uri = ContentUris.withAppendedId(CruiseData.CONTENT_SILENT_URI, mCd.mId);
			mContext.getContentResolver().update(uri, values, null, null);
		}
		Bundle b = new Bundle();
		b.putInt(KEY_PAGE_POSITION, mPos);
		b.putParcelable(KEY_CRUISE_DATA, mCd);
		return b;
	}
}
