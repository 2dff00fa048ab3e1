// Stands in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which is not served:
// a ListView with one header row that shows a spinner while a refresh runs.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private ProgressBar mHeaderProgress;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView list = new ListView(context);
		FrameLayout header = new FrameLayout(context);
		mHeaderProgress = new ProgressBar(context);
		mHeaderProgress.setVisibility(View.GONE);
		header.addView(mHeaderProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		// not selectable: rows start at position 1
		list.addHeaderView(header, null, false);
		return list;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		int children = list.getChildCount();
		if (children == 0) {
			return true;
		}
		return list.getLastVisiblePosition() >= list.getCount() - 1
				&& list.getChildAt(children - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	/**
	 * This shows only a spinner in the header, and nothing at the list's end for pull-up
	 * refreshes, unlike the library, whose loading layouts carry a label and also sit at the
	 * bottom.
	 */
	@Override
	protected void showRefreshing(boolean refreshing) {
		mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
