// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
package com.getjar.sdk;

public class UserAuth
{
	public UserAuth(GetJarContext context)
	{
	}

	// Sign-in always fails.
	public void ensureUserAsync(String prompt, EnsureUserAuthListener listener)
	{
		listener.userAuthCompleted(false);
	}
}
