package telratec.serchatok.muri.outsidetool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Only the type of an unused field in Motion_MemberDetail; it is never registered.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
