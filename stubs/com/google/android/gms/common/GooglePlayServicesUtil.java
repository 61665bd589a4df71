// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base is not available):
// it always answers 0 (available); the app ignores the answer.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
