/*
 * When the user confirms sign-out, signs out of the BoomCodes client and then sets the dialog's
 * profile label to signed out.
 */
package com.meldator;

import android.content.DialogInterface;

import com.meldator.core.BoomCodesClient;

/**
 * Confirms the sign-out
 */
final class SignOutOkListener implements DialogInterface.OnClickListener
{
	SignOutOkListener(RedeemCommandHandler handler)
	{
		this.handler = handler;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		BoomCodesClient.getInstance().signOut();
		handler.dialog.updateProfile(false);
	}

	final RedeemCommandHandler handler;
}
