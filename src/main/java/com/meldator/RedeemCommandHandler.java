package com.meldator;

import android.app.AlertDialog;

import com.meldator.core.BoomCodesClient;
import com.meldator.internal.WebCommandHandler;
import util.text.InputUtils;

import java.util.Map;

/**
 * Handles the commands sent from the BoomCodes web page
 */
class RedeemCommandHandler implements WebCommandHandler
{
	// Shows the redeem page
	public void showRedeem(Map<String, String> params)
	{
		dialog.showPage("redeem");
	}
	
	// Shows the options page
	public void showOptions(Map<String, String> params)
	{
		dialog.showPage("options");
	}
	
	// Dismisses the boomcodes dialog
	public void dismiss(Map<String, String> params)
	{
		dialog.dismiss();
	}
	
	// Called to update the profile label from Javascript
	public void setSignOut(Map<String, String> params)
	{
		// Update MeldaTor profile
		if (BoomCodesClient.getInstance().isSignedIn())
			dialog.updateProfile(true);
		else
			dialog.updateProfile(false);
	}
	
	public void facebook(Map<String, String> params)
	{
		BoomCodesClient.getInstance().signIn("facebook", dialog.activity, new FacebookCallback(this));
	}
	
	public void emailCode(Map<String, String> params)
	{
		// A missing email parameter gives null and falls through to the invalid-email message.
		String email = params.get("email");
		
		// Validate the email prior to calling the endpoint
		if (email != null && InputUtils.isValidEmail(email))
		{
			// Show a spinner
			dialog.showProgress();
			// Make the request
			BoomCodesClient.getInstance().emailCode(email, new EmailCallback(this));
		}
		else
			dialog.showMessage("Invalid email", "error");
	}
	
	public void signout(Map<String, String> params)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.webView.getContext());
        builder.setMessage("Sign out from BoomCodes?")
			    .setTitle("Sign out?")
			    .setCancelable(false)
			    .setPositiveButton("Ok", new SignOutOkListener(this))
			    .setNegativeButton("Cancel", new SignOutCancelListener(this));
        
		AlertDialog alert = builder.create();
        alert.show();
    }
	
	final void syncUpgrades()
	{
		dialog.showProgress();
		BoomCodesClient.getInstance().syncFeatures(new SyncCallback(this));
	}
	
	public void syncFeatures(Map<String, String> params)
	{
		// Check for sign in before syncing.  If not signed in, present the signin view to the user first
		if (!BoomCodesClient.getInstance().isSignedIn())
		{
			// signInCallback is set only here and in redeem, each time just before the signin page
			// is shown.
			dialog.signInCallback = new SyncSignInCallback(this);
			dialog.showPage("signin");
		}
		else
		{
			syncUpgrades();
		}
	}
	
	public void cancelSignIn(Map<String, String> params)
	{
		// Relies on syncFeatures or redeem having set signInCallback first.
		dialog.signInCallback.cancel();
	}
	
	final void redeemCode()
	{
		dialog.showProgress();
		BoomCodesClient.getInstance().redeemCode(dialog.code, new RedeemCallback(this));
	}
	
	public void redeem(Map<String, String> params)
	{
		// The code is kept on the dialog so redeemCode can still use it after a deferred sign-in.
		dialog.code = params.get("code");
		// Check for length, return user to code entry if not valid
		if (dialog.code == null || dialog.code.length() != 12)
			dialog.showMessage("Invalid code", "error");
		else
		{
			// The length check runs first, then the code is sent upper-cased whatever case was
			// typed.
			dialog.code = dialog.code.toUpperCase();
			// Check for sign in before redeeming code.  If not signed in, present the signin view to the user first
			if (!BoomCodesClient.getInstance().isSignedIn())
			{
				dialog.signInCallback = new RedeemSignInCallback(this);
				dialog.showPage("signin");
			}
			else
			{
				redeemCode();
			}
		}
	}
	
	/**
	 * Public methods that take a single Map are looked up by name when the page sends a command.
	 * Renaming one breaks the page call that uses that name.
	 */
	RedeemCommandHandler(BoomCodesDialog dialog)
	{
		this.dialog = dialog;
	}
	
	final BoomCodesDialog dialog;
}
