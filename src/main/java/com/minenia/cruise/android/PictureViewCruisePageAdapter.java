/*
 * Pages a cursor of cruise picture records: each row becomes a PictureViewCruiseFragment built
 * from fixed column indices 0 to 16. The fragment at each live position is kept in a SparseArray
 * so the host can reach it through getFragment. When a row lacks its medium image or its address,
 * getItem asks the listener to fetch it, passing row id and position. Data arrives only through
 * swapCursor.
 */
package com.minenia.cruise.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

public class PictureViewCruisePageAdapter extends FragmentStatePagerAdapter
{

	static int POS_INI = 0;
	static String KEY_POS = "POS";
	private CruisePageAdapterListener mListener;	
	private SparseArray<Fragment> mFragmentMap;
	private Cursor cursor;
	/**
	 * Passed unchanged to every page as its last update time, against which each row's create date
	 * decides the new mark.
	 */
	private long mLastUpdate;

	public PictureViewCruisePageAdapter(FragmentManager fm, CruisePageAdapterListener listener, long lastupdate)
	{
		super(fm);	
		this.mListener = listener;
		mFragmentMap = new SparseArray<Fragment>();
		mLastUpdate = lastupdate;
	}

	/**
	 * Returns null when no cursor is set or the position is outside its rows; moveToPosition
	 * leaves the shared cursor on this row.
	 */
	@Override
	public Fragment getItem(int position)
	{
		PictureViewCruiseFragment fg = null;
		if (cursor != null) {
			if (position >= 0 && position < cursor.getCount()) {
				cursor.moveToPosition(position);
				long dbId = cursor.getLong(0);
				long cruiseChipId = cursor.getLong(1);
				double lat = cursor.getDouble(6);
				double lng = cursor.getDouble(7);
				String netM =  cursor.getString(4);
				String addr = cursor.getString(15);
				// Columns 8 to 11 are comment, view count, suteki count and own suteki id; 13 is
				// the update time, 14 the star and 16 the share user id.
				fg = PictureViewCruiseFragment.newInstance(
						dbId,
						cruiseChipId,
						cursor.getLong(2),//markDate
						cursor.getString(3),//netSPath
						netM,//netMPath
						cursor.getString(5),//netSrcPath
						lat,
						lng,
						cursor.getString(8),
						cursor.getLong(9),
						cursor.getInt(10),
						cursor.getLong(11),
						cursor.getLong(12),//createDate
						cursor.getLong(13),
						mLastUpdate,
						cursor.getInt(14),
						addr,
						cursor.getString(16),
						position
						);
					mFragmentMap.put(position, fg);
					
					// missing image: request the chip info, otherwise request a missing address
					if (TextUtils.isEmpty(netM)) {
						if (mListener != null) mListener.onRequestChipInfo(dbId, cruiseChipId, position);
						
					} else {
						if (TextUtils.isEmpty(addr)) {
							if (mListener != null) mListener.onRequestAddress(dbId, lat, lng, position);
						}
					}
			}
		}
		return fg;
	}
	
	/**
	 * Dropping the position makes getFragment return null for pages the pager has released.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
		mFragmentMap.remove(position);
	}

	@Override
	public int getCount()
	{
		return cursor==null ? 0 : cursor.getCount();
	}

	/**
	 * Fragments restored from saved state bypass getItem, so the map is filled here as well.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Object obj = super.instantiateItem(container, position);
		if(obj instanceof Fragment)
		{
			mFragmentMap.put(position, (Fragment) obj);
		}
		return obj;
	}

	public Fragment getFragment(int position)
	{
		return mFragmentMap.get(position);
	}

	/**
	 * Notifies only for a different cursor object; passing null empties the pager.
	 */
	public void swapCursor(Cursor cursor) {
		if(this.cursor != cursor){
			this.cursor = cursor;
			notifyDataSetChanged();
		}
	}
	
	public Cursor getCursor() {
		return cursor;
	}

	public interface CruisePageAdapterListener {
	    public void onRequestChipInfo(long dbId, long chipId, int position);
	    public void onRequestAddress(long dbId, double lat, double lng, int position);
	}
}
