/*
 * Defines the provider URI, MIME types and column names for location marks, plus a Parcelable
 * record of one mark (ids, title, Scope, last date and update value). The list screen uses this
 * record to pass a mark through a Bundle to its saver.
 */
package com.minenia.cruise.android;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class LocationMarkData
implements BaseColumns, Parcelable {
	static final String CONTENT_PATH = "locationmark";
	static final String CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.minenia.cruise."+CONTENT_PATH;
	static final String CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.minenia.cruise."+CONTENT_PATH;
	static final Uri CONTENT_URI
	= Uri.parse("content://com.minenia.cruise.android.CruiseDBProvider/"+CONTENT_PATH);

	static final String F_CHIP_ID = "chipid";
	static final String F_TITLE = "title";
	static final String F_ADDRESS = "address";
	static final String F_LATITUDE = "latitude";
	static final String F_LONGITUDE = "longitude";
	static final String F_LONGITUDE_WEST = "longitude_west";
	static final String F_LATITUDE_SOUTH = "latitude_south";
	static final String F_LONGITUDE_EAST = "longitude_east";
	static final String F_LATITUDE_NORTH = "latitude_north";
	static final String F_LAST_DATE = "lastdate";
	static final String F_UPDATE = "dataupdate";
	static final String F_UP_STATUS = "upstatus";

	static final int UP_NG = 0;
	static final int UP_OK = 1;

	/**
	 * The first ten entries match the list screen's projection in the same order; the last three
	 * add last date, update and upload status.
	 */
	static final String[] fieldNames = {
		_ID,
		F_CHIP_ID,
		F_TITLE,
		F_ADDRESS,
		F_LATITUDE,
		F_LONGITUDE,
		F_LATITUDE_NORTH,
		F_LONGITUDE_EAST,
		F_LATITUDE_SOUTH,
		F_LONGITUDE_WEST,
		F_LAST_DATE,
		F_UPDATE,
		F_UP_STATUS
	};

    static final String TAG = "LOCATION_MARK_DATA";

										long mId;
										long mChipId;
										String mTitle;

	Scope mScope;
	long mLastDate;

	long mUpdate;


	/**
	 * The empty Scope here means a freshly made record never holds a null mScope until a caller
	 * replaces it.
	 */
	public LocationMarkData() {
		mScope = new Scope();
	}

	// Parcelable
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(
			Parcel dest,
			int flags) {
		// The write order must match the read order in the Parcel constructor: id, chip id, title,
		// last date, update, Scope. Changing one without the other misreads every later field.
		dest.writeLong(mId);
		dest.writeLong(mChipId);
		dest.writeString(mTitle);
		dest.writeLong(mLastDate);
		dest.writeLong(mUpdate);
		dest.writeParcelable(mScope, flags);
	}

	public static final Parcelable.Creator<LocationMarkData> CREATOR
				= new Parcelable.Creator<LocationMarkData>() {
					public LocationMarkData createFromParcel(Parcel in) {

						return new LocationMarkData(in);
					}

					public LocationMarkData[] newArray(int size) {

						return new LocationMarkData[size];
					}
				};

	public LocationMarkData(Parcel in){
		mId = in.readLong();
		mChipId = in.readLong();
		mTitle = in.readString();
		mLastDate = in.readLong();
		mUpdate = in.readLong();
		// Scope's class loader lets readParcelable find Scope's CREATOR when unparcelling.
		mScope = in.readParcelable(Scope.class.getClassLoader());
	}

}
