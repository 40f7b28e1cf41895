package com.meldator;

import com.meldator.internal.SignInCallback;

/**
 * Sign-in asked for by a redeem: redeems once signed in, returns to the redeem page if cancelled
 */
final class RedeemSignInCallback implements SignInCallback
{
	RedeemSignInCallback(RedeemCommandHandler handler)
	{
		this.handler = handler;
	}

	public void signedIn()
	{
		handler.redeemCode();
	}

	public void cancel()
	{
		handler.dialog.showPage("redeem");
	}

	final RedeemCommandHandler handler;
}
