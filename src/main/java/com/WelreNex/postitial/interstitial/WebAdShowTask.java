/*
 * Runs when a view binds. If ad data is pending and the load mode is WEB, it asks the view to load
 * it with a WebAdCompleteCallback. Pending data is cleared either way.
 */
package com.WelreNex.postitial.interstitial;

final class WebAdShowTask implements Runnable {

	final WebAdController controller;
	private AdActivityControl view;
	
	WebAdShowTask(WebAdController controller, AdActivityControl view) {
		this.controller = controller;
		this.view = view;
	}

	@Override
	public final void run() {
		if (controller.adData != null) {
			final ActionCallback callback = controller.callback;
			if (controller.loadMode == LoadMode.WEB) {
				view.loadAdContent(controller.adData, new WebAdCompleteCallback(this, callback));
			}
			controller.adData = null;
		}
	}

}
