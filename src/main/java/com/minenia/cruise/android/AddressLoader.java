/*
 * Turns the latitude and longitude in the args Bundle into one address string through GPSLib, off
 * the main thread.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

public class AddressLoader extends AsyncTaskLoader<String> {
	static final String KEY_LATITUDE = "lat";
	static final String KEY_LONGITUDE = "lng";
	private GPSLib mGpsLib;
	private double mLat;
	private double mLng;
	
	public AddressLoader(Context context,Bundle args) 
	{
		super(context);
		// With null args no GPSLib is made, so loadInBackground returns null. Missing keys read as
		// 0.0.
		if(args!=null) {
			mGpsLib = GPSLib.getNewInstance(context,Locale.getDefault());
			mLat = args.getDouble(KEY_LATITUDE);
			mLng = args.getDouble(KEY_LONGITUDE);
		}
	}
	// 非同期実行(メインとは別スレッド)
	@Override
	public String loadInBackground() {
		return mGpsLib!=null?mGpsLib.geoPointToAddress(mLat,mLng):null;
	}
}
