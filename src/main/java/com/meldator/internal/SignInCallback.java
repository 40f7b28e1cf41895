package com.meldator.internal;

/**
 * What to do once the user has signed in, or has cancelled the sign-in page
 */
public interface SignInCallback
{
	void signedIn();

	void cancel();
}
