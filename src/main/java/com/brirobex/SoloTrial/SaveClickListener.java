/*
 * Handles the Save button. It trims the typed name, adds the factory's extension and creates the
 * recordings folder if needed. It then either asks before overwriting an existing file or saves at
 * once through SaveResultNotifier. The save dialog is dismissed in every case, even while the
 * overwrite prompt is still showing.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

class SaveClickListener implements DialogInterface.OnClickListener {
	private final EditText input;
	private final Activity activity;
	final FileDialogFactory factory;

	SaveClickListener(FileDialogFactory factory, EditText input, Activity activity) {
		this.factory = factory;
		this.input = input;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Trimming means a name of only spaces counts as empty, and nothing is saved.
		String filename = input.getText().toString().trim();
		try {
			if (filename.length() > 0) {
				// Add extension if necessary
				if (!filename.endsWith("." + factory.fileExtension)) {
					filename += "." + factory.fileExtension;
				}
				File recordingsDir = new File(factory.recordingsPath);
				// mkdirs also creates missing parent folders. Its result is not checked, so a
				// failure shows up later as a failed save.
				if (!recordingsDir.exists())
					recordingsDir.mkdirs(); // create dir if it doesn't exist
				String path = factory.recordingsPath + "/" + filename;
				File outputFile = new File(path);
				// The prompt's message shows the name as typed, while the path it saves to has the
				// extension added.
				if (outputFile.exists()) {
					// Confirm file overwrite
					AlertDialog alert = new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.fd_overwrite_prompt)
							.setMessage(
									activity.getString(R.string.fd_overwrite_msg)
									+ " "
									+ input.getText().toString() + "?")
									.setPositiveButton(android.R.string.yes,
											new OverwriteConfirmListener(this, path, activity))
											.setNegativeButton(android.R.string.cancel, null)
											.create();
					alert.show();
				} else {
					// Save to new file
					new SaveResultNotifier(this, activity).notifySaveResult(path);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
			// Any exception while building the path or prompt shows the save error toast, whatever
			// showToasts is set to.
			Toast.makeText(activity, activity.getString(R.string.fd_save_error) + " " + filename, Toast.LENGTH_LONG).show();
		}
		FileDialogFactory.dismissDialogs(activity);
	}
}
