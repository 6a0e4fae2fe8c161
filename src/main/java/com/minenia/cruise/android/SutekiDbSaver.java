package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.evrofen.lib.base.Log;

/**
 * Stores the answer of a suteki toggle: suteki_myid and suteki_count on the chip's rows in
 * cruise_tbl and shared_tbl (link_chip_id), and the chip's row in suteki_tbl, the list of photos
 * I gave a suteki (kept while sutekiId > 0, removed at 0). The table that the open picture view
 * (the context) pages through is written through its _silent twin, so its pages keep their
 * places; the page shows the answer itself. Returns the args on success, null without a chip id.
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
		Uri cruise = (mContext instanceof PictureViewCruiseActivity) ? CruiseData.CONTENT_SILENT_URI : CruiseData.CONTENT_URI;
		Uri suteki = (mContext instanceof PictureViewSutekiActivity) ? SutekiData.CONTENT_SILENT_URI : SutekiData.CONTENT_URI;
		String[] chipArgs = new String[]{String.valueOf(mChipId)};
		ContentValues values = new ContentValues();
		values.put("suteki_myid", mSutekiId);
		values.put("suteki_count", mSutekiCnt);

		cr.update(cruise, values, "chip_id=?", chipArgs);
		cr.update(SharedData.CONTENT_URI, values, "link_chip_id=?", chipArgs);

		if (mSutekiId > 0) {
			Cursor c = cr.query(SutekiData.CONTENT_URI, new String[]{"_id"}, "chip_id=?", chipArgs, null);
			boolean exists = c != null && c.moveToFirst();
			if (c != null) {
				c.close();
			}
			if (exists) {
				cr.update(suteki, values, "chip_id=?", chipArgs);
			} else {
				// The chip id, counts and the mark date the suteki view is ordered by (from the
				// chip's cruise row, else my shared row of it): the view fetches the rest with
				// ApiGetChip.
				values.put("chip_id", mChipId);
				Cursor m = cr.query(CruiseData.CONTENT_URI, new String[]{"mark_date"}, "chip_id=?", chipArgs, null);
				if (m != null && m.getCount() == 0) {
					m.close();
					m = cr.query(SharedData.CONTENT_URI, new String[]{"mark_date"}, "link_chip_id=?", chipArgs, null);
				}
				if (m != null) {
					if (m.moveToFirst()) {
						values.put("mark_date", m.getLong(0));
					}
					m.close();
				}
				cr.insert(suteki, values);
			}
		} else {
			cr.delete(suteki, "chip_id=?", chipArgs);
		}
		return mBundle;
	}
}
