package com.melsatra;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. A FragmentActivity, so that screens can host support fragments; it
 * overrides no lifecycle method, so subclasses may set the theme and window features themselves.
 */
public class NVBaseActivity extends FragmentActivity {
}
