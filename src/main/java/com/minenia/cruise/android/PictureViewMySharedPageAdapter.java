/*
 * Supplies one page per row of a cursor of the user's shared pictures. getItem reads a row by
 * column index, builds a PictureViewMySharedFragment, and asks the listener to fetch missing image
 * data, coordinates or an address. A position-to-fragment map lets the host find live pages to
 * update. swapCursor replaces the data and refreshes the pager.
 */
package com.minenia.cruise.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evrofen.lib.base.Log;

public class PictureViewMySharedPageAdapter extends FragmentStatePagerAdapter {

	/**
	 * getItem calls these for rows that lack paths or coordinates, or failing that, an address.
	 */
	public interface MySharedPageAdapterListener {
		public void onRequestInfoAndImage(long shareId, long myChipId, int position, String devSmall, String devMedium, String devSrc);
		public void onRequestAddress(long shareId, double latitude, double longitude, int position);		
	}
	
	static int POS_INI = 0;
	static String KEY_POS = "POS";
	
	private Cursor cursor;
	private MySharedPageAdapterListener mListener;
	/**
	 * Filled by getItem and instantiateItem, and cleared by destroyItem.
	 */
	private SparseArray<Fragment> mFragmentMap;
	
	public PictureViewMySharedPageAdapter(FragmentManager fm, MySharedPageAdapterListener listener) {
		super(fm);
        mListener = listener;
        mFragmentMap = new SparseArray<Fragment>();
    }
	
	@Override
	public Fragment getItem(int position) {
		Fragment fg = null;
		// A null cursor or an out-of-range position returns null.
		if (cursor != null && position >= 0 && position < cursor.getCount()) {
			cursor.moveToPosition(position);			
			// Column indexes are fixed from 0 (share id) to 17 (address). Device medium and source
			// paths are at 6 and 8, net ones at 7 and 9, so the query's column order must match.
			long shareId = cursor.getLong(0);
			long cruiseChipId = cursor.getLong(1);
			long myChipId = cursor.getLong(2);
			int upstatus = cursor.getInt(3);
			long markDate = cursor.getLong(4);
			String comment = cursor.getString(5);
			
			String devM = cursor.getString(6);
			String devO = cursor.getString(8);
			
			String netM = cursor.getString(7);
			String netO = cursor.getString(9);
			
			long viewCnt = cursor.getLong(10);
			int sutekiCnt = cursor.getInt(11);
			long sutekiMyId = cursor.getLong(12);
			double lat = cursor.getDouble(13);
			double lng = cursor.getDouble(14);
			String devS = cursor.getString(15);
			int star = cursor.getInt(16);
			String address = cursor.getString(17);
			
			Log.d("Cursor Data Check", "devM:"+devM+" / latlng"+lat+" : "+lng);
			Log.d("Cursor Data Check", "netM:"+netM);
			
			// A missing device or net medium path, or both coordinates exactly 0, forces status 8
			// so the page shows the loading image. A latitude of 0 with a longitude of 12.3 does
			// not count.
			if(TextUtils.isEmpty(devM) || TextUtils.isEmpty(netM) || (lat == 0 && lng == 0)){
				upstatus = 8;
			}
			
			fg = PictureViewMySharedFragment.newInstance(shareId, cruiseChipId, myChipId, upstatus, markDate, comment, devM, devO, netM, netO, viewCnt, sutekiCnt, sutekiMyId, lat, lng, devS, star, address);
			mFragmentMap.put(position, fg);

			// Same test again: a request for info and image takes precedence, and an address is
			// requested only for an otherwise complete row.
			if(TextUtils.isEmpty(devM) || TextUtils.isEmpty(netM) || (lat == 0 && lng == 0)){
				if(mListener != null){
					mListener.onRequestInfoAndImage(shareId, myChipId, position, devS, devM, devO);
				}
			} else if (TextUtils.isEmpty(address)){
				if(mListener != null){
					mListener.onRequestAddress(shareId, lat, lng, position);
				}
			}
		}
		return fg;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mFragmentMap.remove(position);
	}
	
	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof Fragment) {
            // The FragmentManager can return a restored fragment without calling getItem, so the
            // map is updated here as well.
            mFragmentMap.put(position, (Fragment) obj);
        }
        return obj;
    }
	
	public Fragment getFragment(int position) {
        return mFragmentMap.get(position);
    }
	
    public void swapCursor(Cursor cursor) {
		// Passing the current cursor again does nothing. The old cursor is not closed here.
		if(this.cursor != cursor){
			this.cursor = cursor;
	        notifyDataSetChanged();
	        Log.d("PageAdapter", "cursor swap");
	    }
    }

    public Cursor getCursor() {
		return this.cursor;
    }
}
