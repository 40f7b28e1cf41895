/*
 * Stand-in for the postitial ad SDK's entry point (the SDK's own module is not in the build).
 * The ad network serves no fill here: no ad is ever shown, and the lifecycle hooks do nothing.
 */
package com.WelreNex.postitial;

import android.app.Activity;
import android.content.Context;

public class b_2
{
	private static b_2 instance;
	private final Hooks hooks = new Hooks();

	public static synchronized b_2 a(Context context)
	{
		if (instance == null)
		{
			instance = new b_2();
		}
		return instance;
	}

	public Hooks b()
	{
		return hooks;
	}

	public static class Hooks
	{
		public void a(Activity activity)
		{
		}

		public void b(Activity activity)
		{
		}
	}
}
