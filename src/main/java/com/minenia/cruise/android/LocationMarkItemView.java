/*
 * A list row that inflates its layout into itself and shows a mark's title, or its address when
 * the title is empty. Below that it shows rounded coordinates and the width of the mark's box.
 * setValue stores the mark's id, bounds and address in fields that the listener later reads back
 * from the view. Taps on the row and on the edit button go to a LocationMarkItemListener set by
 * the adapter's binder.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrofen.lib.base.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LocationMarkItemView extends LinearLayout {
	public interface LocationMarkItemListener {
		public abstract void onLocationMarkItemClick(View item);
		public abstract void onLocationMarkItemEdit(View item);
	}

	/**
	 * This stays null until setLocationMarkItemListener runs, and while it is null both clicks are
	 * ignored.
	 */
	protected LocationMarkItemListener mListener;

	public void setLocationMarkItemListener(
			LocationMarkItemListener listener) {
		mListener = listener;
	}

	protected TextView 		mTxtTitle;
	protected TextView 		mTxtSub;
	protected ImageButton	btnEdit;
	protected LinearLayout mLoDelete;

	protected long			mId;
	protected long			mChipId;
	protected String 		mTitle = "";
	protected double		mLatitude;
	protected double		mLongitude;
	protected double		mLatitudeNorth;
	protected double		mLongitudeEast;
	protected double		mLatitudeSauth;
	protected double		mLongitudeWest;
	protected String 		mAddress  = "";
	protected float			mDistance;

	protected boolean isLast = false;

	public LocationMarkItemView(
			Context context) {

		this(context, null);
	}

	public LocationMarkItemView(
			Context context,
			AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public LocationMarkItemView(
			Context context,
			AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with attachToRoot true returns this view itself, so v is this
		// LocationMarkItemView, and the row click hands the listener this same view to cast.
		View v = inflater.inflate(R.layout.item_location_mark_layout, this, true);

		v.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLocationMarkItemClick(v);
				}
			}

		});

		btnEdit = (ImageButton) v.findViewById(R.id.btnLocationMarkItemEdit);
		// The edit button may be absent from the layout; when present, it passes the outer view
		// explicitly.
		if (btnEdit != null) {
			btnEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onLocationMarkItemEdit(LocationMarkItemView.this);
					}
				}

			});
		}

		mTxtTitle = (TextView) v.findViewById(R.id.txtLocationMarkItemTitle);
		mTxtSub = (TextView) v.findViewById(R.id.txtLocationMarkItemSub);

	}

	public boolean setValue(
			Context context,
			final long id,
			final long chipId,
			final String _scopeTitle,
			final String address,
			final double latitude,
			final double longitude,
			final double latitudeNorth,
			final double longitudeEast,
			final double latitudeSouth,
			final double longitudeWest
					) {
		// This returns false only when context is null, and in that case no field or text is
		// updated.
		boolean ret = false;

		if(context != null){
			ret = true;

			mId = id;
			mChipId = chipId;
			mTitle = _scopeTitle;
			mAddress = address;
			mLatitude = latitude;
			mLongitude = longitude;
			mLatitudeNorth = latitudeNorth;
			mLongitudeEast = longitudeEast;
			mLatitudeSauth = latitudeSouth;
			mLongitudeWest = longitudeWest;

			float[] results = new float[] { 0, 0, 0 };
			// This measures along the centre latitude from the west to the east longitude, giving
			// the box width in metres in results[0]. For example, 0.01 degrees of longitude at the
			// equator is about 1113 m.
			Location.distanceBetween(
					latitude,
					longitudeWest,
					latitude,
					longitudeEast,
					results);
			mDistance = results[0];

			// new BigDecimal(double) keeps the exact binary value, then HALF_UP rounds it to four
			// decimals, so 35.68123 becomes "35.6812".
			BigDecimal bLatitude = new BigDecimal(latitude);
			BigDecimal bLongitude = new BigDecimal(longitude);
			String strLatitude = bLatitude.setScale(4, RoundingMode.HALF_UP).toPlainString();
			String strLongitude = bLongitude.setScale(4, RoundingMode.HALF_UP).toPlainString();

			String strDistance;

			// The cast binds before the division, so the value is truncated, not rounded: 999.9 m
			// shows as "999m", and 1113 m or 1999 m shows as "1km".
			if(mDistance<1000){
				strDistance = String.valueOf((int)mDistance)+"m";
			}
			else{
				strDistance = String.valueOf((int)mDistance/1000)+"km";
			}

			Log.d("LMIView title", _scopeTitle);
			Log.d("LMIView address", address);

			// A null or empty title falls back to the address, so the row is not left blank.
			if(TextUtils.isEmpty(_scopeTitle)){
				mTxtTitle.setText(address);
			}
			else{
				mTxtTitle.setText(_scopeTitle);
			}
			mTxtSub.setText(context.getString(R.string.value_lat_lng_scope, strLatitude, strLongitude, strDistance));

		}
		return ret;
	}

}
