/*
 * Loading overlay: a spinner with a message under it, each shown or hidden on its own.
 */
package com.melsatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** A centred progress bar with a text below it; both start hidden. */
public class LoadingRelativeLayout extends RelativeLayout {

	private final ProgressBar progressBar;
	private final TextView textView;

	public LoadingRelativeLayout(Context context) {
		this(context, null);
	}

	public LoadingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context);
		// The text's BELOW rule refers to the bar by id, so the bar needs one; generateViewId
		// gives an id unique within the app.
		progressBar.setId(generateViewId());
		progressBar.setVisibility(GONE);
		// Centred horizontally only; both views sit at the top vertically.
		LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		barParams.addRule(CENTER_HORIZONTAL);
		addView(progressBar, barParams);
		textView = new TextView(context);
		textView.setVisibility(GONE);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(CENTER_HORIZONTAL);
		textParams.addRule(BELOW, progressBar.getId());
		addView(textView, textParams);
	}

	/**
	 * color is a colour int, not a resource id.
	 */
	public void showText(String text, int color) {
		textView.setText(text);
		textView.setTextColor(color);
		textView.setVisibility(VISIBLE);
	}

	public void dissmissText() {
		textView.setVisibility(GONE);
	}

	public void showProgressBar() {
		progressBar.setVisibility(VISIBLE);
	}

	public void dissmissProgressBar() {
		progressBar.setVisibility(GONE);
	}
}
