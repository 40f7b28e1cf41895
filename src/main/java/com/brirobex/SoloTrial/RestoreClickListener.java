package com.brirobex.SoloTrial;

import android.app.Activity;
import android.view.View;

/** The sync button of the upgrades dialog: asks to sync the upgrades with the account. */
public class RestoreClickListener implements View.OnClickListener
{
	final Features features;
	final Activity activity;

	public RestoreClickListener(Features features, Activity activity)
	{
		this.features = features;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		features.promptSync(activity, true);
	}
}
