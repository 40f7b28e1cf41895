package com.meldator;

import com.meldator.internal.SignInCallback;

/**
 * Sign-in asked for by a sync: syncs once signed in, returns to the options page if cancelled
 */
final class SyncSignInCallback implements SignInCallback
{
	SyncSignInCallback(RedeemCommandHandler handler)
	{
		this.handler = handler;
	}

	public void signedIn()
	{
		handler.syncUpgrades();
	}

	public void cancel()
	{
		handler.dialog.showPage("options");
	}

	final RedeemCommandHandler handler;
}
