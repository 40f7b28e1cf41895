package com.meldator;

import android.content.DialogInterface;

/**
 * Keeps the user signed in
 */
final class SignOutCancelListener implements DialogInterface.OnClickListener
{
	SignOutCancelListener(BoomCodesDialog$RedeemCommandHandler handler)
	{
		this.handler = handler;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	final BoomCodesDialog$RedeemCommandHandler handler;
}
