// Small working replacement of Android-PullToRefresh's PullToRefreshBase: a vertical LinearLayout holding a spinner and the refreshable view; pulling down at the top, or setRefreshing(), calls the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls start a refresh. */
	public enum Mode {
		DISABLED, PULL_FROM_START
	}

	/**
	 * PULL_TO_REFRESH while pulled, REFRESHING after a pull far enough, MANUAL_REFRESHING after
	 * setRefreshing(), RESET when idle again.
	 */
	public enum State {
		RESET, PULL_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	/** How far (dp) the view must be pulled to refresh on release. */
	private static final int PULL_DISTANCE_DP = 64;

	private final T mRefreshableView;
	private final ProgressBar mHeader;
	private final int mTouchSlop, mPullDistance;
	private Mode mMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;
	private boolean mShowViewWhileRefreshing = true;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnPullEventListener<T> mOnPullEventListener;
	private float mDownX, mDownY, mPulled;
	private boolean mBeingDragged;

	private final Runnable mCallRefreshListener = new Runnable() {
		@Override
		public void run() {
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(PullToRefreshBase.this);
			}
		}
	};

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	/**
	 * The attributes go on to the refreshable view too (e.g. a grid's numColumns); the id,
	 * padding and background stay with this view only.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);

		mHeader = new ProgressBar(context);
		mHeader.setIndeterminate(true);
		mHeader.setVisibility(GONE);
		LayoutParams lpHeader = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpHeader.gravity = Gravity.CENTER_HORIZONTAL;
		addView(mHeader, lpHeader);

		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(NO_ID);
		mRefreshableView.setBackground(null);
		mRefreshableView.setVisibility(VISIBLE);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		setPadding(0, 0, 0, 0);
	}

	/** Makes the view that is pulled, with this view's XML attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its start, so a pull down begins a refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	/** Whether the spinner shows while refreshing. */
	public final void setShowViewWhileRefreshing(boolean showView) {
		mShowViewWhileRefreshing = showView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	/** Starts a refresh as a pull does (the listener is called from the view's queue); ignored while refreshing. */
	public final void setRefreshing() {
		if (!isRefreshing()) {
			setState(State.MANUAL_REFRESHING);
		}
	}

	/** Ends the refresh in progress. */
	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	private boolean isRefreshing() {
		return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
	}

	private void setState(State state) {
		mState = state;
		switch (state) {
			case RESET:
				mHeader.setVisibility(GONE);
				break;
			case REFRESHING:
			case MANUAL_REFRESHING:
				if (mShowViewWhileRefreshing) {
					mHeader.setVisibility(VISIBLE);
				}
				post(mCallRefreshListener);
				break;
			default:
				break;
		}
		if (mOnPullEventListener != null) {
			mOnPullEventListener.onPullEvent(this, mState, Mode.PULL_FROM_START);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - mDownY;
				if (!mBeingDragged && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX) && isReadyForPull()) {
					mBeingDragged = true;
					mDownY = ev.getY();
					mPulled = 0;
					setState(State.PULL_TO_REFRESH);
				}
				break;
			default:
				mBeingDragged = false;
				break;
		}
		return mBeingDragged;
	}

	/** While dragged, the refreshable view follows the finger at half its travel. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mBeingDragged) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				mPulled = Math.max(0, ev.getY() - mDownY) / 2;
				mRefreshableView.setTranslationY(mPulled);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mBeingDragged = false;
				mRefreshableView.setTranslationY(0);
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPulled >= mPullDistance) {
					setState(State.REFRESHING);
				} else {
					setState(State.RESET);
				}
				break;
			default:
				break;
		}
		return true;
	}
}
