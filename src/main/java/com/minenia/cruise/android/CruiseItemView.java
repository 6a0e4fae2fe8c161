/*
 * One cell of the cruise grid. onFinishInflate finds the child views, so the cell has to come from
 * a layout that holds those ids. setValues fills a recycled cell for a grid position: it keeps the
 * ids and location for the listener, loads the thumbnail through Volley and picks the shown value
 * by mode. Taps and long taps go to the single CruiseItemListener.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.evrofen.lib.base.FormatUtils326;

/**
 * Cell of the cruise grid (item_cruise_view): the thumbnail, a new mark and the date or count of
 * the current view mode. Taps and long taps go to the listener.
 */
public class CruiseItemView extends FrameLayout {

	public interface CruiseItemListener {
		void onCruiseItemClick(CruiseItemView v);

		void onCruiseItemLongClick(CruiseItemView v);
	}

	protected CruiseItemListener mListener;

	public void setCruiseItemListener(CruiseItemListener listener) {
		mListener = listener;
	}

	/**
	 * Set in onFinishInflate; setValues uses it and the views below without a null check.
	 */
	protected SquareNetworkImageView mImg;
	// its tag is the negative grid position
	protected FrameLayout mFrame;
	protected TextView mTxNew;
	protected TextView mTxValue;

	/**
	 * Kept so the listener can tell from the view which item was tapped.
	 */
	protected long mId;
	protected long mChipId;
	protected double mLatitude;
	protected double mLongitude;

	public CruiseItemView(Context context) {
		this(context, null);
	}

	public CruiseItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CruiseItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Both handlers are set once here, and a listener set later is still used because
		// mListener is read at the time of the tap.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onCruiseItemClick(CruiseItemView.this);
				}
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mListener != null) {
					mListener.onCruiseItemLongClick(CruiseItemView.this);
				}
				// Returns true even without a listener, so a long tap never also counts as a tap.
				return true;
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFrame = (FrameLayout) findViewById(R.id.loCruiseItemFrame);
		mImg = (SquareNetworkImageView) findViewById(R.id.imgCruiseThumbnail);
		mTxNew = (TextView) findViewById(R.id.txCruiseItemNew);
		mTxValue = (TextView) findViewById(R.id.txCruiseItemValue);
		// green while loading or without url, yellow when the download fails
		mImg.setDefaultImageResId(R.drawable.noimg_small_green);
		mImg.setErrorImageResId(R.drawable.noimg_small_yellow);
	}

	/**
	 * Always returns true. topMargin and bottomMargin become vertical padding, which keeps the
	 * horizontal padding the layout gave. A cell counts as new when createDate is later than
	 * lastUpdate.
	 */
	public boolean setValues(ImageLoader volley, int pos, long id, long chipId,
			String thumbUrl, double lat, double lng, long markDate, long createDate,
			long viewCount, int sutekiCount, int mode, long lastUpdate,
			int topMargin, int bottomMargin) {
		mId = id;
		mChipId = chipId;
		mLatitude = lat;
		mLongitude = lng;
		// Example: position 3 is stored as Integer -3.
		mFrame.setTag(-pos);
		setPadding(getPaddingLeft(), topMargin, getPaddingRight(), bottomMargin);

		// An empty URL becomes null, so Volley shows the green default image instead of trying a
		// request.
		mImg.setImageUrl(TextUtils.isEmpty(thumbUrl) ? null : thumbUrl, volley);

		// posted after the last list update
		mTxNew.setVisibility(createDate > lastUpdate ? View.VISIBLE : View.GONE);

		// MODE_TAKE shows the mark date, MODE_SUTEKI and MODE_VIEW show counts, and MODE_POST or
		// any unknown mode shows the create date.
		switch (mode) {
			case CruiseGalleryFragment.MODE_TAKE:
				mTxValue.setText(FormatUtils326.strMatchLongDate(markDate));
				break;
			case CruiseGalleryFragment.MODE_SUTEKI:
				mTxValue.setText(getContext().getString(R.string.value_suteki_count, sutekiCount));
				break;
			case CruiseGalleryFragment.MODE_VIEW:
				mTxValue.setText(getContext().getString(R.string.value_view_count, viewCount));
				break;
			case CruiseGalleryFragment.MODE_POST:
			default:
				mTxValue.setText(FormatUtils326.strMatchLongDate(createDate));
				break;
		}
		return true;
	}
}
