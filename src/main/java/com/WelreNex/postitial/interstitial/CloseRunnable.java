/*
 * Task queued by CloseRelay that calls onClosed on the relay's AdEventHub owner.
 */
package com.WelreNex.postitial.interstitial;

final class CloseRunnable implements Runnable {

	private CloseRelay relay;
	
	CloseRunnable(CloseRelay relay) {
		this.relay = relay;
	}

	@Override
	public final void run() {
		relay.owner.onClosed();
	}

}
