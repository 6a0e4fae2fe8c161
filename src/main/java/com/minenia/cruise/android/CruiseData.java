/*
 * Holds one cruise row in memory and defines the cruise table's column names along with the
 * provider URIs and MIME types for that table. The column constants and fieldNames give the SQL
 * names, and the m-prefixed fields hold one row's values; nothing here copies values between the
 * two. Rows pass between components as a Parcel, where writeToParcel and the Parcel constructor
 * must handle the fields in the same order. clone gives a shallow copy.
 */
package com.minenia.cruise.android;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class CruiseData implements BaseColumns, Cloneable, Parcelable {

	static final String TAG = "CRUISE_DATA";

	static final String KEY_CRUISE_ID = "CRUISE_ID";

	// Primary Field
	static final String F_CRUISE_CHIP_ID = "chip_id";
	static final String F_TITLE = "title";
	static final String F_MARK_DATE = "mark_date";
	static final String F_LATITUDE = "latitude";
	static final String F_LONGITUDE = "longitude";
	static final String F_COMMENT = "comment";
	static final String F_NET_THUMBNAIL = "net_img_thumbnail";
	static final String F_NET_MEDIUM = "net_img_medium";
	static final String F_NET_SRC = "net_img_src";
	static final String F_VIEW_COUNT = "view_count";
	static final String F_SUTEKI_COUNT = "suteki_count";
	static final String F_SUTEKI_MYID = "suteki_myid";
	static final String F_CREATE_DATE = "create_date";
	static final String F_UPDATE = "up_date";
	static final String F_STAR = "star";
	static final String F_SHAREUSER_ID = "share_minenia_id";

	//Other Field
	static final String F_ADDRESS = "address";

	/**
	 * Lists _ID first, then the columns, including F_ADDRESS from the other group.
	 */
	static final String[] fieldNames =
			new String[]{_ID, F_CRUISE_CHIP_ID,
			             F_TITLE,
			             F_MARK_DATE, F_LATITUDE, F_LONGITUDE, F_COMMENT,
			             F_NET_THUMBNAIL, F_NET_MEDIUM, F_NET_SRC,
			             F_VIEW_COUNT,
			             F_SUTEKI_COUNT, F_SUTEKI_MYID,
			             F_CREATE_DATE, F_UPDATE, F_STAR, F_ADDRESS, F_SHAREUSER_ID};

	// Path
	static final String CONTENT_PATH = "cruise";
	static final String CONTENT_SILENT_PATH = CONTENT_PATH + "_silent";
	static final Uri CONTENT_URI = Uri
			                               .parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CONTENT_PATH);
	/**
	 * The same URI with "cruise_silent": writes through it reach cruise_tbl, but the provider
	 * sends no change notification.
	 */
	static final Uri CONTENT_SILENT_URI = Uri
			                                      .parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CONTENT_SILENT_PATH);
	/**
	 * Gives "vnd.android.cursor.dir/vnd.minenia.cruise.cruise"; the item form differs only in the
	 * base type.
	 */
	static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.minenia.cruise.cruise";
	static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.minenia.cruise.cruise";

	long mId;
	long mCruiseChipId;
	String mTitle;
	String mComment;
	double mLatitude;
	double mLongitude;
	String mNetThumbnailPath;
	String mNetMediumPath;
	String mNetSrcPath;
	long mViewCount;
	int mSutekiCount;
	long mSutekiMyId;
	long mMarkDate;
	long mCreateDate;
	long mUpdate;
	int mStar;
	String mAddress;
	String mShareUserId;


	public CruiseData() {
	}

	@Override
	protected CruiseData clone() {
		// The class implements Cloneable, so Object.clone does not throw here. The copy is field
		// by field and shares String references with the original.
		CruiseData clone = null;
		try {
			clone = (CruiseData) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public int describeContents() {
		// Zero, because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes is the wire format. The Parcel constructor must read the same types
		// in the same order, or every later field is read from the wrong bytes.
		dest.writeLong(this.mId);
		dest.writeLong(this.mCruiseChipId);
		dest.writeString(this.mTitle);
		dest.writeString(this.mComment);
		dest.writeDouble(this.mLatitude);
		dest.writeDouble(this.mLongitude);
		dest.writeString(this.mNetThumbnailPath);
		dest.writeString(this.mNetMediumPath);
		dest.writeString(this.mNetSrcPath);
		dest.writeLong(this.mViewCount);
		dest.writeInt(this.mSutekiCount);
		dest.writeLong(this.mSutekiMyId);
		dest.writeLong(this.mMarkDate);
		dest.writeLong(this.mCreateDate);
		dest.writeLong(this.mUpdate);
		dest.writeInt(this.mStar);
		dest.writeString(this.mAddress);
		dest.writeString(this.mShareUserId);
	}

	/**
	 * Reads back what writeToParcel wrote, in the same order; a new field must be added at the
	 * same position in both methods.
	 */
	public CruiseData(Parcel in) {
		this.mId = in.readLong();
		this.mCruiseChipId = in.readLong();
		this.mTitle = in.readString();
		this.mComment = in.readString();
		this.mLatitude = in.readDouble();
		this.mLongitude = in.readDouble();
		this.mNetThumbnailPath = in.readString();
		this.mNetMediumPath = in.readString();
		this.mNetSrcPath = in.readString();
		this.mViewCount = in.readLong();
		this.mSutekiCount = in.readInt();
		this.mSutekiMyId = in.readLong();
		this.mMarkDate = in.readLong();
		this.mCreateDate = in.readLong();
		this.mUpdate = in.readLong();
		this.mStar = in.readInt();
		this.mAddress = in.readString();
		this.mShareUserId = in.readString();
	}

	/**
	 * The static field Parcelable requires for rebuilding instances; newArray only allocates an
	 * array of nulls.
	 */
	public static final Parcelable.Creator<CruiseData> CREATOR = new Parcelable.Creator<CruiseData>() {
		public CruiseData createFromParcel(Parcel source) {
			return new CruiseData(source);
		}

		public CruiseData[] newArray(int size) {
			return new CruiseData[size];
		}
	};
}
