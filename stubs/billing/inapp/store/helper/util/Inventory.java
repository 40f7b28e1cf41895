// Stand-in for the Play in-app billing helper's Inventory: the product details the store gave
// (none here unless added) and the purchases owned (only those a test set with
// BillingHelper.setTestPurchase).
package billing.inapp.store.helper.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, ProductInfo> details = new HashMap<String, ProductInfo>();

	public ProductInfo getProductInfo(String sku)
	{
		return details.get(sku);
	}

	public void addProductInfo(ProductInfo info)
	{
		details.put(info.getSku(), info);
	}

	public boolean hasPurchase(String sku)
	{
		return BillingHelper.testPurchases.contains(sku);
	}
}
