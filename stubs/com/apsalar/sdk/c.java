/*
 * Stand-in for the Apsalar analytics SDK, which is not served by any package registry.
 * It accepts the session start and every event and sends nothing.
 */
package com.apsalar.sdk;

import android.content.Context;

public class c
{
	public static void b(Context context, String apiKey, String secret)
	{
	}

	public static void a(String event, Object... attributes)
	{
	}
}
