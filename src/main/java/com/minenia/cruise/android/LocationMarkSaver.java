/*
 * Saves, deletes and syncs the user's location marks between the local content provider and the
 * server as a background loader, with the operation chosen by the LocationMarkData passed in the
 * args Bundle. A save writes the row locally first with upstatus UP_NG, then queues a create or
 * edit request whose success callback sets UP_OK (and, for a create, the chipid). A delete queues
 * the server request and removes the local row only from its callback. A sync with no data
 * re-sends every UP_NG row, then fetches the server list and merges it into the provider. Every
 * callback hands the returned token to app.saveToken.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The loader's result is always null; all of its work is side effects on the content provider, the
 * request queue and the app state.
 */
public class LocationMarkSaver extends AsyncTaskLoader<Void> {

    /**
     * Request tags passed to exec, one per kind of server call.
     */
    private static final String TAG_API_LM_LIST = "lmlist";
    private static final String TAG_API_LM_EDIT = "lmEdit";
    private static final String TAG_API_LM_CREATE = "lmCreate";
    private static final String TAG_API_LM_DELETE = "lmDelete";
    /**
     * Bundle key under which the caller puts the parcelable LocationMarkData; null args or no
     * value under this key make the loader run a full sync.
     */
    static final String KEY_LMarkData = "lmd";

    private CruiseApp app;
    private Context mContext;
    /**
     * Null means sync; otherwise its mScope and mId choose between delete and insert/update in
     * loadInBackground.
     */
    private LocationMarkData mLMData;

    public LocationMarkSaver(Context context, CruiseApp app, Bundle args) {
        super(context);
        mContext = context;
        this.app = app;
        if (args == null) {
            mLMData = null;
        } else {
            mLMData = args.getParcelable(KEY_LMarkData);
        }
    }

    @Override
    public Void loadInBackground() {
        // Data with a null scope and mId <= 0, or a scope that is not enabled, falls through every
        // branch, so the loader does nothing.
        if (mLMData == null) {
            //sync
            syncLMData();
        } else if (mLMData.mScope == null && mLMData.mId > 0) {
            //delete
            netLmarkDelete(mLMData.mId, mLMData.mChipId);
        } else if (mLMData.mScope != null && mLMData.mScope.mEnabled) {
            //insert or update
            long tm = System.currentTimeMillis();
            // Both timestamps get the same value, and mLastDate is also what the server request
            // sends as the mark's date.
            mLMData.mUpdate = tm;
            mLMData.mLastDate = tm;

            // An empty or null title falls back to the scope's address, so the row and the request
            // never carry an empty title when an address exists.
            if (TextUtils.isEmpty(mLMData.mTitle)) {
                mLMData.mTitle = mLMData.mScope.mAddress;
            }

            ContentValues values = new ContentValues();
            values.put("title", mLMData.mTitle);
            values.put("address", mLMData.mScope.mAddress);
            values.put("latitude", mLMData.mScope.mCenterLat);
            values.put("longitude", mLMData.mScope.mCenterLng);
            values.put("latitude_north", mLMData.mScope.mNorthLat);
            values.put("longitude_east", mLMData.mScope.mEastLng);
            values.put("latitude_south", mLMData.mScope.mSouthLat);
            values.put("longitude_west", mLMData.mScope.mWestLng);
            values.put("lastdate", mLMData.mLastDate);
            values.put("dataupdate", mLMData.mUpdate);
            // Marks the row as not yet on the server; only a server success callback sets UP_OK,
            // so a failed or unanswered request leaves it UP_NG for the next sync.
            values.put("upstatus", LocationMarkData.UP_NG);


            Uri uri;
            // mId <= 0 means there is no local row yet, so insert; the returned row URI is what
            // the create callback later updates.
            if (mLMData.mId <= 0) {
                //insert
                uri = mContext.getContentResolver().insert(LocationMarkData.CONTENT_URI, values);
                Log.d("LMark add uri:", uri);

                //net:add
                netLmarkAdd(uri, mLMData);
            } else {
                //update
                uri = ContentUris.withAppendedId(LocationMarkData.CONTENT_URI, mLMData.mId);
                mContext.getContentResolver().update(uri, values, null, null);

                //net update or add
                if (mLMData.mChipId > 0) {
                    netLmarkUpdate(uri, mLMData);
                } else {
                    netLmarkAdd(uri, mLMData);
                }
            }
        }
        return null;
    }

    /**
     * Unpacks the scope's fields into the argument order of the full overload: south/west before
     * north/east.
     */
    private void netLmarkAdd(final Uri contentUriwithId,
                             final LocationMarkData lmdata) {
        netLmarkAdd(contentUriwithId, lmdata.mLastDate, lmdata.mTitle,
                lmdata.mScope.mCenterLat, lmdata.mScope.mCenterLng,
                lmdata.mScope.mSouthLat, lmdata.mScope.mWestLng,
                lmdata.mScope.mNorthLat, lmdata.mScope.mEastLng,
                lmdata.mScope.mAddress);
    }

    /**
     * Also called by syncLMData with values read from a cursor, so it takes plain values instead
     * of a LocationMarkData.
     */
    private void netLmarkAdd(final Uri contentUriwithId, final long lastDate,
                             String title, double centerLat, double centerLng,
                             double southLat, double westLng, double northLat,
                             double eastLng, String address) {

        ApiLMCreate apiLMCreate = new ApiLMCreate(mContext.getApplicationContext(),
                CruiseConfig.DEV_FLAG) {
            @Override
            protected void ResultOK(String token, long chipId) {
                // Error code 0 is passed on success; error callbacks pass the server's errCd.
                app.saveToken(token, 0);

                //locmark upstatus update
                ContentValues values = new ContentValues();
                // Storing the server's chip id makes later saves of this row take the update path
                // instead of creating a duplicate.
                values.put("chipid", chipId);
                values.put("upstatus", LocationMarkData.UP_OK);
                mContext.getContentResolver().update(contentUriwithId,
                        values, null, null);
            }

            @Override
            protected void ResultError(String token, int errCd, String errMsg) {
                app.saveToken(token, errCd);
            }
        };
        // The request is only queued here; the method returns before ResultOK or ResultError runs.
        apiLMCreate.setParam(app.mineniaId, app.themeId).setData(
                lastDate, title, centerLat, centerLng, southLat, westLng,
                northLat, eastLng, address).exec(app.rqueue, app.token, TAG_API_LM_CREATE);
    }

    private void netLmarkUpdate(final Uri contentUriwithId,
                                final LocationMarkData lmdata) {

        netLmarkUpdate(contentUriwithId, lmdata.mChipId, lmdata.mLastDate,
                lmdata.mTitle, lmdata.mScope.mCenterLat,
                lmdata.mScope.mCenterLng, lmdata.mScope.mSouthLat,
                lmdata.mScope.mWestLng, lmdata.mScope.mNorthLat,
                lmdata.mScope.mEastLng, lmdata.mScope.mAddress);
    }

    /**
     * Unlike a create, the edit sends the existing chipId so the server can find the mark, and its
     * success only changes upstatus.
     */
    private void netLmarkUpdate(final Uri contentUriwithId, final long chipId,
                                final long lastDate, String title, double centerLat,
                                double centerLng, double southLat, double westLng,
                                double northLat, double eastLng, String address) {

        ApiLMUpdate apiLMEdit = new ApiLMUpdate(mContext, CruiseConfig.DEV_FLAG) {

            @Override
            protected void ResultOK(String token, long rUpdateTime) {
                app.saveToken(token, 0);

                //update upstatus
                ContentValues values = new ContentValues();
                values.put("upstatus", LocationMarkData.UP_OK);
                mContext.getContentResolver().update(contentUriwithId,
                        values, null, null);
            }

            @Override
            protected void ResultError(String token, int errCd, String errMsg) {
                app.saveToken(token, errCd);
            }
        };
        apiLMEdit.setParam(app.mineniaId, app.themeId).setData(chipId, lastDate,
                title, centerLat, centerLng, southLat, westLng, northLat, eastLng,
                address).exec(app.rqueue, app.token, TAG_API_LM_EDIT);
    }

    /**
     * The local row is kept until the server answers, so on most errors the mark stays visible and
     * a toast shows the server's message.
     */
    private void netLmarkDelete(final long lmId, final long chipId) {
        ApiLMDelete apiLMDelete = new ApiLMDelete(mContext.getApplicationContext(),
                CruiseConfig.DEV_FLAG) {
            @Override
            protected void ResultOK(String token) {
                app.saveToken(token, 0);
                Uri uri = ContentUris.withAppendedId(
                        LocationMarkData.CONTENT_URI, lmId);
                mContext.getContentResolver().delete(uri, null, null);
            }

            @Override
            protected void ResultError(String token, int errCd, String errMsg) {
                app.saveToken(token, errCd);
                // Error code -501 is handled like a success: the local row is deleted anyway.
                if (errCd == -501) {
                    //no exist? remove
                    Uri uri = ContentUris.withAppendedId(
                            LocationMarkData.CONTENT_URI, lmId);
                    mContext.getContentResolver().delete(uri, null, null);
                } else {
                    Toast.makeText(mContext.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                }
            }
        };
        apiLMDelete.setParam(app.mineniaId, app.themeId, chipId).exec(app.rqueue, app.token, TAG_API_LM_DELETE);
    }

    /**
     * Two phases run in order: local rows with upstatus UP_NG are pushed, then the server list is
     * requested and merged. Both only queue requests, so the method returns true before any
     * response arrives.
     */
    private boolean syncLMData() {
        // One timestamp for the whole pass: every pushed row sends tm as its date, and the merge
        // compares each server entry's memory_date against the same tm.
        final long tm = System.currentTimeMillis();
        Cursor cursor;

        //Local Update
        {
            // Cursor index follows this order: 0 _id, 1 chipid, 2 title, 3 address, 4 latitude, 5
            // longitude, 6 latitude_south, 7 longitude_west, 8 latitude_north, 9 longitude_east;
            // the calls below depend on it.
            String[] projection = new String[]{"_id", "chipid",
                    "title", "address",
                    "latitude", "longitude",
                    "latitude_south", "longitude_west",
                    "latitude_north", "longitude_east"};
            StringBuilder selection = new StringBuilder();
            selection.append("upstatus").append("=")
                    .append(LocationMarkData.UP_NG);
            cursor = mContext.getContentResolver().query(
                    LocationMarkData.CONTENT_URI, projection,
                    selection.toString(), null, null);

            boolean hasNext = false;

            // A null cursor or an empty result leaves hasNext false, so the loop body is never
            // entered.
            if (cursor != null && cursor.moveToFirst())
                hasNext = true;

            while (hasNext) {
                long chipid = cursor.getLong(1);
                Uri uri = null;

                // Same rule as a single save: a row with a chip id is edited on the server, one
                // without is created.
                if (chipid > 0) {
                    // net update
                    uri = ContentUris.withAppendedId(
                            LocationMarkData.CONTENT_URI, cursor.getLong(0));
                    netLmarkUpdate(uri, chipid, tm, cursor.getString(2),
                            cursor.getDouble(4), cursor.getDouble(5),
                            cursor.getDouble(6), cursor.getDouble(7),
                            cursor.getDouble(8), cursor.getDouble(9),
                            cursor.getString(3));
                } else {
                    // net add
                    uri = ContentUris.withAppendedId(
                            LocationMarkData.CONTENT_URI, cursor.getLong(0));
                    netLmarkAdd(uri, tm, cursor.getString(2), cursor.getDouble(4),
                            cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7),
                            cursor.getDouble(8), cursor.getDouble(9), cursor.getString(3));
                }

                // The loop ends on the last row; hasNext is never set false inside it.
                if (!cursor.moveToNext())
                    break;
            }
            if (cursor != null)
                cursor.close();
        }

        //Remote Merge
        ApiLMList apiLMList = new ApiLMList(mContext, CruiseConfig.DEV_FLAG) {
            @Override
            protected void ResultOK(String token, JSONArray jaLMarks) {
                app.saveToken(token, 0);
                // A null or empty list returns here, before locMarkCheck is set and saveLocMark is
                // called.
                if (jaLMarks == null || jaLMarks.length() == 0)
                    return;

                final int count = jaLMarks.length();
                final ContentResolver cr = mContext.getContentResolver();
                for (int idx = 0; idx < count; idx++) {
                    JSONObject jgm = JSONUtils326.getJSONObject(jaLMarks, idx);
                    if (jgm != null) {
                        //net data merge
                        long lmUpdateTime = FormatUtils326.longDateUTC(JSONUtils326.getString(jgm, "memory_date"));
                        // Entries whose memory_date equals tm, the date just sent for every pushed
                        // row in this pass, are skipped and leave the local row as it is.
                        if (lmUpdateTime != tm) {
                            //chipId column
                            long chipId = JSONUtils326.getLong(jgm, "chip_id");
                            ContentValues values = new ContentValues();
                            values.put("chipid", chipId);
                            // Server field names map to columns: detail to address,
                            // latitude1/longitude1 to south/west, latitude2/longitude2 to
                            // north/east.
                            values.put("title",
                                    JSONUtils326.getString(jgm, "title"));
                            values.put("address",
                                    JSONUtils326.getString(jgm, "detail"));
                            values.put("latitude",
                                    JSONUtils326.getDouble(jgm, "latitude"));
                            values.put("longitude",
                                    JSONUtils326.getDouble(jgm, "longitude"));
                            values.put("latitude_south",
                                    JSONUtils326.getDouble(jgm, "latitude1"));
                            values.put("longitude_west",
                                    JSONUtils326.getDouble(jgm, "longitude1"));
                            values.put("latitude_north",
                                    JSONUtils326.getDouble(jgm, "latitude2"));
                            values.put("longitude_east",
                                    JSONUtils326.getDouble(jgm, "longitude2"));
                            values.put("dataupdate",
                                    FormatUtils326.longDateUTC(JSONUtils326.getString(jgm, "change_date")));
                            // Rows written from server data count as uploaded, so the next sync
                            // does not send them back.
                            values.put("upstatus", LocationMarkData.UP_OK);

                            StringBuilder selection = new StringBuilder();
                            // The local row is found by chip id, not by _id, since server entries
                            // carry only chip_id.
                            selection.append("chipid").append("=").append(chipId);

                            Cursor cursor = cr.query(LocationMarkData.CONTENT_URI,
                                    new String[]{"_id", "upstatus"},
                                    selection.toString(), null, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                // update
                                if (cursor.getInt(1) == LocationMarkData.UP_OK) {
                                    Uri uri = ContentUris.withAppendedId(LocationMarkData.CONTENT_URI, cursor.getLong(0));
                                    cr.update(uri, values, null, null);
                                }
                            } else {
                                //insert
                                cr.insert(LocationMarkData.CONTENT_URI, values);
                            }
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                }
                // Reached only when the list had at least one entry, after every entry is merged.
                app.locMarkCheck = true;
                app.saveLocMark();
            }

            @Override
            protected void ResultError(String token, int errCd, String errMsg) {
                app.saveToken(token, errCd);
            }
        };
        apiLMList.setParam(app.mineniaId, app.themeId).exec(app.rqueue, app.token, TAG_API_LM_LIST);
        return true;
    }
}
