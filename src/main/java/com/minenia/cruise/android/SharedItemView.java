package com.minenia.cruise.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrofen.lib.base.FormatUtils326;

/**
 * Cell of my page's grid (item_shared_view): the thumbnail, a comment mark, the upload state and
 * the date or suteki count. The view's own tag is the share id, so a progress broadcast finds its
 * cell with findViewWithTag.
 */
public class SharedItemView extends FrameLayout {

	protected ImageView mImg;
	// its tag is the negative grid position
	protected FrameLayout mFrame;
	protected ImageView mImgComment;
	protected ProgressBar mPgbUpload;
	protected TextView mTxStatus;
	protected TextView mTxValue;

	// set by a long press, cleared by the click that follows it
	protected boolean mLongFlag;
	protected int mUpStatus;
	protected long mShareId;
	protected long mCruiseChipId;
	protected long mMyChipId;

	public SharedItemView(Context context) {
		this(context, null);
	}

	public SharedItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SharedItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFrame = (FrameLayout) findViewById(R.id.loSharedItemFrame);
		mImg = (ImageView) findViewById(R.id.imgSharedThumbnail);
		mImgComment = (ImageView) findViewById(R.id.imgSharedComment);
		mPgbUpload = (ProgressBar) findViewById(R.id.pgbSharedUpload);
		mTxStatus = (TextView) findViewById(R.id.txSharedItemStatus);
		mTxValue = (TextView) findViewById(R.id.txSharedItemValue);
	}

	public void setValues(int position, long shareId, long cruiseChipId, long myChipId,
			int upStatus, long markDate, boolean hasComment, long viewCount,
			int sutekiCount, int mode) {
		mShareId = shareId;
		mCruiseChipId = cruiseChipId;
		mMyChipId = myChipId;
		mFrame.setTag(-position);
		setTag(shareId);

		mImgComment.setVisibility(hasComment ? View.VISIBLE : View.GONE);
		if (mode == MySharedGalleryAdapter.MODE_SUTEKI) {
			mTxValue.setText(getContext().getString(R.string.value_suteki_count, sutekiCount));
		} else {
			mTxValue.setText(FormatUtils326.strMatchLongDate(markDate));
		}
		progress(upStatus);
	}

	/**
	 * 1 uploading, 0 (and 2) done, -1/-2/-3 failed add/edit/delete, -9 timeout.
	 */
	public void progress(int status) {
		mUpStatus = status;
		mPgbUpload.setVisibility(status == CruiseUploadService.STATUS_UPLOADING ? View.VISIBLE : View.GONE);
		int msg = 0;
		switch (status) {
			case CruiseUploadService.STATUS_ERROR_ADD:
				msg = R.string.label_up_error_add;
				break;
			case CruiseUploadService.STATUS_ERROR_EDIT:
				msg = R.string.label_up_error_edit;
				break;
			case -3:
				msg = R.string.label_up_error_del;
				break;
			case CruiseUploadService.STATUS_TIMEOUT:
				msg = R.string.label_up_timeout;
				break;
		}
		if (msg == 0) {
			mTxStatus.setVisibility(View.GONE);
		} else {
			mTxStatus.setText(msg);
			mTxStatus.setVisibility(View.VISIBLE);
		}
	}
}
