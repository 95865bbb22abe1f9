/*
 * Stands in for android.support.v4.widget.SwipeRefreshLayout of the Android support library (the
 * support-v4 build that can be had has none). A small replacement written for this project: it holds
 * one child full size; pulling down while the child is scrolled to its top asks the listener to
 * refresh, and while refreshing a bar in the first colour of the scheme shows along the top.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private final Paint mPaint = new Paint();
	private final int mTouchSlop;
	private final float mDensity;
	private float mDownY;
	private boolean mPulling;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDensity = getResources().getDisplayMetrics().density;
		mPaint.setColor(0xff33b5e5);
	}

	/** The colours (resource ids) of the refresh bar; it shows the first. */
	public void setColorScheme(int... colorResIds) {
		if (colorResIds.length > 0) {
			mPaint.setColor(getContext().getColor(colorResIds[0]));
			invalidate();
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		invalidate();
	}

	private boolean canChildScrollUp() {
		return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (getChildCount() > 0) {
			getChildAt(0).measure(
					MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mRefreshing) {
			canvas.drawRect(0, 0, getWidth(), 4 * mDensity, mPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// a downward drag while the child is at its top becomes a pull
			if (!mRefreshing && !canChildScrollUp() && ev.getY() - mDownY > mTouchSlop) {
				mPulling = true;
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// pulled far enough: refresh
			if (!mRefreshing && !canChildScrollUp() && ev.getY() - mDownY > 64 * mDensity) {
				setRefreshing(true);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			mPulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			break;
		}
		return true;
	}
}
