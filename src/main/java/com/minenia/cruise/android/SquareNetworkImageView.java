/*
 * Makes a Volley NetworkImageView square; the constructors pass straight through, and onMeasure
 * does the work.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley NetworkImageView whose height follows its width.
 */
public class SquareNetworkImageView extends NetworkImageView {

	public SquareNetworkImageView(Context context) {
		super(context);
	}

	public SquareNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// square item: height follows width
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's height spec is never read, so a view given 200px of width is measured
		// against 200px of height too.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
