package core;

/**
 * Static settings the newer screens hand each other.
 */
public class AppConfig
{
	/**
	 * Where LoginActivity goes after a login: 1 PurchaseActivity, 2 StoreActivity, other values
	 * MainActivity; DeregisterActivity sets 3 while WeChat checks the account.
	 */
	public static int launchTarget;
	/** 0 unless the VIP state sends a pro account back to PurchaseActivity after a login. */
	public static int vipState;
	/** What PurchaseActivity sells: 0 pro, 1..3 the coin packages. */
	public static int curPurchase;
}
