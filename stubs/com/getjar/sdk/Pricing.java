// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
package com.getjar.sdk;

public class Pricing
{
	public Pricing(int basePrice, float maxDiscount, float maxMarkup)
	{
	}
}
