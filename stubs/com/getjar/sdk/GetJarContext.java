// Stand-in for the GetJar rewards SDK (the service is gone): nothing is ever paid for, no price
// answer arrives, and account sign-in fails.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public class GetJarContext
{
	final Context context;
	final ResultReceiver receiver;

	GetJarContext(Context context, ResultReceiver receiver)
	{
		this.context = context;
		this.receiver = receiver;
	}
}
