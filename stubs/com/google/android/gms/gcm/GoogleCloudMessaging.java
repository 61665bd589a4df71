// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not available):
// register gives a registration id made once per install and kept in its own preferences file.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String regId = prefs.getString("regid", "");
		if (regId.equals("")) {
			regId = "standin-" + UUID.randomUUID() + "-" + UUID.randomUUID();
			prefs.edit().putString("regid", regId).commit();
		}
		return regId;
	}
}
