/*
 * Close-button listener used during video playback; it finishes the ad activity reached through
 * the download task's web view client.
 */
package com.WelreNex.postitial.interstitial;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {

	private VideoPlaybackTask playback;
	
	FinishClickListener(VideoPlaybackTask playback) {
		this.playback = playback;
	}

	@Override
	public final void onClick(View v) {
		playback.download.client.parent.view.activity.finish();
	}

}
