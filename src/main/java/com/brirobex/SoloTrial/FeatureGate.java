package com.brirobex.SoloTrial;

import android.app.Activity;
import android.content.Context;

/** Edition and platform checks for the upgrades in Features. */
public class FeatureGate
{
	// Rewards are offered only in the freemium edition.
	public static boolean isRewardsEnabled()
	{
		return DeviceUtils.isLiteEdition();
	}

	public static boolean isApiAtLeast(int apiLevel)
	{
		return DeviceUtils.isApiAtLeast(apiLevel);
	}

	public static void notifyLocked()
	{
		DeviceUtils.logVerbose("Feature locked: rewards are not enabled in this edition");
	}

	public static void showDialog(Activity activity, int dialogId)
	{
		DeviceUtils.showDialogDelayed(activity, dialogId);
	}

	// Syncing needs the account service, so a network.
	public static boolean canSync(Context context)
	{
		return DeviceUtils.isNetworkAvailable(context);
	}

	// Pocket Change was removed (What's New 1.62).
	public static boolean isPocketChangeEnabled()
	{
		return false;
	}
}
