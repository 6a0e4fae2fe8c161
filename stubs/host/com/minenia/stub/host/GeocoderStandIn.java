// Stand-in for the device's geocoding service (a Robolectric shadow of android.location.Geocoder): a small
// gazetteer that a test or the start fills with add(); names are found by their address line, points by the
// nearest entry within 20 km. Robolectric's own ShadowGeocoder lacks the name search that GPSLib calls.
package com.minenia.stub.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {
	private static final List<Address> sPlaces = new ArrayList<Address>();

	/** Adds a place whose first address line is line. */
	public static Address add(String line, double lat, double lng) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lng);
		sPlaces.add(a);
		return a;
	}

	@Resetter
	public static void reset() {
		sPlaces.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		String q = locationName.toLowerCase(Locale.ROOT);
		for (Address a : sPlaces) {
			if (found.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(q)) {
				found.add(a);
			}
		}
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		Address best = null;
		float bestDist = Float.MAX_VALUE;
		float[] d = new float[1];
		for (Address a : sPlaces) {
			Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), d);
			if (d[0] < bestDist && d[0] < 20000) {
				bestDist = d[0];
				best = a;
			}
		}
		if (best != null && maxResults > 0) {
			found.add(best);
		}
		return found;
	}
}
