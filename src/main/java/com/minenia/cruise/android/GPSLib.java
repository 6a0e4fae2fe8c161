/*
 * Wraps a Play Services location client to hand out single or continuous position fixes, keeps the
 * best fix seen in myLocation, and also offers geocoding and Play Services availability checks. A
 * caller starts the client, then asks for a fix with reqNewLocation; the answer arrives once
 * through MyLocationChangeListener, after which the listener is cleared and, outside continuous
 * mode, updates are removed. When Wi-Fi forcing is on, network location is allowed and Wi-Fi is
 * off, a request first turns Wi-Fi on and waits for a fix with accuracy 200 or better or for the
 * retry limit. It then turns Wi-Fi off again and answers once a network is connected; comMode
 * tracks these steps and a broadcast receiver drives them. stopLocationClient ends reconnection
 * and disconnects.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSLib {
	/**
	 * Receives the answer to one reqNewLocation call.
	 */
	public interface MyLocationChangeListener {

		void onMyLocationChange(Location location);

		void onMyLocationCancel();
	}

	private LocationClient mLocationClient;
	private Context mContext;
	/**
	 * Best fix kept so far, replaced only when isBetterNewLocation prefers a new one; copies are
	 * stored and handed out so callers cannot change it.
	 */
	private Location myLocation;
	private MyLocationChangeListener mLocationChangeListener;
	private Geocoder geocoder;
	private static GPSLib mGpsLibInstance = null;
	/**
	 * mLocationReConnectFlag is set by startLocationClient and cleared by stopLocationClient, and
	 * onDisconnected reconnects while it is true; renew2WaitFlag marks a single request waiting
	 * for the client to connect.
	 */
	private boolean mLocationReConnectFlag, renew2WaitFlag;
	private boolean mWifiForceOn, mContinuousPos;

	/**
	 * ORG is the normal state; WIFI_ONING follows enabling Wi-Fi, ONED follows the enabled
	 * broadcast, OFFING follows disabling, OFFED follows the disabled broadcast, and RESETING
	 * waits for a connectivity broadcast when no network was connected yet.
	 */
	private static final int COM_MODE_ORG = 0;
	private static final int COM_MODE_RESETING = COM_MODE_ORG + 1;
	private static final int COM_MODE_WIFI_ONING = COM_MODE_RESETING + 1;
	private static final int COM_MODE_WIFI_ONED = COM_MODE_WIFI_ONING + 1;
	private static final int COM_MODE_WIFI_OFFING = COM_MODE_WIFI_ONED + 1;
	private static final int COM_MODE_WIFI_OFFED = COM_MODE_WIFI_OFFING + 1;
	private int comMode = COM_MODE_ORG;
	private int wifiRetry;
	private WifiManager wifiMng;
	private BroadcastReceiver receiver;
	/**
	 * Per-locale fallback positions returned by getDefaultLocation; each accuracy is a radius in
	 * metres wide enough to signal a rough guess.
	 */
	private static final double DEFAULT_LAT_JP = 35.689521;
	private static final double DEFAULT_LNG_JP = 139.691704;
	private static final float DEFAULT_SCP_JP = 2000000;
	private static final double DEFAULT_LAT_US = 38.897676;
	private static final double DEFAULT_LNG_US = -77.036530;
	private static final float DEFAULT_SCP_US = 2500000;
	private static final double DEFAULT_LAT_ZH = 39.916345;
	private static final double DEFAULT_LNG_ZH = 116.397155;
	private static final float DEFAULT_SCP_ZH = 2500000;
	private static final double DEFAULT_LAT_KO = 37.586608;
	private static final double DEFAULT_LNG_KO = 126.974811;
	private static final float DEFAULT_SCP_KO = 500000;
	private static final double DEFAULT_LAT_TW = 25.03360;
	private static final double DEFAULT_LNG_TW = 121.565000;
	private static final float DEFAULT_SCP_TW = 500000;
	private static final double DEFAULT_LAT = 51.476853;
	private static final double DEFAULT_LNG = -0.000500;
	private static final float DEFAULT_SCP = 25000000;
	/**
	 * Updates are asked for every 5000 ms, while the 16 ms fastest interval lets fixes requested
	 * by others arrive almost at once.
	 */
	private static final LocationRequest LC_REQUEST = LocationRequest.create()
			.setInterval(5000)
			// 5 seconds
			.setFastestInterval(16)
			// 16ms
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {

		@Override
		public void onConnected(Bundle bundle) {
			// Continuous mode always subscribes on connect; otherwise only a request left waiting
			// by reqNewLocation subscribes and then runs reqNewLocation2, which clears
			// renew2WaitFlag.
			if (mContinuousPos) {
				mLocationClient.requestLocationUpdates(LC_REQUEST, mLocationListener);
			} else if (renew2WaitFlag && mLocationChangeListener != null) {
				mLocationClient.requestLocationUpdates(LC_REQUEST, mLocationListener);
				reqNewLocation2(mLocationChangeListener);
			}
		}

		@Override
		public void onDisconnected() {
			// While started, a dropped connection is reopened; after stopLocationClient the client
			// is dropped, so the next start builds a new one.
			if (mLocationReConnectFlag) {
				if (mLocationClient != null) {
					mLocationClient.connect();
				}
			} else {
				mLocationClient = null;
			}
		}
	};

	private GooglePlayServicesClient.OnConnectionFailedListener mOnConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Toast.makeText(mContext, R.string.error_location_connect_failed, Toast.LENGTH_LONG).show();
		}
	};
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// The listener gets myLocation, which may be an older but better fix rather than the
			// one just delivered.
			if (isBetterNewLocation(location, myLocation)) {
				myLocation = new Location(location);
			}
			if (mLocationChangeListener != null) {
				// In ORG mode the first update answers and clears the listener; in the other Wi-Fi
				// steps, updates only refine myLocation.
				if (comMode == COM_MODE_ORG) {
					mLocationChangeListener.onMyLocationChange(myLocation);
					mLocationChangeListener = null;
					if (!mContinuousPos && mLocationClient != null) {
						mLocationClient.removeLocationUpdates(mLocationListener);
					}
				} else if (comMode == COM_MODE_WIFI_ONED) {
					// With a limit of 3, fixes with accuracy 350, 300 and 250 raise wifiRetry to
					// 3, and the fourth fix turns Wi-Fi off whatever its accuracy; a fix of 150
					// does so at once.
					if (location.getAccuracy() > 200 && wifiRetry < CruiseConfig.WIFI_RETRY) {
						wifiRetry++;
					} else {
						wifiRetry = 0;
						comMode = COM_MODE_WIFI_OFFING;
						// The answer waits for the disabled broadcast and then
						// wifiPosRecoverConnect.
						wifiMng.setWifiEnabled(false);
					}
				}
			}
		}

	};

	public GPSLib(Context context, Locale locale) {
		mContext = context;
		geocoder = new Geocoder(context, locale);
		wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		myLocation = null;

	}

	/**
	 * Lazily creates one shared instance; later calls ignore their context and locale and return
	 * the first one.
	 */
	public static GPSLib getNewInstance(Context context, Locale locale) {
		if (mGpsLibInstance == null) {
			mGpsLibInstance = new GPSLib(context, locale);
		}
		return mGpsLibInstance;
	}

	/**
	 * fromReNewLocationFlag is true only from reqNewLocation; when the client is already connected
	 * it subscribes and runs the request now instead of in onConnected.
	 */
	public synchronized void startLocationClient(boolean continuousPos, boolean wifiForceOn, boolean fromReNewLocationFlag) {
		mContinuousPos = continuousPos;
		mWifiForceOn = wifiForceOn;
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(mContext, mConnectionCallbacks, mOnConnectionFailedListener);
		}
		if (mLocationClient != null) {
			if (mContinuousPos) {
				if (mLocationClient.isConnected()) {
					mLocationClient.requestLocationUpdates(LC_REQUEST, mLocationListener);
				} else if (!mLocationClient.isConnecting()) {
					mLocationClient.connect();
				}
			}
			// The continuous branch may already have started connecting, so this connects only
			// when neither connected nor connecting. A client still connecting takes a waiting
			// request in onConnected.
			if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
				mLocationClient.connect();
			} else {
				if (fromReNewLocationFlag && mLocationClient.isConnected()) {
					mLocationClient.requestLocationUpdates(LC_REQUEST, mLocationListener);
					// Runs with the listener stored by reqNewLocation.
					reqNewLocation2(mLocationChangeListener);
				}
			}
		}

		// Set after connecting so that a later drop reconnects.
		mLocationReConnectFlag = true;
	}

	/**
	 * Cancels any pending request and its Wi-Fi steps, then stops updates; the client stays
	 * connected.
	 */
	public synchronized void pauseLocationClient() {
		cancelNewLocation();
		if (mLocationClient != null && mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(mLocationListener);
		}
	}

	/**
	 * The flag is cleared before disconnecting so that onDisconnected drops the client instead of
	 * reconnecting.
	 */
	public synchronized void stopLocationClient() {
		mLocationReConnectFlag = false;
		pauseLocationClient();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	public synchronized Location getCurrentLocation() {
		return getCurrentLocation(false);
	}

	/**
	 * Merges the client's last known fix into myLocation and returns a copy; with nothing known it
	 * returns the locale default when backDefault is true, else null.
	 */
	public synchronized Location getCurrentLocation(boolean backDefault) {
		Location loc = null;
		if (mLocationClient != null && mLocationClient.isConnected()) {
			loc = mLocationClient.getLastLocation();
		}
		if (isBetterNewLocation(loc, myLocation)) {
			myLocation = new Location(loc);
		}
		if (myLocation != null) {
			return new Location(myLocation);
		} else {
			if (backDefault) {
				return getDefaultLocation();
			} else {
				return null;
			}
		}
	}

	/**
	 * Locale.getDefault must equal a constant exactly, so for example en_GB matches none and gets
	 * the last fallback with accuracy 25,000,000 m.
	 */
	public synchronized static Location getDefaultLocation() {
		Location loc = new Location("DEFAUT");
		Locale lo = Locale.getDefault();
		if (lo.equals(Locale.US)) {
			loc.setLatitude(DEFAULT_LAT_US);
			loc.setLongitude(DEFAULT_LNG_US);
			loc.setAccuracy(DEFAULT_SCP_US);
		} else if (lo.equals(Locale.JAPAN) || lo.equals(Locale.JAPANESE)) {
			loc.setLatitude(DEFAULT_LAT_JP);
			loc.setLongitude(DEFAULT_LNG_JP);
			loc.setAccuracy(DEFAULT_SCP_JP);
		} else if (lo.equals(Locale.TAIWAN) || lo.equals(Locale.TRADITIONAL_CHINESE)) {
			loc.setLatitude(DEFAULT_LAT_TW);
			loc.setLongitude(DEFAULT_LNG_TW);
			loc.setAccuracy(DEFAULT_SCP_TW);
		} else if (lo.equals(Locale.CHINA) || lo.equals(Locale.CHINESE) || lo.equals(Locale.SIMPLIFIED_CHINESE)) {
			loc.setLatitude(DEFAULT_LAT_ZH);
			loc.setLongitude(DEFAULT_LNG_ZH);
			loc.setAccuracy(DEFAULT_SCP_ZH);
		} else if (lo.equals(Locale.KOREA) || lo.equals(Locale.KOREAN)) {
			loc.setLatitude(DEFAULT_LAT_KO);
			loc.setLongitude(DEFAULT_LNG_KO);
			loc.setAccuracy(DEFAULT_SCP_KO);
		} else {
			loc.setLatitude(DEFAULT_LAT);
			loc.setLongitude(DEFAULT_LNG);
			loc.setAccuracy(DEFAULT_SCP);
		}
		return loc;
	}

	/**
	 * In continuous mode updates already flow, so the listener is armed directly; otherwise the
	 * listener is stored, marked waiting, and the client started so the request runs now or in
	 * onConnected.
	 */
	public synchronized void reqNewLocation(MyLocationChangeListener listener) {
		if (mContinuousPos) {
			reqNewLocation2(listener);
		} else {
			mLocationChangeListener = listener;
			renew2WaitFlag = true;
			startLocationClient(mContinuousPos, mWifiForceOn, true);
		}
	}

	/**
	 * Wi-Fi is forced only when forcing is on, the network provider is allowed
	 * (getEnableLocationService gives 2 or 3) and Wi-Fi is off; otherwise the listener is just
	 * armed in ORG mode.
	 */
	private synchronized void reqNewLocation2(MyLocationChangeListener listener) {
		mLocationChangeListener = listener;
		renew2WaitFlag = false;
		comMode = COM_MODE_ORG;
		if (!mWifiForceOn || getEnableLocationService() < 2 || wifiMng.isWifiEnabled()) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The old receiver is unregistered so that only one is registered at a time.
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
					final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						// Each broadcast advances comMode only from its expected previous step, so
						// stray Wi-Fi changes do not move the sequence.
						if (comMode == COM_MODE_WIFI_ONING) {
							comMode = COM_MODE_WIFI_ONED;
						}
					} else if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
						if (comMode == COM_MODE_WIFI_OFFING) {
							comMode = COM_MODE_WIFI_OFFED;
							wifiPosRecoverConnect();
						}
					}
				} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// In RESETING, every connectivity change retries until a network is connected.
					if (comMode == COM_MODE_RESETING) {
						wifiPosRecoverConnect();
					}
				}
			}
		};
		mContext.registerReceiver(receiver, filter);
		comMode = COM_MODE_WIFI_ONING;
		wifiMng.setWifiEnabled(true);
	}

	/**
	 * Once a network is connected after Wi-Fi went off, returns to ORG, drops the receiver and
	 * answers the listener with the client's last location, or myLocation without a client; with
	 * no network connected it waits in RESETING.
	 */
	private synchronized void wifiPosRecoverConnect() {
		final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			if (comMode == COM_MODE_RESETING || comMode == COM_MODE_WIFI_OFFED) {
				comMode = COM_MODE_ORG;
				if (receiver != null) {
					try {
						mContext.unregisterReceiver(receiver);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} finally {
						receiver = null;
					}
				}
				if (mLocationChangeListener != null) {
					mLocationChangeListener.onMyLocationChange(
							mLocationClient != null ? mLocationClient.getLastLocation() : myLocation);
					// Answered once, as in ORG mode.
					mLocationChangeListener = null;
					if (!mContinuousPos && mLocationClient != null) {
						mLocationClient.removeLocationUpdates(mLocationListener);
					}
				}
			}
		} else {
			comMode = COM_MODE_RESETING;
		}
	}

	/**
	 * Drops the listener and receiver, so a request in progress is never answered.
	 */
	public synchronized void cancelNewLocation() {
		mLocationChangeListener = null;
		if (receiver != null) {
			try {
				mContext.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				receiver = null;
			}
		}
		// Wi-Fi is switched off and the state reset only when a sequence is under way and Wi-Fi is
		// still on.
		if (comMode != COM_MODE_ORG && wifiMng.isWifiEnabled()) {
			wifiMng.setWifiEnabled(false);
			comMode = COM_MODE_ORG;
			wifiRetry = 0;
		}
	}

	/**
	 * A fix newer by more than LOCATION_UPDATE_TERM wins and one older by more loses; otherwise
	 * accuracy decides. For example, a fix 1 s newer within the term, accuracy 30 against 20, is
	 * less accurate by 10 and wins only from the same provider with 10 not above
	 * LOCATION_UPDATE_ACURACY.
	 */
	private synchronized static boolean isBetterNewLocation(Location newLocation, Location currentLocation) {
		if (newLocation == null) {
			return false;
		}
		if (currentLocation == null) {
			// A new location is always better than no location
			return true;
		}
		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - currentLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > CruiseConfig.LOCATION_UPDATE_TERM;
		boolean isSignificantlyOlder = timeDelta < -CruiseConfig.LOCATION_UPDATE_TERM;
		boolean isNewer = timeDelta > 0;

		// If the new location is significantly newer than the current one, use
		// the new location because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
		} else {
			if (isSignificantlyOlder) {
				return false;
			}
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > (int) CruiseConfig.LOCATION_UPDATE_ACURACY;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = (newLocation.getProvider() == null) ? (currentLocation.getProvider() == null) : newLocation.getProvider().equals(currentLocation.getProvider());
		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans the allowed-providers setting by substring and adds 1 for GPS and 2 for network,
	 * giving 0 to 3.
	 */
	public synchronized int getEnableLocationService() {
		String mLsStatus = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		int ck = 0;
		if (mLsStatus.indexOf(LocationManager.GPS_PROVIDER, 0) >= 0) {
			ck++;
		}
		if (mLsStatus.indexOf(LocationManager.NETWORK_PROVIDER, 0) >= 0) {
			ck += 2;
		}
		return ck;
	}

	public synchronized String geoPointToAddress(double latitude, double longitude) {
		// Out-of-range coordinates return an empty string without calling the geocoder.
		if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		List<Address> addressList = null;
		// Up to four attempts with waits of 0, 200, 400 and 600 ms; the loop stops at the first
		// non-null list, even an empty one.
		for (int times = 0; times < 4; times++) { // each retry waits times * 200msec
			addressList = geoCall(latitude, longitude, times);
			if (addressList != null) {
				break;
			}
		}
		if (addressList != null && addressList.size() > 0) {
			for (Address address : addressList) {
				int idx = address.getMaxAddressLineIndex();
				// Address line 0 is skipped and the remaining lines are joined with no separator;
				// line 0 is taken when it is the only one.
				for (int i = 1; i <= idx; i++) {
					sb.append(address.getAddressLine(i));
				}
				if (idx == 0) {
					sb.append(address.getAddressLine(0));
				}
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Returns null on IOException so that the caller retries; an interrupted sleep is swallowed
	 * and the lookup still made, asking for at most one result.
	 */
	private synchronized List<Address> geoCall(double latitude, double longitude, int times) {
		List<Address> addressList = null;
		try {
			if (times > 0) {
				try {
					Thread.sleep(times * 200);
				} catch (InterruptedException ex) {
				}
			}
			addressList = geocoder.getFromLocation(latitude, longitude, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return addressList;
	}

	/**
	 * Returns null when the lookup throws IOException.
	 */
	public synchronized List<Address> queryToAddressList(String locationName, int maxResults) {
		try {
			return geocoder.getFromLocationName(locationName, maxResults);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * When Play Services is unavailable, a user-recoverable error shows the library's dialog with
	 * the given request code; cancelling it, or an unrecoverable error, shows a toast and finishes
	 * the activity.
	 */
	public synchronized void checkGooglePlayService(final Activity activity, int REQUEST_CODE_RECOVER_PLAY_SERVICES) {
		int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (retCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(retCode)) {
				GooglePlayServicesUtil.getErrorDialog(retCode, activity, REQUEST_CODE_RECOVER_PLAY_SERVICES, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						String emsg = activity.getString(R.string.error_google_paly_service);
						Toast.makeText(activity, emsg, Toast.LENGTH_LONG).show();
						activity.finish();
					}
				}).show();
			} else {
				String emsg = activity.getString(R.string.error_google_paly_service);
				Toast.makeText(activity, emsg, Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
	}

	/**
	 * True only when availability is SUCCESS.
	 */
	public synchronized boolean isGooglePlayServiceEnabled(Context context) {
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
	}
}
