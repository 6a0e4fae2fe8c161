/*
 * Runs off the main thread and turns each object of a "chiplist" JSON string into a row of
 * cruise_tbl through the ContentResolver. It inserts each row, and if the insert returns no Uri it
 * updates the row that has the same chip id. Writes go to the silent URI, and one notifyChange on
 * CruiseData.CONTENT_URI follows only when a row was written. The Bundle it returns holds the
 * count and the vector it was given.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves one block of the cruise list (the "chiplist" JSON array from ApiCruiseList) into
 * cruise_tbl. Rows are written silently and one change notice on CruiseData.CONTENT_URI follows
 * the block. Returns "count" (rows written) and "vector" (as given).
 */
public class CruiseLocalSaver extends AsyncTaskLoader<Bundle> {
	static final String KEY_CHIP_LIST = "chiplist";
	static final String KEY_COUNT = "count";
	static final String KEY_VECTOR = "vector";

	private Context mContext;
	private String mChipList;
	private int mVector;

	public CruiseLocalSaver(Context context, Bundle args) {
		super(context);
		mContext = context;
		if (args != null) {
			mChipList = args.getString(KEY_CHIP_LIST);
			// Without "vector" in args, the result reports VECTOR_DESC.
			mVector = args.getInt(KEY_VECTOR, ApiCruiseList.VECTOR_DESC);
		}
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("CruiseLocalSaver", "loadInBackground");
		// Without a list there is nothing to save and no result.
		if (mChipList == null) {
			// A null result means the loader got no chip list at all; an empty array still gives a
			// Bundle with count 0.
			return null;
		}
		int count = 0;
		try {
			JSONArray ja = new JSONArray(mChipList);
			ContentResolver cr = mContext.getContentResolver();
			for (int idx = 0; idx < ja.length(); idx++) {
				// Entries that are not JSON objects are skipped and not counted.
				JSONObject jo = JSONUtils326.getJSONObject(ja, idx);
				if (jo == null) {
					continue;
				}
				long chipId = JSONUtils326.getLong(jo, ApiCruiseList.F_CRUISE_CHIP_ID);
				// A missing thumbnail object is null, and the null-safe reads below then store ""
				// for all three image URLs.
				JSONObject thumb = jo.optJSONObject(ApiCruiseList.F_THUMBNAIL);
				ContentValues values = new ContentValues();
				values.put(CruiseData.F_CRUISE_CHIP_ID, chipId);
				values.put(CruiseData.F_TITLE, JSONUtils326.getString(jo, ApiCruiseList.F_TITLE));
				values.put(CruiseData.F_COMMENT, JSONUtils326.getString(jo, ApiCruiseList.F_DETAIL));
				values.put(CruiseData.F_LATITUDE, JSONUtils326.getDouble(jo, ApiCruiseList.F_LATITUDE));
				values.put(CruiseData.F_LONGITUDE, JSONUtils326.getDouble(jo, ApiCruiseList.F_LONGITUDE));
				values.put(CruiseData.F_NET_THUMBNAIL, JSONUtils326.getString(thumb, CruiseConfig.THUMBNAIL_S));
				values.put(CruiseData.F_NET_MEDIUM, JSONUtils326.getString(thumb, CruiseConfig.THUMBNAIL_M));
				values.put(CruiseData.F_NET_SRC, JSONUtils326.getString(thumb, CruiseConfig.PICT_ORIGINAL));
				values.put(CruiseData.F_VIEW_COUNT, JSONUtils326.getLong(jo, ApiCruiseList.F_VIEW_COUNT));
				values.put(CruiseData.F_SUTEKI_COUNT, JSONUtils326.getInt(jo, ApiCruiseList.F_SUTEKI_COUNT));
				// Missing or badly formed dates are stored as 0.
				values.put(CruiseData.F_MARK_DATE,
						FormatUtils326.longDateUTC(JSONUtils326.getString(jo, ApiCruiseList.F_MARK_DATE)));
				values.put(CruiseData.F_CREATE_DATE,
						FormatUtils326.longDateUTC(JSONUtils326.getString(jo, ApiCruiseList.F_CREATE_DATE)));
				values.put(CruiseData.F_UPDATE,
						FormatUtils326.longDateUTC(JSONUtils326.getString(jo, ApiCruiseList.F_UPDATE)));
				values.put(CruiseData.F_SHAREUSER_ID, JSONUtils326.getString(jo, ApiCruiseList.F_SHAREUSER_ID));

				// chip_id is UNIQUE: a chip already listed (for example from an overlapping block)
				// is updated instead.
				Uri uri = cr.insert(CruiseData.CONTENT_SILENT_URI, values);
				// The update runs only when the insert returned null, because || stops early. A
				// row counts once, whether inserted or updated.
				if (uri != null || cr.update(CruiseData.CONTENT_SILENT_URI, values,
						CruiseData.F_CRUISE_CHIP_ID + "=?", new String[]{String.valueOf(chipId)}) > 0) {
					count++;
				}
			}
		} catch (JSONException e) {
			// Only the JSONArray constructor can throw here. A bad string therefore saves nothing
			// and leaves count at 0.
			e.printStackTrace();
		}
		// A single notice after all rows, rather than one per row, so observers reload once per
		// block.
		if (count > 0) {
			mContext.getContentResolver().notifyChange(CruiseData.CONTENT_URI, null);
		}
		Bundle result = new Bundle();
		result.putInt(KEY_COUNT, count);
		result.putInt(KEY_VECTOR, mVector);
		return result;
	}
}
