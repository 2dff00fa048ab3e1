/*
 * FrameLayout whose non-body children are overlay menus. init hides them and assigns them; the
 * show methods then toggle one menu while hiding the other. init must run after the children are
 * added and before any show or close call.
 */
package com.melsatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the body and, over it, a left and a right menu. The children after the body are the left
 * menu, then the right one; a menu shows or hides on its button, one at a time.
 */
public class SlidingMenuView extends FrameLayout {
	private View leftMenu, rightMenu;

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(View body) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != body) {
				// The first non-body child becomes the left menu, and each later one overwrites
				// rightMenu, so with more than two the last one wins.
				if (leftMenu == null) {
					leftMenu = child;
				} else {
					rightMenu = child;
				}
				child.setVisibility(View.GONE);
			}
		}
	}

	public void showLeftMenu() {
		toggle(leftMenu, rightMenu);
	}

	public void showRightMenu() {
		toggle(rightMenu, leftMenu);
	}

	public void closeRightMenu() {
		rightMenu.setVisibility(View.GONE);
	}

	private void toggle(View menu, View other) {
		other.setVisibility(View.GONE);
		// Calling show on a visible menu hides it.
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
