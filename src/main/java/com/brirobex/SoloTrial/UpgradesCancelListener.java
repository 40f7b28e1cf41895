/*
 * Records how far the upgrades list was scrolled when its dialog is cancelled. It stores the first
 * visible row in the shared Features object, so the list can reopen at that row.
 */
package com.brirobex.SoloTrial;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

/** Keeps the list position when the upgrades dialog is cancelled. */
public class UpgradesCancelListener implements DialogInterface.OnCancelListener
{
	final Features features;
	final View view;

	public UpgradesCancelListener(Features features, View view)
	{
		this.features = features;
		this.view = view;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The view must contain a ListView with the standard android.R.id.list id; otherwise
		// findViewById returns null and this line throws.
		features.scrollPosition = ((ListView)view.findViewById(android.R.id.list)).getFirstVisiblePosition();
	}
}
