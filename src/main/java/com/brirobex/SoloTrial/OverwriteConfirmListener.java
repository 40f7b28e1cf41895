/*
 * Handles the Yes button of the overwrite prompt built by SaveClickListener. It passes the
 * finished path, extension included, to SaveResultNotifier, which calls the save listener and
 * reports the result.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.content.DialogInterface;

class OverwriteConfirmListener implements DialogInterface.OnClickListener {
	private final String path;

	private final Activity activity;

	final SaveClickListener clickListener;

	OverwriteConfirmListener(SaveClickListener clickListener, String path, Activity activity) {
		this.clickListener = clickListener;
		this.path = path;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new SaveResultNotifier(clickListener, activity)
		
		.notifySaveResult(path);
	}
}
