/*
 * Task queued by ErrorRelay that calls onError on the relay's AdEventHub owner.
 */
package com.WelreNex.postitial.interstitial;

final class ErrorRunnable implements Runnable {

	private ErrorRelay relay;
	
	ErrorRunnable(ErrorRelay relay) {
		this.relay = relay;
	}

	@Override
	public final void run() {
		relay.owner.onError();
	}

}
