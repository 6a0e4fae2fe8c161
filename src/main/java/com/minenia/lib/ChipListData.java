package com.minenia.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chip of ApiChipList's list, parcelable so a block can travel to ShareSyncSaver in a Bundle.
 * mLinkChipId is the linked chip (for a share: its copy in the cruise book), 0 when none;
 * mSutekiMyId is the caller's suteki id on it (0 when none). Dates are epoch millis.
 */
public class ChipListData implements Parcelable {
	public long mChipId;
	public long mLinkChipId;
	public long mMarkingDate;
	public String mDetail;
	public double mLatitude;
	public double mLongitude;
	public String mThumbnailSmall;
	public String mThumbnailMedium;
	public String mThumbnailOriginal;
	public long mViewCount;
	public int mSutekiCount;
	public long mSutekiMyId;
	public int mStar;
	public long mCreateDate;
	public long mUpdate;

	public ChipListData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mChipId);
		dest.writeLong(mLinkChipId);
		dest.writeLong(mMarkingDate);
		dest.writeString(mDetail);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeString(mThumbnailSmall);
		dest.writeString(mThumbnailMedium);
		dest.writeString(mThumbnailOriginal);
		dest.writeLong(mViewCount);
		dest.writeInt(mSutekiCount);
		dest.writeLong(mSutekiMyId);
		dest.writeInt(mStar);
		dest.writeLong(mCreateDate);
		dest.writeLong(mUpdate);
	}

	// Read in the order writeToParcel writes.
	public ChipListData(Parcel in) {
		mChipId = in.readLong();
		mLinkChipId = in.readLong();
		mMarkingDate = in.readLong();
		mDetail = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mThumbnailSmall = in.readString();
		mThumbnailMedium = in.readString();
		mThumbnailOriginal = in.readString();
		mViewCount = in.readLong();
		mSutekiCount = in.readInt();
		mSutekiMyId = in.readLong();
		mStar = in.readInt();
		mCreateDate = in.readLong();
		mUpdate = in.readLong();
	}

	public static final Parcelable.Creator<ChipListData> CREATOR = new Parcelable.Creator<ChipListData>() {
		public ChipListData createFromParcel(Parcel source) {
			return new ChipListData(source);
		}

		public ChipListData[] newArray(int size) {
			return new ChipListData[size];
		}
	};
}
