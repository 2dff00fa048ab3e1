// Stands in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which is not served:
// a vertical layout around one refreshable view that reports a pull at its top or bottom.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_DOWN_TO_REFRESH, BOTH;

		boolean canPullDown() {
			return this != DISABLED;
		}

		boolean canPullUp() {
			return this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final int mTouchSlop;
	private final int mPullDistance;
	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private float mDownY;
	// 1 while pulling down at the top, -1 while pulling up at the bottom, 0 otherwise
	private int mPull;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		mTouchSlop = (int) (8 * density);
		mPullDistance = (int) (40 * density);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	protected abstract void showRefreshing(boolean refreshing);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		showRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackPull(ev);
		return mPull != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackPull(ev);
		return true;
	}

	/**
	 * This only records the gesture: the content does not follow the finger and no pull label
	 * appears, unlike the library, which scrolls its loading layout into view as the user pulls.
	 */
	private void trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			if (mPull == 0 && !mRefreshing) {
				if (dy > mTouchSlop && mMode.canPullDown() && isReadyForPullDown()) {
					mPull = 1;
				} else if (dy < -mTouchSlop && mMode.canPullUp() && isReadyForPullUp()) {
					mPull = -1;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPull != 0 && Math.abs(ev.getY() - mDownY) >= mPullDistance) {
				refresh(mPull > 0);
			}
			mPull = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPull = 0;
			break;
		}
	}

	private void refresh(boolean down) {
		mRefreshing = true;
		showRefreshing(true);
		if (mListener != null) {
			if (down) {
				mListener.onPullDownToRefresh(this);
			} else {
				mListener.onPullUpToRefresh(this);
			}
		}
	}
}
