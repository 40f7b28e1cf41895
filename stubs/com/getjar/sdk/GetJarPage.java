// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
// The product page is never shown, so no purchase result is ever sent to the context's receiver.
package com.getjar.sdk;

public class GetJarPage
{
	public GetJarPage(GetJarContext context)
	{
	}

	public void setLicensableProduct(String productId, String name, String description, int price, int iconResId, License$LicenseScope scope)
	{
	}

	public void showPage()
	{
	}
}
