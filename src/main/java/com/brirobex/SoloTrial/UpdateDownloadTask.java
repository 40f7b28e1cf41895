/*
 * Downloads an update APK in the background while a progress dialog shows the kilobytes received,
 * then opens the package installer on the saved file. onPreExecute creates the dialog that
 * doInBackground and the later callbacks use, so the task must be started through execute. Any
 * download error sets failed, which onPostExecute turns into a message and the deletion of the
 * partial file. Closing the dialog cancels the task at the next progress update; that deletes the
 * file and finishes the activity.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloadTask extends AsyncTask<Void, Integer, Void> {

	URL url;
	boolean failed;
	ProgressDialog progressDialog;
	final Activity activity;

	public UpdateDownloadTask(Activity activity, URL url) {
		this.activity = activity;
		this.url = url;
		failed = false;
	}

	protected Void doInBackground(Void... none) {

		HttpURLConnection urlConnection = null;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		try {
			urlConnection  = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			// Progress is counted in KB; falls back to the installed APK's size when the length is unknown
			int scale = 1024;
			int apkSize = urlConnection.getContentLength();
			// Without a Content-Length, the installed APK's size serves as an estimate of the
			// bar's maximum. For example, a 3,000,000-byte APK gives a maximum of 2929 KB.
			if (apkSize == -1) {
				File f = new File(activity.getPackageManager().getApplicationInfo("com.brirobex.SoloTrial", 0).sourceDir);
				apkSize = (int)f.length();
			}
			progressDialog.setMax(apkSize / scale);


			String PATH = Environment.getExternalStorageDirectory() + "/Solo/";
			File dir = new File(PATH);
			if (!dir.exists())
				dir.mkdirs();

			// The APK is always saved as data.idl in the Solo folder. onDownloadComplete installs
			// from this same path and deleteDownloadedFile removes it.
			File file = new File(dir, "data.idl");
			fileOutput = new FileOutputStream(file);
			inputStream = urlConnection.getInputStream();

			int progress = 0;
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// The isCancelled check ends the loop once the task is cancelled, which leaves a
			// partial file.
			while ((bytesRead = inputStream.read(buffer)) != -1 && !isCancelled()) { 
				progress += bytesRead;
				fileOutput.write(buffer, 0, bytesRead);
				// Progress is counted in whole KB; for example, 5,000 bytes read so far publishes
				// 4.
				publishProgress(progress / scale);
			}

			fileOutput.flush();
			fileOutput.close();
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			// Closes the streams again in case an exception skipped the closes above.
			try {
				if (fileOutput != null) fileOutput.close();
				if (inputStream != null) inputStream.close();
			} catch (Exception e) { }
			if (urlConnection != null) urlConnection.disconnect();
		}

		return null;
	}

	// Must run on UI thread
	public void updateProgress(Integer... value) {
		// A dialog that is no longer showing means the user closed it, so the task is cancelled.
		if (progressDialog.isShowing())
			progressDialog.setProgress(value[0]);
		else
			cancel(true);
	}

	protected void onDownloadComplete(Void none) {
		progressDialog.cancel();

		if (failed) {
			Toast.makeText(activity, R.string.apk_download_failed, Toast.LENGTH_LONG).show();
			deleteDownloadedFile();
		} else {
			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/Solo/data.idl");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				activity.startActivityForResult(intent, 0);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, R.string.apk_install_failed, Toast.LENGTH_LONG).show();
				deleteDownloadedFile();
			}
		}
	}

	static void deleteDownloadedFile() {
		try {
			String filename = Environment.getExternalStorageDirectory() + "/Solo/data.idl";
			File file = new File(filename);
			if (file.exists())
				file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		progressDialog.cancel();
		failed = true;
		deleteDownloadedFile();
		Toast.makeText(activity, R.string.apk_cancelled, Toast.LENGTH_SHORT).show();
		activity.finish();
	}

	// Initialize and start progress bar, called on the UI thread
	@Override
	protected void onPreExecute() {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.apk_downloading));
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 60 * 75 = 4500 is the bar's maximum until doInBackground sets the size in KB.
		dialog.setMax(60 * 75);// Initial maximum, replaced once the download size is known
		dialog.setCancelable(true);
		dialog.show();
		progressDialog = dialog;
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Void none) {
		onDownloadComplete(none);
	}
}
