/*
 * Downloads an APK add-on over HTTP into a Solo folder on external storage, then asks the system
 * to install it and closes the hosting activity. onPreExecute shows a progress dialog,
 * doInBackground streams the response to disk and records any exception in the failed flag, and
 * onPostExecute reads that flag to choose between a failure toast and launching the installer.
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

class ApkDownloadTask extends AsyncTask<Void, Void, Void>
{
    final Activity activity;
    ProgressDialog dialog;
    /**
     * Written by doInBackground on any exception and read by onPostExecute on the UI thread once
     * the background work has ended.
     */
    boolean failed;

    public ApkDownloadTask(Activity a)
    {
        activity = a;
        failed = false;
    }

    @Override
    protected void onPreExecute()
    {
        // Indeterminate dialog (last argument true) that stays up for the whole download until
        // onPostExecute cancels it.
        dialog = ProgressDialog.show(activity, activity.getString(R.string.apk_installing_add_on), activity.getString(R.string.apk_downloading), true);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try
        {
            URL url = new URL("http://www.solo-downloads.example/download/SoloOverlay.apk");
            c = (HttpURLConnection)url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            String PATH = Environment.getExternalStorageDirectory() + "/Solo/";
            File file = new File(PATH);
            if(!file.exists()) file.mkdirs();

            String fileName = "SoloOverlay.apk";
            File outputFile = new File(file, fileName);
            fos = new FileOutputStream(outputFile);

            is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // Copies in 1024-byte chunks until read returns -1; only bytesRead bytes are written,
            // so a short final chunk adds no stale buffer contents.
            while ((bytesRead = is.read(buffer)) != -1)
            {
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
            fos.close();
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            failed = true;
        }
        finally
        {
            // Closes again for the exception path, where the try block never reached its own close
            // calls; close errors are ignored.
            try
            {
                if (fos != null) fos.close();
                if (is != null) is.close();
            }
            catch (Exception e) { }
            if (c != null) c.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        dialog.cancel();

        if(failed)
        {
            Toast.makeText(activity, R.string.apk_download_failed, Toast.LENGTH_LONG).show();
        }
        else
        {
            try
            {
                com.apsalar.sdk.c.a("g_Install_Overlay");

                //this is the downloaded apk file
                String fileName = "SoloOverlay.apk";
                String PATH = Environment.getExternalStorageDirectory() + "/Solo/";
                // Must name the same folder and file that doInBackground wrote, or the installer
                // is pointed at a missing file.
                File file = new File(PATH + fileName);

                //now install the file
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The package-archive MIME type makes this ACTION_VIEW intent open the system
                // package installer.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(activity, R.string.apk_install_failed, Toast.LENGTH_LONG).show();
            }
        }

        // Runs on success and on failure alike, so the hosting activity always closes after the
        // attempt.
        activity.finish();
    }

}
