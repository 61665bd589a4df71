package telratec.serchatok.muri;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import billing.StoreStandIn;
import telratec.serchatok.muri.motion.Motion_InappError;

/**
 * Buys extra "item" chosen on the monthly billing page (Popup_InappOnce). A paid purchase makes
 * the member a monthly member (prefs "status" = "1"); otherwise the payment-error page opens.
 */
public class Activity_InappOnce extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StoreStandIn.buy(getIntent().getStringExtra("item"))) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("status", "1").commit();
		} else {
			startActivity(new Intent(this, Motion_InappError.class));
		}
		finish();
	}
}
