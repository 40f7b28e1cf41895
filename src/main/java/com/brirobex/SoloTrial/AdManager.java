package com.brirobex.SoloTrial;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows the start-up ad and then hands over to the strum screen. The ad network serves no fill,
 * so showAd goes on to the strum screen at once.
 */
public class AdManager
{
	public static int requestCode = IntentExtras.requestCodeFirst;
	public static boolean postitialShown = false;
	private boolean adReady = false;

	// The Tap for Tap ad network is not part of the app: nothing to register.
	public void registerTapForTapUser(Activity activity)
	{
	}

	public boolean isAdReady()
	{
		return adReady;
	}

	// Postitial ads (and their pause/resume hooks in the base screens) run only while the no-ads
	// item can still be bought. No ad is ever served, so this goes on to the strum screen.
	public void showAd(Activity activity)
	{
		postitialShown = PurchaseManager.INSTANCE.isPurchasable("solo.no_ads");
		startStrumActivity(activity);
	}

	public void startStrumActivity(Activity activity)
	{
		adReady = false;
		activity.startActivityForResult(new Intent(activity, StrumActivity.class), requestCode);
	}
}
