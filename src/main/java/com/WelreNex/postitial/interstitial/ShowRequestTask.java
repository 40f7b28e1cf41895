/*
 * Runs on the controller's queue. It shows the ad at once if a view is bound; otherwise it stores
 * view, callback and flag on the controller for ShowWhenReadyTask. A later unbound request
 * overwrites an earlier cached one.
 */
package com.WelreNex.postitial.interstitial;

final class ShowRequestTask implements Runnable {

	private InterstitialController controller;
	private WebViewHost view;
	private ActionCallback callback;
	private boolean fullscreen;

	ShowRequestTask(InterstitialController controller, WebViewHost view, ActionCallback callback, boolean fullscreen) {
		this.controller = controller;
		this.view = view;
		this.callback = callback;
		this.fullscreen = fullscreen;
	}

	@Override
	public final void run() {
		if (controller.binding.isBound()) {
			final AdActivityControl activityControl = (AdActivityControl) controller.getObserver();
			activityControl.showAd(view, callback, fullscreen);
		} else {
			// no view is bound yet; keep the request until one is
			controller.cachedFullscreen = fullscreen;
			controller.cachedView = view;
			controller.cachedCallback = callback;
		}
	}

}
