package com.meldator;

import com.meldator.core.BoomCodesClient;

/**
 * Result of the Facebook sign-in: on success the pending sync or redeem goes on
 */
final class FacebookCallback implements BoomCodesClient.Callback
{
	FacebookCallback(RedeemCommandHandler handler)
	{
		this.handler = handler;
	}

	public void onResult(boolean success, String message)
	{
		if (success)
		{
			handler.dialog.updateProfile(true);
			handler.dialog.signInCallback.signedIn();
		}
		else
			handler.dialog.showMessage(message, "error");
	}

	final RedeemCommandHandler handler;
}
