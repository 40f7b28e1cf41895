package com.meldator;

/**
 * Result of redeeming a code
 */
final class RedeemCallback extends MessageCallback
{
	RedeemCallback(RedeemCommandHandler handler)
	{
		super(handler, "Code redeemed");
	}
}
