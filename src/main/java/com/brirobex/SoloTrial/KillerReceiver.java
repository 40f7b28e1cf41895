/*
 * Lets one screen close all the others: broadcastCloseAll sends the action within the app's own
 * package, and each activity's receiver finishes that activity unless it sent the broadcast.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes its activity when another screen broadcasts "com.brirobex.Solo.CloseAll".
 * The sender is tagged in the broadcast and leaves itself open.
 */
public class KillerReceiver extends BroadcastReceiver
{
	private static final String ACTION = "com.brirobex.Solo.CloseAll";
	private static final String EXTRA_SENDER = "com.brirobex.Solo.Sender";
	private final Activity activity;

	public KillerReceiver(Activity activity)
	{
		this.activity = activity;
	}

	public static void broadcastCloseAll(Activity sender)
	{
		Intent intent = new Intent(ACTION);
		intent.setPackage(sender.getPackageName());
		// The sender is tagged with its identity hash, which onReceive compares with the hash of
		// its own activity.
		intent.putExtra(EXTRA_SENDER, System.identityHashCode(sender));
		sender.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast without the extra reads as 0, so it finishes every receiving activity whose
		// identity hash is not 0.
		if (intent.getIntExtra(EXTRA_SENDER, 0) != System.identityHashCode(activity))
		{
			activity.finish();
		}
	}
}
