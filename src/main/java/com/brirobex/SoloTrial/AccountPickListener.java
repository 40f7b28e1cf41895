/*
 * Reports the result of the account sign-in that syncs upgrades, and records a success so the sync
 * prompt stops asking.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.widget.Toast;

import com.getjar.sdk.EnsureUserAuthListener;

/** The result of picking the account to sync the upgrades with. */
public class AccountPickListener implements EnsureUserAuthListener
{
	final Features features;
	final Activity activity;

	public AccountPickListener(Features features, Activity activity)
	{
		this.features = features;
		this.activity = activity;
	}

	@Override
	public void userAuthCompleted(boolean success)
	{
		// Only a success stores the flag, and commit writes it at once; after a failure the flag
		// stays as it was, so the prompt can appear again.
		if (success)
			features.backupPrefs.edit().putBoolean("UpgradesSynced", true).commit();
		Toast.makeText(activity, success ? "Upgrades synced." : "Sign-in failed: upgrades were not synced.", Toast.LENGTH_LONG).show();
	}
}
