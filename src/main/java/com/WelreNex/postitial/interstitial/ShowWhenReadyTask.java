/*
 * Runs when a view binds. It replays a cached show request, wrapping the cached callback in a
 * LayoutCallback, then clears the cache; with no cached view it does nothing.
 */
package com.WelreNex.postitial.interstitial;

final class ShowWhenReadyTask implements Runnable {

	private InterstitialController controller;
	private AdActivityControl view;
	
	ShowWhenReadyTask(InterstitialController controller, AdActivityControl view) {
		this.controller = controller;
		this.view = view;
	}

	@Override
	public final void run() {
		if (controller.cachedView != null) {		
			final ActionCallback realCallback = controller.cachedCallback;
			view.showAd(controller.cachedView, new LayoutCallback(this, realCallback), controller.cachedFullscreen);
			controller.clearCache();
		}
	}

}
