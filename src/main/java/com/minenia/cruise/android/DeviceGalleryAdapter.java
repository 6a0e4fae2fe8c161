/*
 * Binds image rows from a MediaStore cursor to grid cells holding a DeviceGalleryItemView. getView
 * reads each row's id, date taken, location and orientation into tags on the cell and queues a
 * SetThumbnailThred job on a five-thread pool. setMode chooses what a tap does: in single mode it
 * goes to the listener, and in multi mode it toggles a checkbox. Checkbox state is kept in a map
 * keyed by image id. swapCursor clears that map and reads the column indexes again.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SimpleCursorAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceGalleryAdapter extends SimpleCursorAdapter{

	/**
	 * mMode starts at 0, so the adapter is in single mode until setMode changes it.
	 */
	private static final int MODE_SINGLE = 0;
	private static final int MODE_MULTI = 1;
	
	private final Context mContext;
	public ExecutorService mExecutorService;
	private final int mLayout;
	private final LayoutInflater mLayoutInflater;
	private Cursor mCursor;
	/**
	 * These column positions are read from each new cursor; getView expects the cursor to hold all
	 * five columns.
	 */
	private int mIdIndex;
	private int mTimeIndex;
	private int mLatIndex;
	private int mLngIndex;
	private int mOrientationIndex;
	private int mMode;
	private int mThumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
	
	protected DeviceGalleryAdapterListener mListener;
	public interface DeviceGalleryAdapterListener {
		void onDeviceGalleryThumbnailClick(View v);
	}
	
	/**
	 * Check state is keyed by image id, not by position, so it follows the image when grid cells
	 * are recycled.
	 */
	Map<Long, Boolean> mCheckMap;
	public final class ViewHolder {
		public DeviceGalleryItemView dgiView;
		/**
		 * Holds the id of the row this cell shows now. The check listener, created once per cell,
		 * writes against whatever id is here when it fires.
		 */
		public long id;
	}
	
	public DeviceGalleryAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
			int flags) {
		super(context, layout, c, from, to, flags);
		mContext = context;
		mLayout = layout;
		mLayoutInflater = LayoutInflater.from(mContext);
		mCheckMap = new HashMap<Long, Boolean>();
		mCursor = c;
		if(mCursor != null) {
			mIdIndex = mCursor.getColumnIndex(Media._ID);
			mTimeIndex = mCursor.getColumnIndex(Media.DATE_TAKEN);
			mLatIndex = mCursor.getColumnIndex(Media.LATITUDE);
			mLngIndex = mCursor.getColumnIndex(Media.LONGITUDE);
			mOrientationIndex = mCursor.getColumnIndex(Media.ORIENTATION);
		}
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point displaySize = new Point();
		disp.getSize(displaySize);
		// A quarter of the screen width picks the thumbnail size. For example, 1440 px gives 360 >
		// 290, so MINI_KIND is used; 1080 px gives 270, so MICRO_KIND is used.
		if(displaySize.x/4 > 290) {
			mThumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
		} else {
			mThumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
		}
		
	
		// At most five thumbnail jobs run at once; the rest wait in the pool's queue.
		mExecutorService = Executors.newFixedThreadPool(5);
	}
	public void setDeviceGalleryItemListener(DeviceGalleryAdapterListener l) {
		mListener = l;
	}
	
	
	@Override
	public Cursor swapCursor(Cursor c) {
		mCursor = c;
		// Ids from the old cursor must not stay checked for the new one.
		mCheckMap.clear();
		if(mCursor != null) {
			mIdIndex = mCursor.getColumnIndex(Media._ID);
			mTimeIndex = mCursor.getColumnIndex(Media.DATE_TAKEN);
			mLatIndex = mCursor.getColumnIndex(Media.LATITUDE);
			mLngIndex = mCursor.getColumnIndex(Media.LONGITUDE);
			mOrientationIndex = mCursor.getColumnIndex(Media.ORIENTATION);
		}
		return super.swapCursor(c);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// If the cursor cannot move to this position, null is returned instead of a view.
		if(mCursor.moveToPosition(position)) {
			if(convertView == null) {
				convertView = mLayoutInflater.inflate(mLayout, null);
				holder = new ViewHolder();
				holder.dgiView = (DeviceGalleryItemView)convertView.findViewById(R.id.loDeviceGalleryItem);
						
				// Listeners are attached only when a cell is inflated. They read mMode and
				// holder.id when they fire, so a reused cell follows the current mode and row.
				holder.dgiView.mFrame.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if(mMode == MODE_SINGLE) {
							if(mListener != null) {
								mListener.onDeviceGalleryThumbnailClick(v);
							}
						} else {
							holder.dgiView.mCkb.toggle();
						}
					}
				});
				holder.dgiView.mCkb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mCheckMap.put(holder.id, isChecked);
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			long id = mCursor.getLong(mIdIndex);
			long datetaken = mCursor.getLong(mTimeIndex);
			int orientation = mCursor.getInt(mOrientationIndex);
			double latitude = mCursor.getDouble(mLatIndex);
			double longitude = mCursor.getDouble(mLngIndex);
			// This is set before setChecked below, because setChecked can fire the check listener,
			// which writes to mCheckMap under holder.id.
			holder.id = id;
			// The tap listener gets this frame, so it can read the image's id, date, location and
			// rotation from these tags.
			holder.dgiView.mFrame.setTag(R.string.TAG_ID, Long.valueOf(id));
			holder.dgiView.mFrame.setTag(R.string.TAG_DATE_TAKEN, Long.valueOf(datetaken));
			holder.dgiView.mFrame.setTag(R.string.TAG_LATITUDE, Double.valueOf(latitude));
			holder.dgiView.mFrame.setTag(R.string.TAG_LONGITUDE, Double.valueOf(longitude));
			holder.dgiView.mFrame.setTag(R.string.TAG_ROTATE, Integer.valueOf(orientation));
			//数据选择
			holder.dgiView.mImg.setTag(id);
			//枠画像を一度クリアする
			holder.dgiView.mImg.setImageBitmap(null);
			if (mMode == MODE_MULTI) {
				holder.dgiView.mCkb.setEnabled(true);
				// An id with no map entry counts as unchecked.
				Boolean ckbBol = mCheckMap.get(id);
				 if(ckbBol != null && ckbBol == true) {
						holder.dgiView.mCkb.setChecked(true);
				 } else {
					 holder.dgiView.mCkb.setChecked(false);
				 }
			} else {
				holder.dgiView.mCkb.setEnabled(false);
			}
			// An image whose latitude and longitude both read 0.0 shows no checkbox.
			if(latitude == 0.0 && longitude == 0.0) {
				holder.dgiView.mCkb.setVisibility(View.GONE);
			} else {
				holder.dgiView.mCkb.setVisibility(View.VISIBLE);
			}
			// Every bind queues a new job, with this row's id, orientation and the chosen
			// thumbnail kind, for the ImageView that was just cleared and tagged with the id.
			mExecutorService.execute(new SetThumbnailThred(mContext.getContentResolver(), id, orientation, mThumbnailKind, holder.dgiView.mImg));
			return convertView;
		}
		return null;
	}
	
	/**
	 * Any value other than the two modes falls back to single mode. Rebinding the visible cells
	 * updates whether their checkboxes are enabled.
	 */
	public void setMode(int mode) {
		switch(mode) {
			case MODE_SINGLE:
			case MODE_MULTI:
				mMode = mode;
				break;
			default:
				mMode = MODE_SINGLE;
				break;
		}
		// INFO: To repaint views
		notifyDataSetChanged();
	}
}
