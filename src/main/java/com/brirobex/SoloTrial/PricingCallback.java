/*
 * Applies the prices GetJar recommends to the shared product list, then redraws the upgrades list
 * when an adapter is set.
 */
package com.brirobex.SoloTrial;

import com.getjar.sdk.Pricing;
import com.getjar.sdk.RecommendedPricesListener;

import java.util.Map;

/** Takes GetJar's recommended prices: the full version gets the full price, every other upgrade the feature price. */
public class PricingCallback implements RecommendedPricesListener
{
	final Features features;
	final Pricing feature;
	final Pricing full;

	public PricingCallback(Features features, Pricing feature, Pricing full)
	{
		this.features = features;
		this.feature = feature;
		this.full = full;
	}

	@Override
	public void recommendedPricesEvent(Map<Pricing, Integer> prices)
	{
		Integer featurePrice = prices.get(feature);
		Integer fullPrice = prices.get(full);
		// Prices are written while holding the lock on the shared products list.
		synchronized (Features.products)
		{
			for (Product product : Features.products)
			{
				// Id -1 is the full version's unlock value. A price missing from the map leaves
				// that product's current price as it is.
				Integer price = product.id == -1 ? fullPrice : featurePrice;
				if (price != null)
					product.price = price;
			}
		}
		// Skipped when no list adapter is set; otherwise the rows redraw with the new prices.
		if (features.listAdapter != null)
			features.listAdapter.notifyDataSetChanged();
	}
}
