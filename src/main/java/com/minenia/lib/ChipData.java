package com.minenia.lib;

import org.json.JSONObject;

/**
 * One chip as ApiGetChip returns it. mThumbnail holds the image urls keyed by
 * CruiseConfig.THUMBNAIL_S, THUMBNAIL_M and PICT_ORIGINAL; mSutekiMyId is the caller's suteki
 * id on this chip (0 when none); mOwnerId is the user who shared it.
 */
public class ChipData {
	public long mChipId;
	public long mMarkingDate;
	public String mDetail;
	public JSONObject mThumbnail;
	public double mLatitude;
	public double mLongitude;
	public int mSutekiCount;
	public long mSutekiMyId;
	public long mViewCount;
	public long mCreateDate;
	public int mStar;
	public long mUpdate;
	public String mOwnerId;
}
