/*
 * Runs on the UI thread after a download. It unlocks orientation to sensor, removes the web view
 * and spinner overlay, and shows the close button wired to finish the activity. It then prepares a
 * VideoPlayer over the downloaded file, whose FinishCallback also finishes the activity, and plays
 * it.
 */
package com.WelreNex.postitial.interstitial;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.concurrent.Executors;

final class VideoPlaybackTask implements Runnable {

	final VideoDownloadTask download;
	private File videoFile;
	
	VideoPlaybackTask(VideoDownloadTask download, File videoFile) {
		this.download = download;
		this.videoFile = videoFile;
	}

	@Override
	public final void run() {
	
		download.client.parent.view.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		download.client.containerView.removeView(download.client.webView);
		download.client.containerView.removeView(download.client.containerView.findViewById(AdViewIds.progressOverlay));
		
		download.client.closeButton.setVisibility(View.VISIBLE);
		download.client.closeButton.setOnClickListener(new FinishClickListener(this));
		VideoPlayer player = new VideoPlayer(download.client.parent.view.activity, Uri.fromFile(videoFile), new FinishCallback(this), download.client.containerView, new UiHandler(),
										 Executors.newFixedThreadPool(3), null, 25);
		player.prepare();

		// If prepare left no view with AdViewIds.videoView in the container, start is skipped and
		// only player.play runs.
		final AdVideoView videoView = (AdVideoView) download.client.containerView.findViewById(AdViewIds.videoView);
		if (videoView != null) {
			videoView.start();
		}
		
        player.play();
	}

}
