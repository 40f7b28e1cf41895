// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
// The licence scope, a top-level name as the app imports it.
package com.getjar.sdk;

public enum License$LicenseScope
{
	USER
}
