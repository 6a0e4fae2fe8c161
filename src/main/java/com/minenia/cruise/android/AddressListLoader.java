/*
 * Looks up, on a loader's background thread, up to ten addresses that match a free-text query,
 * through a GPSLib made for the default locale.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.location.Address;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public class AddressListLoader extends AsyncTaskLoader<List<Address>> {
	static final String KEY_QUERY = "query";
	static final String KEY_ADDRESS_LIST = "list";
	static final int MAX_RESULTS = 10;
	private GPSLib mGpsLib;
	private String mQuery;
	
	public AddressListLoader(Context context,String query) 
	{
		super(context);
		mGpsLib = GPSLib.getNewInstance(context,Locale.getDefault());
		mQuery = query;
	}
	@Override
	public List<Address> loadInBackground() {
		List<Address> result = null;
		// An empty or null query, or no GPSLib, skips the lookup and yields null, not an empty
		// list.
		if(!TextUtils.isEmpty(mQuery)&&mGpsLib!=null){
			result = mGpsLib.queryToAddressList(mQuery, MAX_RESULTS);
		}
		return result;
	}
}
