/*
 * Grid cell that inflates a thumbnail image, a frame and a checkbox into itself and always
 * measures square. The fragment reaches mCkb directly to tick or clear visible cells.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DeviceGalleryItemView extends FrameLayout {
	protected ImageView mImg;
	protected FrameLayout mFrame;
	protected CheckBox mCkb;

    /**
     * The shorter constructors chain down to the three-argument one, where the inflation happens.
     */
    public DeviceGalleryItemView(Context context) {
        this(context, null);
    }

    public DeviceGalleryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceGalleryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true, the inflated layout's views become children of this FrameLayout,
		// and lookups through v find them.
		View v = inflater.inflate(R.layout.device_gallery_item_layout, this, true);
        mImg = (ImageView)v.findViewById(R.id.imgCruiseThumbnail);
        mFrame = (FrameLayout)v.findViewById(R.id.loDevItemFrame);
        mCkb = (CheckBox)v.findViewById(R.id.ckbPict);
    }

    // square item: height follows width
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
       // Passing the width spec twice makes the cell as tall as it is wide, e.g. a 240 px column
       // gives a 240 x 240 cell.
       super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
