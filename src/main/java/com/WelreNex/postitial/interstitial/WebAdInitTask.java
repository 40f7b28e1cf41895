/*
 * Queued by reset; tells the bound observer, as an AdActivityControl, to show a blank screen.
 */
package com.WelreNex.postitial.interstitial;

final class WebAdInitTask implements Runnable {

	private WebAdController controller;
	
	WebAdInitTask(WebAdController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		((AdActivityControl) controller.getObserver()).showBlank();
	}

}
