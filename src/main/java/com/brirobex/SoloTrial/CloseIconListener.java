/*
 * Closes the upgrades dialog from its close icon.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.view.View;

/** The close icon of the upgrades dialog. */
public class CloseIconListener implements View.OnClickListener
{
	final Features features;
	final Activity activity;

	public CloseIconListener(Features features, Activity activity)
	{
		this.features = features;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		// Dismisses through managed-dialog id 10123, so the dialog must have been shown under that
		// same id.
		activity.dismissDialog(10123);
	}
}
