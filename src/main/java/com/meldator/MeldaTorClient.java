/*
 * Keeps one process-wide client, created by the first initialize call, and opens a new BoomCodes
 * dialog for an activity on each showBoomCodes call.
 */
package com.meldator;

import android.app.Activity;
import android.content.Context;

import com.meldator.core.BoomCodesListener;

/**
 * Entry point of the MeldaTor client: shows the BoomCodes dialog
 */
public final class MeldaTorClient
{
	private static MeldaTorClient instance;

	public static void initialize(Context context, String appId, String secret)
	{
		if (instance == null)
			instance = new MeldaTorClient();
	}

	public static MeldaTorClient getInstance()
	{
		// Returns null until initialize has run at least once.
		return instance;
	}

	public void showBoomCodes(Activity activity, BoomCodesListener listener)
	{
		new BoomCodesDialog(activity, listener).show();
	}
}
