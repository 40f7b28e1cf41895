// Stand-in for the Play in-app billing helper (the "IAB helper" util). There is no store here:
// queries return no product details and no purchases, and every purchase flow ends unpaid.
// Only a test's own call to setTestPurchase records a purchase.
package billing.inapp.store.helper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper
{
	public interface PurchaseListener
	{
		void onPurchaseFinished(boolean success, String sku, String message);
	}

	static final Set<String> testPurchases = new HashSet<String>();

	/** Test hook: records (or removes) a purchase of sku on the stand-in store account. */
	public static void setTestPurchase(String sku, boolean owned)
	{
		if (owned)
			testPurchases.add(sku);
		else
			testPurchases.remove(sku);
	}

	public BillingHelper(Context context, String base64PublicKey)
	{
	}

	public Inventory queryInventory(List<String> skus)
	{
		return new Inventory();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener)
	{
		listener.onPurchaseFinished(false, sku, "Billing service unavailable");
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// No purchase flow ever starts an activity here, so no result is ours.
		return false;
	}
}
