/*
 * Runs on the activity view's executor. It downloads the URL into one cache file under external
 * storage, named after the app's package, then posts a VideoPlaybackTask to the UI thread. Each
 * download overwrites that same file, and any I/O failure means no playback.
 */
package com.WelreNex.postitial.interstitial;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

final class VideoDownloadTask implements Runnable {

	final AdWebViewClient client;
	private String url;
	
	VideoDownloadTask(AdWebViewClient client, String url) {
		this.client = client;
		this.url = url;
	}

	@Override
	public final void run() {
		final File videoSourceDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "postitial/ads/smaato");
		// The mkdirs result is not checked; if the directory is missing, FileOutputStream throws
		// FileNotFoundException, which is caught below.
		videoSourceDir.mkdirs();
		final File videoSourceFile = new File(videoSourceDir, client.parent.view.activity.getApplicationContext().getPackageName() + "-video-cache-file");
		
		try {
			StreamUtils.download(new FileOutputStream(videoSourceFile), url);
			client.parent.view.activity.runOnUiThread(new VideoPlaybackTask(this, videoSourceFile));
		} catch (FileNotFoundException ex) {
			// the video is not played
		} catch (MalformedURLException ex) {
			// the video is not played
		} catch (IOException ex) {
			// the video is not played
		}
	}

}
