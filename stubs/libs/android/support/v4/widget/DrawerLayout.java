/*
 * Stands in for android.support.v4.widget.DrawerLayout of the Android support library (the
 * support-v4 build that can be had has none). A small replacement written for this project: the
 * children are laid out full size as the content, except the one whose android:layout_gravity is
 * left (or start), the drawer, which stays hidden off the left edge until openDrawer(); a tap
 * beside the open drawer closes it.
 */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {

	private boolean mOpen;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the drawer if gravity names its side (left or start). */
	public void openDrawer(int gravity) {
		View drawer = findDrawer();
		if (drawer != null && isLeft(gravity)) {
			mOpen = true;
			drawer.setVisibility(VISIBLE);
			drawer.bringToFront();
			requestLayout();
		}
	}

	private void closeDrawer() {
		View drawer = findDrawer();
		mOpen = false;
		if (drawer != null) {
			drawer.setVisibility(INVISIBLE);
			requestLayout();
		}
	}

	private View findDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i))) {
				return getChildAt(i);
			}
		}
		return null;
	}

	private boolean isDrawer(View child) {
		return isLeft(((LayoutParams) child.getLayoutParams()).gravity);
	}

	private boolean isLeft(int gravity) {
		return (Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
				& Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (isDrawer(child)) {
			// hidden until opened; touches on it stay on it
			child.setVisibility(mOpen ? VISIBLE : INVISIBLE);
			child.setClickable(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			if (isDrawer(child)) {
				child.measure(getChildMeasureSpec(exactWidth, 0, child.getLayoutParams().width), exactHeight);
			} else {
				child.measure(exactWidth, exactHeight);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int left = isDrawer(child) && !mOpen ? -width : 0;
			child.layout(left, 0, left + width, child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View drawer = findDrawer();
		return mOpen && drawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
				&& ev.getX() >= drawer.getRight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mOpen) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			closeDrawer();
		}
		return true;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams ? new LayoutParams((LayoutParams) p) : new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/** Layout parameters that also carry android:layout_gravity, which marks the drawer. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int gravity = Gravity.NO_GRAVITY;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_gravity });
			gravity = a.getInt(0, Gravity.NO_GRAVITY);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(LayoutParams source) {
			super(source);
			gravity = source.gravity;
		}
	}
}
