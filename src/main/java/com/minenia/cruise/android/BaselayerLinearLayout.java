/*
 * A LinearLayout whose touch handling can be switched off: lock() makes it intercept and swallow
 * every touch meant for its children, and unlock() lets touches pass through again.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class BaselayerLinearLayout extends LinearLayout implements OverlayLayout.IOverlayBlock {

	private boolean blocked = false;

	public BaselayerLinearLayout(Context context) {
		super(context);
	}

	public BaselayerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning true while locked takes each touch away from the child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// プレートとカバーへのタッチイベントをブロック
		return blocked;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// プレートとカバーへのタッチイベントをブロック
		return blocked;
	}

	@Override
	public void lock() {
		blocked = true;
	}

	@Override
	public void unlock() {
		blocked = false;
	}

}
