package com.brirobex.SoloTrial;

import android.app.Activity;
import android.content.DialogInterface;

/** Buttons of the "Sync Features" prompt: Sync signs in to sync, "Don't show this again" stops the prompt. */
public class SyncPromptListener implements DialogInterface.OnClickListener
{
	final Features features;
	final Activity activity;

	public SyncPromptListener(Features features, Activity activity)
	{
		this.features = features;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
			features.syncAccount(activity);
		else if (which == DialogInterface.BUTTON_NEUTRAL)
			features.backupPrefs.edit().putBoolean("UpgradesSynced", true).commit();
	}
}
