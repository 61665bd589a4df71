package telratec.serchatok.muri.outsidetool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connection state: 0 / "Not" offline, 1 / "Wifi", 2 / "Mobile" (any other network).
 */
public class NetworkInfoUtil {

	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static String getConnectivityStatusString(Context context) {
		int status = getConnectivityStatus(context);
		return status == 1 ? "Wifi" : status == 2 ? "Mobile" : "Not";
	}
}
