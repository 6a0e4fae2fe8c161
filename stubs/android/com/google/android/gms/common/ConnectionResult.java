// Stand-in for Play Services' ConnectionResult: the result code a connection or an availability check gives.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
