package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;
import com.minenia.lib.ChipListData;

import java.util.ArrayList;

/**
 * Merges one block of my share book (ApiChipList's "chipList") into shared_tbl by chip_id: a
 * known chip is updated, a new one taken into the timed-out row it was sent from (TIMED_OUT) or
 * else inserted, all with the server's values and up_status 0. Rows
 * are written silently and one change notice follows the block. When the last block of a full
 * reload (last 0) is in, rows still at up_status 2 (gone from the server) are deleted. The last
 * block ("finisher") sets DBHelper.updSharedDB. Returns the args.
 */
public class ShareSyncSaver extends AsyncTaskLoader<Bundle> {
	static final String KEY_CHIP_LIST = "chipList";
	static final String KEY_FINISHER = "finisher";
	static final String KEY_LAST = "last";

	/**
	 * The timed-out row (chip 0, up_status -9) a new chip was sent from: the same send date
	 * (create_date, listed as regist_date), date taken and position. Dates travel in whole
	 * seconds, so they are compared in seconds.
	 */
	private static final String TIMED_OUT = "chip_id=0 AND up_status=-9 AND create_date/1000=?/1000"
			+ " AND mark_date/1000=?/1000 AND latitude=? AND longitude=?";

	private Context mContext;
	private Bundle mBundle;
	private ArrayList<ChipListData> mChipList;
	private boolean mFinisher;
	private int mLast;

	public ShareSyncSaver(Context context, Bundle args) {
		super(context);
		mContext = context;
		mBundle = args;
		if (args != null) {
			mChipList = args.getParcelableArrayList(KEY_CHIP_LIST);
			mFinisher = args.getBoolean(KEY_FINISHER);
			mLast = args.getInt(KEY_LAST);
		}
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("ShareSyncSaver loadInBackground", mFinisher);
		ContentResolver cr = mContext.getContentResolver();
		if (mChipList != null) {
			for (ChipListData cd : mChipList) {
				ContentValues values = new ContentValues();
				values.put("chip_id", cd.mChipId);
				values.put("link_chip_id", cd.mLinkChipId);
				values.put("up_status", CruiseUploadService.STATUS_DONE);
				values.put("mark_date", cd.mMarkingDate);
				values.put("comment", cd.mDetail);
				values.put("latitude", cd.mLatitude);
				values.put("longitude", cd.mLongitude);
				values.put("view_count", cd.mViewCount);
				values.put("suteki_count", cd.mSutekiCount);
				values.put("suteki_myid", cd.mSutekiMyId);
				values.put("star", cd.mStar);
				values.put("create_date", cd.mCreateDate);
				// Blank network paths never overwrite stored URLs.
				if (!TextUtils.isEmpty(cd.mThumbnailSmall))
					values.put("net_img_thumbnail", cd.mThumbnailSmall);
				if (!TextUtils.isEmpty(cd.mThumbnailMedium))
					values.put("net_img_medium", cd.mThumbnailMedium);
				if (!TextUtils.isEmpty(cd.mThumbnailOriginal))
					values.put("net_img_src", cd.mThumbnailOriginal);

				String[] chipArgs = new String[]{String.valueOf(cd.mChipId)};
				Cursor c = cr.query(SharedData.CONTENT_SILENT_URI, new String[]{"_id"}, "chip_id=?",
						chipArgs, null);
				boolean exists = c != null && c.moveToFirst();
				if (c != null) {
					c.close();
				}
				if (exists) {
					cr.update(SharedData.CONTENT_SILENT_URI, values, "chip_id=?", chipArgs);
				} else if (cr.update(SharedData.CONTENT_SILENT_URI, values, TIMED_OUT, new String[]{
						String.valueOf(cd.mCreateDate), String.valueOf(cd.mMarkingDate),
						String.valueOf(cd.mLatitude), String.valueOf(cd.mLongitude)}) == 0) {
					cr.insert(SharedData.CONTENT_SILENT_URI, values);
				}
			}
		}
		if (mFinisher) {
			// After a full reload, rows the server did not list again are gone from it.
			if (mLast == 0) {
				cr.delete(SharedData.CONTENT_SILENT_URI, "up_status=?", new String[]{"2"});
			}
			DBHelper.getInstance(mContext).updSharedDB = System.currentTimeMillis();
		}
		cr.notifyChange(SharedData.CONTENT_URI, null);
		return mBundle;
	}
}
