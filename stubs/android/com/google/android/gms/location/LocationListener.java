// Stand-in for Play Services' location LocationListener: receives the fixes LocationClient forwards.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
