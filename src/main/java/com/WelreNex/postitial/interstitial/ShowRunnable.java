/*
 * Task queued by ShowRelay that calls onShown on the relay's AdEventHub owner.
 */
package com.WelreNex.postitial.interstitial;

final class ShowRunnable implements Runnable {

	private ShowRelay relay;
	
	ShowRunnable(ShowRelay relay) {
		this.relay = relay;
	}

	@Override
	public final void run() {
		relay.owner.onShown();
	}

}
