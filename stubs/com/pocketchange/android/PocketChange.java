// Stand-in for the Pocket Change rewards SDK (the service is gone): grants nothing.
package com.pocketchange.android;

public class PocketChange
{
	public static void grantReward(String type, int amount)
	{
	}
}
