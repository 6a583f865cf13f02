package core;

/**
 * Static settings the newer screens hand each other.
 */
public class AppConfig
{
	/** Where LoginActivity goes after a login: 1 PurchaseActivity, 2 StoreActivity, 3 WeChat check of
	 * DeregisterActivity, other values MainActivity. */
	public static int launchTarget;
	/** 0 unless a VIP state is known to need the purchase screen again. */
	public static int vipState;
	/** What PurchaseActivity sells: 0 pro, 1..3 the coin packages. */
	public static int curPurchase;
}
