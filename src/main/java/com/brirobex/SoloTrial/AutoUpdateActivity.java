/*
 * Checks for an app update in the background while a spinner dialog shows, then shows dialog 1
 * with the returned HTML text or a failure message. Its positive button, enabled only when the
 * check reported an available update, starts a download from the reported APK URL. Cancel, a
 * failed download start, or a result for request code 0 finishes the activity. The downloaded file
 * is deleted at start and again on that result.
 */
package com.brirobex.SoloTrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URL;

public class AutoUpdateActivity extends BaseActivity {
	/**
	 * Download started by the positive button of the update dialog.
	 */
	UpdateDownloadTask updateTask;
	/**
	 * Result of the last check; reset to null before each check and left null if the check throws,
	 * which the dialog treats as failure.
	 */
	UpdateChecker.UpdateInfo updateInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update);

		checkForUpdate(this);

		// Removes any file left by an earlier download; this runs right after the check is
		// started, not after it finishes.
		UpdateDownloadTask.deleteDownloadedFile();
	}

	void checkForUpdate(final Context context) {

		class UpdateCheckTask extends AsyncTask<Void, Void, Void> {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				updateInfo = null;
				progressDialog = ProgressDialog.show(context, "", context.getString(R.string.aua_checking), true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs off the UI thread; any exception is printed and leaves updateInfo null.
					updateInfo = new UpdateChecker().checkForUpdate(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onUpdateChecked(result);
			}

			protected void onUpdateChecked(Void result) {
				progressDialog.dismiss();
				// Asks DeviceUtils to show dialog id 1, the id that onPrepareDialog sets up.
				DeviceUtils.showDialogDelayed(AutoUpdateActivity.this, 1);
			}
		}
		new UpdateCheckTask().execute();
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);

		// Builds the update dialog only when the base class returns none; either way its window is
		// made fullscreen below.
		if (dialog == null) {
			// On failure the body is the failure text after an opened font tag; on success it is
			// the server's response body as is.
			String body = "<font color=#aabbcc>";
			if (updateInfo != null)
				body = updateInfo.responseBody;
			else
				body += getString(R.string.aua_check_failed);

			LayoutInflater factory = LayoutInflater.from(this);
			final View dlgLayout = factory.inflate(R.layout.update_dlg, (ViewGroup) findViewById(R.id.update_dlg_root));

			WebView content = (WebView) dlgLayout.findViewById(R.id.update_content);
			content.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			content.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
			content.setBackgroundColor(0);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dlgLayout).setTitle(R.string.aua_update_title).setCancelable(false)
					.setPositiveButton(R.string.aua_update_btn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// If the URL is malformed or missing, the exception is caught
								// below and the activity finishes instead of downloading.
								URL url = new URL(updateInfo.apkUrl);
								updateTask = new UpdateDownloadTask(AutoUpdateActivity.this, url);
								updateTask.execute();
							}
							catch (Exception e) {
								e.printStackTrace();
								// close this activity
								finish();
							}
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});

			dialog = builder.create();
		}

		Window dlgWindow = dialog.getWindow();
		dlgWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 1) {
			// The buttons exist once the dialog is created: Android creates it before this call,
			// Robolectric's showDialog does not.
			dialog.create();
			// With no check result the update button stays disabled; otherwise it follows
			// updateAvailable.
			if (updateInfo != null)
				((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(updateInfo.updateAvailable);
			else
				((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 ends the flow: the downloaded file is removed and the activity closes,
		// whatever the result code.
		if (requestCode == 0) {
			UpdateDownloadTask.deleteDownloadedFile();
			finish();
		}
	}

}
