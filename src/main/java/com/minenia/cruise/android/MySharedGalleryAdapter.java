/*
 * Binds rows of a shared-item cursor to SharedItemView cells, reading ten named columns and
 * loading a thumbnail for each cell. Column indexes are looked up whenever a non-null cursor
 * arrives, through the constructor or swapCursor, and are reused for every row. Taps go to a
 * listener set from outside; a long press only raises a flag, and the click that follows is
 * reported as a long click. Thumbnails come from a local file through the shared ImageLoader, and
 * the listener is asked to fetch a network image when the local path is empty or the load fails.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MySharedGalleryAdapter extends SimpleCursorAdapter {
	static final int MODE_TIMELINE = 0;
	static final int MODE_SUTEKI = 1;

	private final LayoutInflater mLayoutInflater;
	private final Context mContext;
	private final int mLayout;
	/**
	 * Kept alongside the superclass's cursor so getView can read rows with the cached indexes.
	 */
	private Cursor mCursor;
	private ImageLoader mImageLoader;

	/**
	 * Column positions cached by setupCursorIndex; they match only the cursor they were read from.
	 */
	private int mIdIndex;
	private int mCruiseChipIdIndex;
	private int mMyChipIdIndex;
	private int mUpStatusIndex;
	private int mMarkDateIndex;
	private int mCommentIndex;
	private int mDevThumbnailIndex;
	private int mNetThumbnailIndex;
	private int mViewCountIndex;
	private int mSutekiCountIndex;

	/**
	 * Starts at MODE_TIMELINE, because an int field defaults to 0.
	 */
	private int mMode;

	protected MySharedGalleryAdapterListener mListener;

	public void setMySharedGalleryAdapterListener(MySharedGalleryAdapterListener l) {
		mListener = l;
	}

	public interface MySharedGalleryAdapterListener {
		public void onSharedItemClick(SharedItemView sdv);

		public void onSharedItemLongClick(SharedItemView sdv);

		public void onSharedItemGetNetImg(final long id, String netUrl,
				ImageView imgView);
	}

	/**
	 * Stored in the row view's tag, so a recycled view gets its SharedItemView back without
	 * calling findViewById again.
	 */
	public final class ViewHolder {
		public long id;
		public SharedItemView shiView;
	}

	public MySharedGalleryAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		mContext = context;
		mLayout = layout;
		mLayoutInflater = LayoutInflater.from(mContext);
		mCursor = c;

		if (mCursor != null) {
			setupCursorIndex();
		}

		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// The indexes are refreshed before super.swapCursor, which notifies the list, so rows
		// drawn afterwards use positions that match the new cursor.
		mCursor = cursor;

		if (mCursor != null) {
			setupCursorIndex();
		}

		return super.swapCursor(cursor);
	}

	private void setupCursorIndex() {
		mIdIndex = mCursor.getColumnIndex("_id");
		mCruiseChipIdIndex = mCursor.getColumnIndex("link_chip_id");
		mMyChipIdIndex = mCursor.getColumnIndex("chip_id");
		mUpStatusIndex = mCursor.getColumnIndex("up_status");
		mMarkDateIndex = mCursor.getColumnIndex("mark_date");
		mCommentIndex = mCursor.getColumnIndex("comment");
		mDevThumbnailIndex = mCursor.getColumnIndex("dvt_img_thumbnail");
		mNetThumbnailIndex = mCursor.getColumnIndex("net_img_thumbnail");
		mViewCountIndex = mCursor.getColumnIndex("view_count");
		mSutekiCountIndex = mCursor.getColumnIndex("suteki_count");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View result = null;
		final ViewHolder holder;

		// If the cursor cannot move to this position, the method returns null.
		if (mCursor.moveToPosition(position)) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mLayout, null);
				holder = new ViewHolder();
				holder.shiView = (SharedItemView) convertView
						.findViewById(R.id.loSharedItemView);

				// a click that follows a long press is reported as a long click
				holder.shiView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (holder.shiView.mLongFlag) {
							holder.shiView.mLongFlag = false;
							if (mListener != null) {
								mListener
										.onSharedItemLongClick((SharedItemView) v);
							}
						} else if (mListener != null) {
							mListener.onSharedItemClick((SharedItemView) v);
						}
					}
				});

				holder.shiView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						holder.shiView.mLongFlag = true;
						// Returning false leaves the press unconsumed, so the view still receives
						// a click on release, and the click listener above turns that click into a
						// long click.
						return false;
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			long shareId = mCursor.getLong(mIdIndex);
			long cruiseId = mCursor.getLong(mCruiseChipIdIndex);
			long myId = mCursor.getLong(mMyChipIdIndex);
			int upstatus = mCursor.getInt(mUpStatusIndex);
			long markDate = mCursor.getLong(mMarkDateIndex);
			String comment = mCursor.getString(mCommentIndex);
			String devThumbUrl = mCursor.getString(mDevThumbnailIndex);
			String netThumbUrl = mCursor.getString(mNetThumbnailIndex);
			long viewCount = mCursor.getLong(mViewCountIndex);
			int sutekiCount = mCursor.getInt(mSutekiCountIndex);

			// Only whether a comment exists reaches the cell, not its text.
			boolean hasComment = !TextUtils.isEmpty(comment);

			loadToImgView(shareId, devThumbUrl, netThumbUrl, holder.shiView.mImg, 0);

			holder.shiView.setValues(position, shareId, cruiseId, myId, upstatus,
					markDate, hasComment, viewCount, sutekiCount, mMode);

			result = convertView;
		}

		return result;
	}

	public void setMode(int mode) {
		// Unknown values fall back to MODE_TIMELINE; for example, setMode(5) shows the timeline
		// mode.
		switch (mode) {
		case MODE_TIMELINE:
			mMode = mode;
			break;
		case MODE_SUTEKI:
			mMode = mode;
			break;
		default:
			mMode = MODE_TIMELINE;
			break;
		}

		// Redraws the list so every visible cell gets the new mode.
		notifyDataSetChanged();
	}

	/**
	 * A cancelled local load is retried once (retry 0 to 1), then a placeholder is shown; neither
	 * happens once the view has been recycled for another row. A failed local load goes to the
	 * network listener. mListener must be set whenever the local path is empty or a load fails.
	 */
	private void loadToImgView(final long shareId, final String localPath,
			final String netPath, final ImageView iv, final int retry) {
		// Clears the previous bitmap before an asynchronous load, so a stale image is not shown
		// meanwhile. The tag names the row the view now loads for.
		iv.setImageBitmap(null);
		iv.setTag(shareId);

		if (TextUtils.isEmpty(localPath)) {
			mListener.onSharedItemGetNetImg(shareId, netPath, iv);
		} else {
			// ImageLoader takes a URI, so the raw file path gets a file scheme prefix.
			String dev_thumbnail_path = "file://" + localPath;

			mImageLoader.displayImage(dev_thumbnail_path, iv,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							// A view recycled for another row cancels this load: that row's load
							// owns the view now.
							if (!Long.valueOf(shareId).equals(iv.getTag())) {
								return;
							}
							if (retry == 0) {
								loadToImgView(shareId, localPath, netPath,
										(ImageView) view, retry + 1);
							}else{
								iv.setImageResource(R.drawable.noimg_small_red);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// Unlike a cancelled load, a failed load hands off to the network
							// listener without checking the tag and without retrying.
							mListener.onSharedItemGetNetImg(shareId, netPath, iv);
						}
					});
		}

	}

}
