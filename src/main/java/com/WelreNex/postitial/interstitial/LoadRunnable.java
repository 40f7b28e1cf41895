/*
 * Task queued by LoadRelay that calls onLoaded on the relay's AdEventHub owner.
 */
package com.WelreNex.postitial.interstitial;

final class LoadRunnable implements Runnable {

	private LoadRelay relay;
	
	LoadRunnable(LoadRelay relay) {
		this.relay = relay;
	}

	@Override
	public final void run() {
		relay.owner.onLoaded();
	}

}
