/*
 * Calls the factory's save listener with a path and shows a toast for the result if showToasts is
 * set. The factory is reached through the SaveClickListener. With no listener, success stays
 * false, so the error toast is shown.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.widget.Toast;

class SaveResultNotifier {
	    private final Activity activity;
		final SaveClickListener clickListener;

		SaveResultNotifier(SaveClickListener clickListener, Activity activity) {
			this.clickListener = clickListener;
			this.activity = activity;
		}

		public void notifySaveResult(String path) {
			boolean success = false;
			if(clickListener.factory.saveListener != null)
				success = clickListener.factory.saveListener.onSave(path);
			if(clickListener.factory.showToasts)
			{
				if (success)
					Toast.makeText(activity, R.string.fd_save_ok, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(activity,
							activity.getString(R.string.fd_save_error)
									+ " " + path, Toast.LENGTH_LONG).show();
			}
		}
	}
