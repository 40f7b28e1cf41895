// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
package com.getjar.sdk.response;

public class PurchaseSucceededResponse implements java.io.Serializable
{
	private final String productId;

	public PurchaseSucceededResponse(String productId)
	{
		this.productId = productId;
	}

	public String getProductId()
	{
		return productId;
	}
}
