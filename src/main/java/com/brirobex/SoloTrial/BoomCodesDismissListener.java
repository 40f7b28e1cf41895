package com.brirobex.SoloTrial;

import android.app.Activity;

import com.meldator.core.BoomCodesListener;

/** The listener Features hands to the BoomCodes dialog. */
public class BoomCodesDismissListener implements BoomCodesListener
{
	final Features features;
	final Activity activity;

	public BoomCodesDismissListener(Features features, Activity activity)
	{
		this.features = features;
		this.activity = activity;
	}
}
