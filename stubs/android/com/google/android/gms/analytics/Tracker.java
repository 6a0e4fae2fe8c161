// Stand-in for the Google Analytics Tracker: hits are written to android.util.Log, nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> mFields = new HashMap<String, String>();

	Tracker(String trackingId) {
		mFields.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		mFields.put("&cd", screenName);
	}

	/** Logs the hit's parameters together with the tracker's own fields. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		Log.i(GoogleAnalytics.TAG, "hit " + hit);
	}
}
