// Stand-in for Play Services' LocationClient: hands on to android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager mLocationManager;
	private final ConnectionCallbacks mConnectionCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, Forwarder> mForwarders = new HashMap<LocationListener, Forwarder>();
	private boolean mConnected, mConnecting;

	private final Runnable mConnectDone = new Runnable() {
		@Override
		public void run() {
			mConnecting = false;
			mConnected = true;
			mConnectionCallbacks.onConnected(null);
		}
	};

	/**
	 * The connection never fails here (there is no service to reach), so the failed listener is
	 * not kept.
	 */
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mConnectionCallbacks = connectionCallbacks;
	}

	/** Connects asynchronously: onConnected comes on the main looper. */
	@Override
	public void connect() {
		if (!mConnected && !mConnecting) {
			mConnecting = true;
			mHandler.post(mConnectDone);
		}
	}

	/**
	 * Removes every update request; ending a connection (made or still pending) calls
	 * onDisconnected at once.
	 */
	@Override
	public void disconnect() {
		for (Forwarder f : mForwarders.values()) {
			mLocationManager.removeUpdates(f);
		}
		mForwarders.clear();
		if (mConnected || mConnecting) {
			mHandler.removeCallbacks(mConnectDone);
			mConnected = false;
			mConnecting = false;
			mConnectionCallbacks.onDisconnected();
		}
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public boolean isConnecting() {
		return mConnecting;
	}

	/** The newer of the GPS and network providers' last known fixes (the more accurate on a tie), or null. */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!mLocationManager.getAllProviders().contains(provider)) {
				continue;
			}
			Location loc = mLocationManager.getLastKnownLocation(provider);
			if (loc == null) {
				continue;
			}
			if (best == null || loc.getTime() > best.getTime()
					|| (loc.getTime() == best.getTime() && loc.getAccuracy() < best.getAccuracy())) {
				best = loc;
			}
		}
		return best;
	}

	/**
	 * Registers on the enabled providers (GPS only under PRIORITY_HIGH_ACCURACY, and network) with
	 * the request's interval; a listener already registered gets the new request instead. Like Play
	 * Services, it throws while the client is not connected yet.
	 */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		if (!mConnected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
		removeLocationUpdates(listener);
		Forwarder f = new Forwarder(listener);
		mForwarders.put(listener, f);
		if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			requestProvider(LocationManager.GPS_PROVIDER, request, f);
		}
		requestProvider(LocationManager.NETWORK_PROVIDER, request, f);
	}

	private void requestProvider(String provider, LocationRequest request, Forwarder f) {
		if (mLocationManager.getAllProviders().contains(provider) && mLocationManager.isProviderEnabled(provider)) {
			mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0f, f, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		Forwarder f = mForwarders.remove(listener);
		if (f != null) {
			mLocationManager.removeUpdates(f);
		}
	}

	/** Passes the providers' fixes on to the Play Services listener. */
	private static class Forwarder implements android.location.LocationListener {
		private final LocationListener mListener;

		Forwarder(LocationListener listener) {
			mListener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			mListener.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
