package telratec.serchatok.muri;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import billing.StoreStandIn;
import telratec.serchatok.muri.motion.Motion_InappError;

/**
 * Buys extra "item" chosen on the point billing page (Popup_InappItem). When it is not paid, the
 * payment-error page opens.
 */
public class Activity_InappMonth extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!StoreStandIn.buy(getIntent().getStringExtra("item"))) {
			startActivity(new Intent(this, Motion_InappError.class));
		}
		finish();
	}
}
