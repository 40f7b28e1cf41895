// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public class GetJarManager
{
	public static GetJarContext createContext(String appToken, String publicKey, Context context, ResultReceiver receiver)
	{
		return new GetJarContext(context, receiver);
	}
}
