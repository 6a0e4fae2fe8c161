// Small working replacement of Android-PullToRefresh's PullToRefreshGridView: a PullToRefreshBase around a GridView made from the XML attributes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}

	/** Ready when the grid is empty or its first row is fully shown. */
	@Override
	protected boolean isReadyForPull() {
		GridView gv = getRefreshableView();
		if (gv.getCount() == 0) {
			return true;
		}
		if (gv.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = gv.getChildAt(0);
		return first == null || first.getTop() >= gv.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}
}
