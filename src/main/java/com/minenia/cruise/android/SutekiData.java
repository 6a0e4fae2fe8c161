package com.minenia.cruise.android;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * URIs of the suteki_tbl rows (photos I gave a suteki) and a Parcelable holder for one row.
 */
public class SutekiData implements BaseColumns, Parcelable {

	static final String CONTENT_PATH = "suteki";
	/** "suteki_silent": the same table, but writes post no change notice. */
	static final String CONTENT_SILENT_PATH = CONTENT_PATH + "_silent";
	static final Uri CONTENT_URI = Uri
			.parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CONTENT_PATH);
	static final Uri CONTENT_SILENT_URI = Uri
			.parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CONTENT_SILENT_PATH);

	long mId;				// _id
	long mCruiseChipId;		// chip_id
	String mComment;		// comment
	double mLatitude;		// latitude
	double mLongitude;		// longitude
	String mNetThumbnailPath;	// net_img_thumbnail
	String mNetMediumPath;	// net_img_medium
	String mNetSrcPath;		// net_img_src
	long mViewCount;		// view_count
	int mSutekiCount;		// suteki_count
	long mSutekiMyId;		// suteki_myid
	long mMarkDate;			// mark_date
	long mCreateDate;		// create_date
	long mUpdate;			// up_date
	int mStar;				// star
	String mAddress;		// address

	public SutekiData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * SutekiData(Parcel) reads the fields back in this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeLong(mCruiseChipId);
		dest.writeString(mComment);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeString(mNetThumbnailPath);
		dest.writeString(mNetMediumPath);
		dest.writeString(mNetSrcPath);
		dest.writeLong(mViewCount);
		dest.writeInt(mSutekiCount);
		dest.writeLong(mSutekiMyId);
		dest.writeLong(mMarkDate);
		dest.writeLong(mCreateDate);
		dest.writeLong(mUpdate);
		dest.writeInt(mStar);
		dest.writeString(mAddress);
	}

	public SutekiData(Parcel in) {
		mId = in.readLong();
		mCruiseChipId = in.readLong();
		mComment = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mNetThumbnailPath = in.readString();
		mNetMediumPath = in.readString();
		mNetSrcPath = in.readString();
		mViewCount = in.readLong();
		mSutekiCount = in.readInt();
		mSutekiMyId = in.readLong();
		mMarkDate = in.readLong();
		mCreateDate = in.readLong();
		mUpdate = in.readLong();
		mStar = in.readInt();
		mAddress = in.readString();
	}

	public static final Parcelable.Creator<SutekiData> CREATOR = new Parcelable.Creator<SutekiData>() {
		public SutekiData createFromParcel(Parcel source) {
			return new SutekiData(source);
		}

		public SutekiData[] newArray(int size) {
			return new SutekiData[size];
		}
	};
}
