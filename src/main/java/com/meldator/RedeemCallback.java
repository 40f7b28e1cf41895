package com.meldator;

/**
 * Result of redeeming a code
 */
final class RedeemCallback extends MessageCallback
{
	RedeemCallback(BoomCodesDialog$RedeemCommandHandler handler)
	{
		super(handler, "Code redeemed");
	}
}
