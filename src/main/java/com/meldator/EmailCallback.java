package com.meldator;

/**
 * Result of asking for the codes by e-mail
 */
final class EmailCallback extends MessageCallback
{
	EmailCallback(RedeemCommandHandler handler)
	{
		super(handler, "Your codes have been sent by e-mail");
	}
}
