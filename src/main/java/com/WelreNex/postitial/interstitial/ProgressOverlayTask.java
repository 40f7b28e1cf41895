/*
 * Runs on the UI thread while a video downloads. It hides the web view and covers the container
 * with a full-size layout holding a centred spinner. The overlay carries AdViewIds.progressOverlay
 * so that VideoPlaybackTask can find and remove it.
 */
package com.WelreNex.postitial.interstitial;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

final class ProgressOverlayTask implements Runnable {

	private AdWebViewClient client;
	
	ProgressOverlayTask(AdWebViewClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		ProgressBar spinner = new ProgressBar(client.parent.view.activity);
		// GONE takes the web view out of layout, so the overlay fills the container.
		client.webView.setVisibility(View.GONE);
		
        RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout relLayout = new RelativeLayout(client.parent.view.activity);
        relLayout.addView(spinner, spinnerParams);
        relLayout.setId(AdViewIds.progressOverlay);
        
		client.containerView.addView(relLayout, fillParams);
	}

}
