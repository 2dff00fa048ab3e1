// Stand-in for Google Play services' GooglePlayServicesUtil (Play services are not served): they answer present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always reports success, unlike Play services, which checks the device.
		return ConnectionResult.SUCCESS;
	}

	// Missing, outdated or disabled services the user can mend.
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode >= ConnectionResult.SERVICE_MISSING && errorCode <= ConnectionResult.SERVICE_DISABLED;
	}
}
