/*
 * Pages through a Cursor of Suteki rows, building one PictureViewSutekiFragment per position from
 * fixed column indexes. It keeps a map from position to fragment, so callers can reach live pages
 * with getFragment. When a row lacks a medium image path, or else an address, getItem asks the
 * listener to fetch it, passing the db id and the position. swapCursor sets the rows and refreshes
 * the page count.
 */
package com.minenia.cruise.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

public class PictureViewSutekiPageAdapter extends FragmentStatePagerAdapter {
	static int POS_INI = 0;
	static String KEY_POS = "POS";
	/** データカーソル */
	private Cursor cursor;
	private SparseArray<Fragment> mFragmentMap;
	/**
	 * Passed to each fragment as its last visit time for the NEW mark.
	 */
	private long mLastUpdate;
	private SutekiPageAdapterListener mListener;

	public PictureViewSutekiPageAdapter(FragmentManager fm, SutekiPageAdapterListener listener, long lastupdate) {
		super(fm);
		mListener = listener;
		mFragmentMap = new SparseArray<Fragment>();
		mLastUpdate = lastupdate;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fg = null;
		// A null cursor or an out-of-range position returns null.
		if (cursor != null && 0 <= position && position < cursor.getCount()) {
			cursor.moveToPosition(position);
			// Columns: 0 db id, 1 chip id, 2 mark date, 3 small, 4 medium and 5 source paths, 6
			// latitude, 7 longitude, 8 comment, 9 view count, 10 Suteki count, 11 own Suteki id,
			// 12 create date, 13 update, 14 star, 15 address; the query must keep this order.
			long dbId = cursor.getLong(0);
			long cruiseChipId = cursor.getLong(1);
			double lat = cursor.getDouble(6);
			double lng = cursor.getDouble(7);
			String netM = cursor.getString(4);
			String addr = cursor.getString(15);
			fg = PictureViewSutekiFragment.newInstance(
					dbId, 
					cruiseChipId, 
					cursor.getLong(2), 
					cursor.getString(3), netM, cursor.getString(5), 
					lat, lng, 
					cursor.getString(8), 
					cursor.getLong(9), cursor.getInt(10), cursor.getLong(11), 
					cursor.getLong(12), cursor.getLong(13), mLastUpdate, cursor.getInt(14), 
					addr);
			mFragmentMap.put(position, fg);
			// 画像パスがなければチップ情報、住所がなければ住所を要求
			if (TextUtils.isEmpty(netM)) {
				if (mListener != null) 
					mListener.onRequestChipInfo(dbId, cruiseChipId, position);
			} else {
				if (TextUtils.isEmpty(addr)) {
					if (mListener != null) 
						mListener.onRequestAddress(dbId, lat, lng, position);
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
		// The state adapter can return a fragment it already holds without calling getItem, so the
		// fragment is recorded here as well.
		Object obj = super.instantiateItem(container, position);
		if (obj instanceof Fragment) {
			mFragmentMap.put(position, (Fragment) obj);
		}
		return obj;
	}

	public Fragment getFragment(int position) {
		return mFragmentMap.get(position);
	}

	public void swapCursor(Cursor cursor) {
		// Passing the same cursor again is ignored and triggers no refresh.
		if (this.cursor != cursor) {
			// カーソルセット
			this.cursor = cursor;
			notifyDataSetChanged();
		}
	}

	public Cursor getCursor() {
		return cursor;
	}

	public interface SutekiPageAdapterListener {
		public void onRequestChipInfo(long dbId, long chipId, int position);
		public void onRequestAddress(long dbId, double lat, double lng, int position);
	}
}
