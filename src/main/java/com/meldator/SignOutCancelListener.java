/*
 * Closes the sign-out confirmation without signing out, so the profile label stays as it was.
 */
package com.meldator;

import android.content.DialogInterface;

/**
 * Keeps the user signed in
 */
final class SignOutCancelListener implements DialogInterface.OnClickListener
{
	SignOutCancelListener(RedeemCommandHandler handler)
	{
		this.handler = handler;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	final RedeemCommandHandler handler;
}
