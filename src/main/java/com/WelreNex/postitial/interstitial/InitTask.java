/*
 * Task queued by reset that asks the controller's bound observer, as an AdActivityControl, to show
 * a blank screen.
 */
package com.WelreNex.postitial.interstitial;

final class InitTask implements Runnable {

	InitTask(InterstitialController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		((AdActivityControl) controller.getObserver()).showBlank();
	}

	private InterstitialController controller;
	
}
