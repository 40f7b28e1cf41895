/*
 * Callback handed to the VideoPlayer; when applied, it finishes the ad activity, whatever its
 * argument.
 */
package com.WelreNex.postitial.interstitial;

final class FinishCallback implements ActionCallback {

	private VideoPlaybackTask playback;
	
	FinishCallback(VideoPlaybackTask playback) {
		this.playback = playback;
	}

	@Override
	public final Object apply(Object t) {

		playback.download.client.parent.view.activity.finish();
		return null;
	}

}
