package com.minenia.cruise.android;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Fills a Scope from a centre and a distance, a degree or a box, and turns it into text and into
 * the position of the gallery's scope SeekBar.
 */
public final class ScopeHelper {

	/**
	 * The scope SeekBar's max (a SeekBar's default). Progress 0 is the pinpoint
	 * (CruiseConfig.SCOPE_DEGREE_MIN) and this the whole world (180 degrees), on a log scale.
	 */
	static final int PROGRESS_MAX = 100;
	static final double WORLD_DEGREE = 180d;
	/**
	 * Metres in one degree of latitude.
	 */
	static final double METRE_PER_DEGREE = 111319.49d;

	private ScopeHelper() {
	}

	/**
	 * Centres the scope on lat/lng with a radius of metres (0: the whole world); clears the address.
	 */
	static void setCenterDistance(Scope scope, double lat, double lng, float metres) {
		setCenterDegree(scope, lat, lng, metres > 0 ? metres / METRE_PER_DEGREE : WORLD_DEGREE);
	}

	/**
	 * Centres the scope on lat/lng with a radius of degree (180 or more: the whole world); clears
	 * the address.
	 */
	static void setCenterDegree(Scope scope, double lat, double lng, double degree) {
		scope.mCenterLat = lat;
		scope.mCenterLng = lng;
		scope.mAddress = "";
		setDegree(scope, degree);
	}

	/**
	 * Centres the scope on lat/lng with the given box; the radius is half the box's height.
	 * Clears the address.
	 */
	static void setSWNE(Scope scope, double lat, double lng, double south, double west,
			double north, double east) {
		scope.mCenterLat = lat;
		scope.mCenterLng = lng;
		scope.mAddress = "";
		scope.mRDegree = limitDegree((north - south) / 2d);
		scope.mSouthLat = south;
		scope.mWestLng = west;
		scope.mNorthLat = north;
		scope.mEastLng = east;
		scope.mEnabled = true;
	}

	/**
	 * SeekBar position of the scope's radius, 0 to PROGRESS_MAX.
	 */
	static int getProgress(Scope scope) {
		if (scope.mRDegree >= WORLD_DEGREE) {
			return PROGRESS_MAX;
		}
		if (scope.mRDegree <= CruiseConfig.SCOPE_DEGREE_MIN) {
			return 0;
		}
		double p = PROGRESS_MAX * Math.log(scope.mRDegree / CruiseConfig.SCOPE_DEGREE_MIN)
				/ Math.log(WORLD_DEGREE / CruiseConfig.SCOPE_DEGREE_MIN);
		return (int) Math.min(PROGRESS_MAX, Math.max(0, Math.round(p)));
	}

	/**
	 * Sets the radius from a SeekBar position and keeps the centre and the address.
	 */
	static void changeScopeByProgress(Scope scope, int progress) {
		double degree;
		if (progress >= PROGRESS_MAX) {
			degree = WORLD_DEGREE;
		} else if (progress <= 0) {
			degree = CruiseConfig.SCOPE_DEGREE_MIN;
		} else {
			degree = CruiseConfig.SCOPE_DEGREE_MIN
					* Math.pow(WORLD_DEGREE / CruiseConfig.SCOPE_DEGREE_MIN, (double) progress / PROGRESS_MAX);
		}
		setDegree(scope, degree);
	}

	/**
	 * The radius as text: metres below 1 km, else km with the given number of decimals, or the
	 * whole world.
	 */
	static String getDistanceToString(Context context, Scope scope, int digits) {
		if (scope.mRDegree >= WORLD_DEGREE) {
			return context.getString(R.string.scope_world);
		}
		double metres = scope.mRDegree * METRE_PER_DEGREE;
		if (metres < 1000d) {
			return context.getString(R.string.scope_distance_m, String.valueOf(Math.round(metres)));
		}
		String km = new BigDecimal(metres / 1000d).setScale(digits, RoundingMode.HALF_UP).toPlainString();
		return context.getString(R.string.scope_distance_km, km);
	}

	/**
	 * The gallery's message line: the address, or the centre's coordinates, and the radius.
	 */
	static String toString(Context context, Scope scope) {
		String place;
		if (!TextUtils.isEmpty(scope.mAddress)) {
			place = scope.mAddress;
		} else {
			String sLat = new BigDecimal(scope.mCenterLat).setScale(4, RoundingMode.HALF_UP).toPlainString();
			String sLng = new BigDecimal(scope.mCenterLng).setScale(4, RoundingMode.HALF_UP).toPlainString();
			place = context.getString(R.string.scope_lat_lng, sLat, sLng);
		}
		return context.getString(R.string.scope_msg_line, place, getDistanceToString(context, scope, 2));
	}

	// Sets the radius and the box around the centre, and enables the scope.
	private static void setDegree(Scope scope, double degree) {
		scope.mRDegree = limitDegree(degree);
		if (scope.mRDegree >= WORLD_DEGREE) {
			scope.mSouthLat = -90d;
			scope.mNorthLat = 90d;
			scope.mWestLng = -180d;
			scope.mEastLng = 180d;
		} else {
			scope.mSouthLat = Math.max(-90d, scope.mCenterLat - scope.mRDegree);
			scope.mNorthLat = Math.min(90d, scope.mCenterLat + scope.mRDegree);
			// A degree of longitude shrinks with the cosine of the latitude.
			double cos = Math.cos(Math.toRadians(scope.mCenterLat));
			double rLng = cos > 0 ? scope.mRDegree / cos : 180d;
			scope.mWestLng = Math.max(-180d, scope.mCenterLng - rLng);
			scope.mEastLng = Math.min(180d, scope.mCenterLng + rLng);
		}
		scope.mEnabled = true;
	}

	private static double limitDegree(double degree) {
		if (degree >= WORLD_DEGREE) {
			return WORLD_DEGREE;
		}
		return Math.max(CruiseConfig.SCOPE_DEGREE_MIN, degree);
	}
}
