/*
 * Activity opened through the static start helper; on creation it only sets its title from a
 * string resource and sets no layout.
 */
package com.melsatra.fragment.medialibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ppvue.R;

public class MediaLibraryActivity extends Activity {
	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, MediaLibraryActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.more_media_library_str);
	}
}
