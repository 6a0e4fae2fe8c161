// Stand-in for Play Services' LocationRequest: interval and priority of a location update request.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	// the default priority; only network fixes are asked for under it
	static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mInterval = 3600000L;
	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	/**
	 * The fastest interval caps fixes that other apps' requests would bring in. LocationClient
	 * here gets fixes only from this request's own providers at its interval, so there are none
	 * to hold back and the value is not kept.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	long getInterval() {
		return mInterval;
	}

	int getPriority() {
		return mPriority;
	}
}
