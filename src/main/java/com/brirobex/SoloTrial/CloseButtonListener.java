/*
 * Closes the upgrades dialog when its default close button is tapped.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** The default close button of the upgrades dialog. */
public class CloseButtonListener implements View.OnClickListener
{
	final Features features;
	final Activity activity;
	final Dialog dialog;

	public CloseButtonListener(Features features, Activity activity, Dialog dialog)
	{
		this.features = features;
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		// Dismisses the Dialog it was given directly, while the close icon goes through the
		// activity's managed-dialog id.
		dialog.dismiss();
	}
}
