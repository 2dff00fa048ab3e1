/*
 * Clamps the page position to [-1, 1] and turns it into a Y rotation of up to ±90 degrees,
 * pivoting on the edge that faces the centred page.
 */
package com.melsatra.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Turns the pages like the faces of a cube: each page rotates about its edge next to the other page.
 */
public class CubeTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		float p = Math.max(-1f, Math.min(1f, position));
		page.setPivotX(p < 0 ? page.getWidth() : 0f);
		page.setPivotY(page.getHeight() * 0.5f);
		page.setRotationY(90f * p);
	}
}
