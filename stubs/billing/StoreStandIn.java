// Stand-in for the app store's in-app billing (not available): every purchase answers unpaid. A paid one
// (tests only) reaches the app's server as the store's purchase notice would.
package billing;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import telratec.serchatok.muri.Global_Data;

public class StoreStandIn {

	/** Answers unpaid; only tests set paid. */
	public static boolean paid = false;

	/** Buys item for the buyer named in payload (the member's idx); true only when it was paid. */
	public static boolean buy(String item, String payload) {
		if (!paid) return false;
		try {
			new URL(Global_Data.BASE_URL + "store?item=" + URLEncoder.encode(item, "UTF-8") + "&payload=" + URLEncoder.encode(payload, "UTF-8")).openStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
