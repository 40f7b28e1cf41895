// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
package com.getjar.sdk;

import java.util.ArrayList;

public class Localization
{
	public Localization(GetJarContext context)
	{
	}

	// No price server: the listener is never called.
	public void getRecommendedPricesAsync(ArrayList<Pricing> prices, RecommendedPricesListener listener)
	{
	}
}
