/*
 * ListView with a non-selectable header row that shows the pull state and the last update text. It
 * watches touches in dispatchTouchEvent before passing them on. A touch that starts with the
 * header row visible arms a pull. Moves switch between pull and release text against a 60 dp
 * threshold, and lifting the finger beyond that threshold calls clickRefresh. refreshing keeps the
 * refreshing text until onRefreshComplete.
 */
package com.melsatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ppvue.R;

/**
 * A ListView whose one header row shows the refresh state and the last-update text. A pull down
 * from the top, or clickRefresh, calls the OnRefreshListener; onRefreshComplete ends the refresh.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private TextView stateText;
	private TextView lastUpdateText;
	private OnRefreshListener refreshListener;
	private boolean refreshing = false;
	/** Y of the touch-down while the list is at its top, else -1. */
	private float downY = -1;
	private float pullDistance;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp in pixels: 120 px at density 2.
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		// Raw pixels, not scaled by density.
		header.setPadding(0, 12, 0, 12);
		stateText = new TextView(context);
		stateText.setText(R.string.dev_ptr_pull);
		lastUpdateText = new TextView(context);
		header.addView(stateText);
		header.addView(lastUpdateText);
		// false keeps the header from being selectable as a list item.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Shows the refreshing state and starts a refresh, as a pull would. */
	public void clickRefresh() {
		// Scrolls to the top so the header with the refreshing text is visible.
		setSelection(0);
		refreshing = true;
		stateText.setText(R.string.dev_ptr_refreshing);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void onRefreshComplete(String lastUpdate) {
		refreshing = false;
		stateText.setText(R.string.dev_ptr_pull);
		lastUpdateText.setText(lastUpdate);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Arms only when the first visible row is the header; otherwise -1 makes the rest of
			// the gesture ignored.
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		} else if (downY >= 0 && action == MotionEvent.ACTION_MOVE && !refreshing) {
			// At density 2, a finger 130 px below the down point shows the release text and 110 px
			// shows the pull text; during a refresh the text is left alone.
			stateText.setText(ev.getY() - downY > pullDistance ? R.string.dev_ptr_release : R.string.dev_ptr_pull);
		} else if (downY >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			// CANCEL never starts a refresh, even past the threshold.
			boolean pulled = action == MotionEvent.ACTION_UP && ev.getY() - downY > pullDistance;
			downY = -1;
			if (pulled) {
				// Runs whether or not a refresh is already in progress.
				clickRefresh();
			} else if (!refreshing) {
				stateText.setText(R.string.dev_ptr_pull);
			}
		}
		// Every event still goes to the ListView, so scrolling and clicks work during a pull.
		return super.dispatchTouchEvent(ev);
	}
}
