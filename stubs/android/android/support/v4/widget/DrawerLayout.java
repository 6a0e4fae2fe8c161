// Small working replacement of support-v4's DrawerLayout (not in the r7 jar): a FrameLayout whose first child is the content and whose child with layout_gravity start/left is a drawer, hidden when closed and shown over the content when open.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** Opens and closes at once, with no slide; a touch on the content beside an open drawer closes it. */
public class DrawerLayout extends FrameLayout {
	public static final int STATE_IDLE = 0;

	/** The content is dimmed by this colour while a drawer is open. */
	private static final int SCRIM_COLOR = 0x99000000;

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	public static abstract class SimpleDrawerListener implements DrawerListener {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
		}

		@Override
		public void onDrawerClosed(View drawerView) {
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	}

	private DrawerListener mListener;
	private final Rect mHitRect = new Rect();
	private boolean mClosingTouch;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Drawers start closed; they take the touches on their own area while open. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child)) {
				child.setVisibility(GONE);
				child.setClickable(true);
			}
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	public boolean isDrawerOpen(View drawer) {
		return drawer.getVisibility() == VISIBLE;
	}

	public void openDrawer(View drawer) {
		if (isDrawerOpen(drawer)) {
			return;
		}
		drawer.setVisibility(VISIBLE);
		invalidate();
		if (mListener != null) {
			mListener.onDrawerSlide(drawer, 1f);
			mListener.onDrawerOpened(drawer);
			mListener.onDrawerStateChanged(STATE_IDLE);
		}
	}

	public void closeDrawer(View drawer) {
		if (!isDrawerOpen(drawer)) {
			return;
		}
		drawer.setVisibility(GONE);
		invalidate();
		if (mListener != null) {
			mListener.onDrawerSlide(drawer, 0f);
			mListener.onDrawerClosed(drawer);
			mListener.onDrawerStateChanged(STATE_IDLE);
		}
	}

	private boolean isDrawerView(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
			return false;
		}
		int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
		return (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
	}

	private View findOpenDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && child.getVisibility() == VISIBLE) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View drawer = findOpenDrawer();
		if (drawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			drawer.getHitRect(mHitRect);
			if (!mHitRect.contains((int) ev.getX(), (int) ev.getY())) {
				closeDrawer(drawer);
				mClosingTouch = true;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Consumes the rest of the gesture that closed a drawer. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mClosingTouch) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mClosingTouch = false;
		}
		return true;
	}

	/** The content under an open drawer is dimmed. */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (!isDrawerView(child) && findOpenDrawer() != null) {
			canvas.save();
			canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			canvas.drawColor(SCRIM_COLOR);
			canvas.restore();
		}
		return result;
	}
}
