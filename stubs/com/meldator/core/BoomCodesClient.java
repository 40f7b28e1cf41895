// Stand-in for the BoomCodes (code-redeem service) client. There is no server: the user is never
// signed in, sign-in fails, and every request answers with a failure.
package com.meldator.core;

import android.app.Activity;

public class BoomCodesClient
{
	public interface Callback
	{
		void onResult(boolean success, String message);
	}

	private static final BoomCodesClient instance = new BoomCodesClient();

	public static BoomCodesClient getInstance()
	{
		return instance;
	}

	public boolean isSignedIn()
	{
		return false;
	}

	public String getUsername()
	{
		return null;
	}

	public void signIn(String provider, Activity activity, Callback callback)
	{
		callback.onResult(false, "Sign-in failed");
	}

	public void signOut()
	{
	}

	public void emailCode(String email, Callback callback)
	{
		callback.onResult(false, "The BoomCodes service is not available");
	}

	public void syncFeatures(Callback callback)
	{
		callback.onResult(false, "The BoomCodes service is not available");
	}

	public void redeemCode(String code, Callback callback)
	{
		callback.onResult(false, "The BoomCodes service is not available");
	}
}
