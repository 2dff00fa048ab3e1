/*
 * Opens a screen that puts MoreFragment into the window's content area under a theme without an
 * action bar.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melsatra.fragment.MoreFragment;

/**
 * Hosts MoreFragment on phones (on a pad it sits in the main screen). The fragment has its own title
 * bar, whose back button finishes this activity.
 */
public class MoreActivity extends NVBaseActivity {

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, MoreActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, because the window is built from it there.
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		// After a re-creation the fragment manager restores the fragment itself, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment()).commit();
		}
	}
}
