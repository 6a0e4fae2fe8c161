package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.evrofen.lib.base.Log;

public class AddressSutekiDbSaver extends AsyncTaskLoader<Bundle> {
	static final String KEY_DB_ID = "dbId";
	static final String KEY_ADDRESS = "address";
	private Context mContext;
	private Bundle mBundle;
	private long mDbId;
	private String mAddress;
	public AddressSutekiDbSaver(Context context,Bundle args) 
	{
		super(context);
		mContext = context;
		mBundle = args;
		if(mBundle != null) {
			mDbId = args.getLong(KEY_DB_ID);
			mAddress = args.getString(KEY_ADDRESS);
		}
	}
	@Override
	public Bundle loadInBackground() {
		Log.d("SutekiLocalSaver","loadInBackground");
		Bundle result = null;
		// Only a positive id triggers an update of that SutekiData row. Without args the id stays
		// 0, so nothing is written and null is returned. The open view shows the row, so it is
		// written silently and the view's cursor keeps its order.
		if(mDbId>0){
			ContentValues values = new ContentValues();
			values.put("address",mAddress);
			Uri updateUri = ContentUris.withAppendedId(SutekiData.CONTENT_SILENT_URI,mDbId);
			int resultNum = mContext.getContentResolver().update(updateUri, values, null, null);
			// Success returns the caller's own argument bundle. Zero changed rows give null.
			if(resultNum>0) result = mBundle;
		}
		return result;
	}
}
