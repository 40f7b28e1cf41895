/*
 * Task queued by ClickRelay that calls onClicked on the relay's AdEventHub owner.
 */
package com.WelreNex.postitial.interstitial;

final class ClickRunnable implements Runnable {

	private ClickRelay relay;
	
	ClickRunnable(ClickRelay relay) {
		this.relay = relay;
	}

	@Override
	public final void run() {
		relay.owner.onClicked();
	}

}
