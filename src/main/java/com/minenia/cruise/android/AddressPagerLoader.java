/*
 * Reverse-geocodes the coordinates in the args Bundle and writes the address back into that same
 * Bundle under KEY_ADDRESS, so the caller gets its own arguments plus the result.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

public class AddressPagerLoader extends AsyncTaskLoader<Bundle> {
	static final String KEY_LATITUDE = "lat";
	static final String KEY_LONGITUDE = "lng";
	static final String KEY_ADDRESS = "address";
	private GPSLib mGpsLib;
	private Bundle mBundle;
	private double mLat;
	private double mLng;
	
	public AddressPagerLoader(Context context,Bundle args) 
	{
		super(context);
		mBundle = args;
		if(mBundle != null) {
			mGpsLib = GPSLib.getNewInstance(context,Locale.getDefault());
			mLat = args.getDouble(KEY_LATITUDE);
			mLng = args.getDouble(KEY_LONGITUDE);
		}
	}
	// 非同期実行(メインとは別スレッド)
	@Override
	public Bundle loadInBackground() {
		// mGpsLib is set only when args were non-null, so this check also keeps putString off a
		// null Bundle. With null args the result is null.
		if(mGpsLib!=null) {
			String address = mGpsLib.geoPointToAddress(mLat,mLng);
			mBundle.putString(KEY_ADDRESS,address);
		}
		return mBundle;
	}
}
