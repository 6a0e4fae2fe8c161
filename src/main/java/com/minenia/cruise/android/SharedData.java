package com.minenia.cruise.android;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * URIs of the shared_tbl rows (my shared photos) and a Parcelable holder for one row.
 */
public class SharedData implements BaseColumns, Parcelable {

	static final String CONTENT_PATH = "shared";
	/**
	 * "shared_silent": the same table, but writes post no change notice.
	 */
	static final String CONTENT_SILENT_PATH = CONTENT_PATH + "_silent";
	static final Uri CONTENT_URI = Uri
			.parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CONTENT_PATH);
	static final Uri CONTENT_SILENT_URI = Uri
			.parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CONTENT_SILENT_PATH);

	long mId;				// _id
	long mGalleryId;		// gallery_id: MediaStore id
	long mCruiseChipId;		// link_chip_id: chip in the cruise book
	long mMyChipId;			// chip_id: chip in my share book
	int mUpStatus;			// up_status
	long mMarkDate;			// mark_date
	String mComment;		// comment
	double mLatitude;		// latitude
	double mLongitude;		// longitude
	String mDevSrcPath;		// dev_img_src
	String mDevThumbnailPath;	// dvt_img_thumbnail
	String mDevMediumPath;	// dev_img_medium
	String mNetSrcPath;		// net_img_src
	String mNetThumbnailPath;	// net_img_thumbnail
	String mNetMediumPath;	// net_img_medium
	long mViewCount;		// view_count
	int mSutekiCount;		// suteki_count
	long mSutekiMyId;		// suteki_myid
	int mStar;				// star
	String mAddress;		// address
	long mCreateDate;		// create_date

	public SharedData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * SharedData(Parcel) reads the fields back in this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeLong(mGalleryId);
		dest.writeLong(mCruiseChipId);
		dest.writeLong(mMyChipId);
		dest.writeInt(mUpStatus);
		dest.writeLong(mMarkDate);
		dest.writeString(mComment);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeString(mDevSrcPath);
		dest.writeString(mDevThumbnailPath);
		dest.writeString(mDevMediumPath);
		dest.writeString(mNetSrcPath);
		dest.writeString(mNetThumbnailPath);
		dest.writeString(mNetMediumPath);
		dest.writeLong(mViewCount);
		dest.writeInt(mSutekiCount);
		dest.writeLong(mSutekiMyId);
		dest.writeInt(mStar);
		dest.writeString(mAddress);
		dest.writeLong(mCreateDate);
	}

	public SharedData(Parcel in) {
		mId = in.readLong();
		mGalleryId = in.readLong();
		mCruiseChipId = in.readLong();
		mMyChipId = in.readLong();
		mUpStatus = in.readInt();
		mMarkDate = in.readLong();
		mComment = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mDevSrcPath = in.readString();
		mDevThumbnailPath = in.readString();
		mDevMediumPath = in.readString();
		mNetSrcPath = in.readString();
		mNetThumbnailPath = in.readString();
		mNetMediumPath = in.readString();
		mViewCount = in.readLong();
		mSutekiCount = in.readInt();
		mSutekiMyId = in.readLong();
		mStar = in.readInt();
		mAddress = in.readString();
		mCreateDate = in.readLong();
	}

	public static final Parcelable.Creator<SharedData> CREATOR = new Parcelable.Creator<SharedData>() {
		public SharedData createFromParcel(Parcel source) {
			return new SharedData(source);
		}

		public SharedData[] newArray(int size) {
			return new SharedData[size];
		}
	};
}
