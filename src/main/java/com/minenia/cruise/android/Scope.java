package com.minenia.cruise.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place and the area around it that the cruise gallery shows. ScopeHelper fills it; a new
 * Scope is disabled and has no start time.
 */
public class Scope implements Parcelable, Cloneable {

	boolean mEnabled;
	double mCenterLat;
	double mCenterLng;
	/**
	 * Half the height of the area in degrees of latitude; 180 is the whole world.
	 */
	double mRDegree;
	double mNorthLat;
	double mSouthLat;
	double mEastLng;
	double mWestLng;
	String mAddress;
	/**
	 * Time the list starts from, or CruiseConfig.NULL_TIME for now.
	 */
	long mStartTime;

	public Scope() {
		mEnabled = false;
		mRDegree = ScopeHelper.WORLD_DEGREE;
		mAddress = "";
		mStartTime = CruiseConfig.NULL_TIME;
	}

	/**
	 * Every field is a primitive or a String, so a shallow copy is enough.
	 */
	@Override
	public Scope clone() {
		Scope clone = null;
		try {
			clone = (Scope) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Scope(Parcel) reads the fields back in this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mEnabled ? 1 : 0);
		dest.writeDouble(mCenterLat);
		dest.writeDouble(mCenterLng);
		dest.writeDouble(mRDegree);
		dest.writeDouble(mNorthLat);
		dest.writeDouble(mSouthLat);
		dest.writeDouble(mEastLng);
		dest.writeDouble(mWestLng);
		dest.writeString(mAddress);
		dest.writeLong(mStartTime);
	}

	public Scope(Parcel in) {
		mEnabled = in.readInt() != 0;
		mCenterLat = in.readDouble();
		mCenterLng = in.readDouble();
		mRDegree = in.readDouble();
		mNorthLat = in.readDouble();
		mSouthLat = in.readDouble();
		mEastLng = in.readDouble();
		mWestLng = in.readDouble();
		mAddress = in.readString();
		mStartTime = in.readLong();
	}

	public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {
		public Scope createFromParcel(Parcel source) {
			return new Scope(source);
		}

		public Scope[] newArray(int size) {
			return new Scope[size];
		}
	};
}
