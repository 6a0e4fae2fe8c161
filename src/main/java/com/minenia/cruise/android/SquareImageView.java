/*
 * Measures as a square by handing its width spec to the standard ImageView measuring as both width
 * and height.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width.
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// square item: height follows width
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec stands in for the height, so a cell laid out 120 px wide gets the same
		// 120 px limit for its height.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
