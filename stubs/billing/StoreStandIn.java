// Stand-in for the app store's in-app billing (not available): every purchase answers unpaid.
package billing;

public class StoreStandIn {

	/** Answers unpaid; only tests set paid. */
	public static boolean paid = false;

	/** Buys item; true only when it was paid. */
	public static boolean buy(String item) {
		return paid;
	}
}
