package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.evrofen.lib.base.Log;

/**
 * Stores the answer of a suteki toggle: suteki_myid and suteki_count on the chip's rows in
 * cruise_tbl and shared_tbl (link_chip_id), and the chip's row in suteki_tbl, the list of photos
 * I gave a suteki (kept while sutekiId > 0, removed at 0). Returns the args on success, null
 * without a chip id.
 */
public class SutekiDbSaver extends AsyncTaskLoader<Bundle> {
	static final String KEY_CHIP_ID = "chipId";
	static final String KEY_SUTEKI_ID = "sutekiId";
	static final String KEY_SUTEKI_CNT = "sutekiCnt";

	private Context mContext;
	private Bundle mBundle;
	private long mChipId;
	private long mSutekiId;
	private int mSutekiCnt;

	public SutekiDbSaver(Context context, Bundle args) {
		super(context);
		mContext = context;
		mBundle = args;
		if (args != null) {
			mChipId = args.getLong(KEY_CHIP_ID);
			mSutekiId = args.getLong(KEY_SUTEKI_ID);
			mSutekiCnt = args.getInt(KEY_SUTEKI_CNT);
		}
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("SutekiDbSaver", "loadInBackground:" + mChipId);
		if (mChipId <= 0) {
			return null;
		}
		ContentResolver cr = mContext.getContentResolver();
		String[] chipArgs = new String[]{String.valueOf(mChipId)};
		ContentValues values = new ContentValues();
		values.put("suteki_myid", mSutekiId);
		values.put("suteki_count", mSutekiCnt);

		cr.update(CruiseData.CONTENT_URI, values, "chip_id=?", chipArgs);
		cr.update(SharedData.CONTENT_URI, values, "link_chip_id=?", chipArgs);

		if (mSutekiId > 0) {
			Cursor c = cr.query(SutekiData.CONTENT_URI, new String[]{"_id"}, "chip_id=?", chipArgs, null);
			boolean exists = c != null && c.moveToFirst();
			if (c != null) {
				c.close();
			}
			if (exists) {
				cr.update(SutekiData.CONTENT_URI, values, "chip_id=?", chipArgs);
			} else {
				// Only the chip id and counts: the suteki view fetches the rest with ApiGetChip.
				values.put("chip_id", mChipId);
				cr.insert(SutekiData.CONTENT_URI, values);
			}
		} else {
			cr.delete(SutekiData.CONTENT_URI, "chip_id=?", chipArgs);
		}
		return mBundle;
	}
}
