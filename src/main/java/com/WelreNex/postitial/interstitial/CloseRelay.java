/*
 * Passes a CloseEvent to the wrapped callback on the calling thread, then queues a CloseRunnable
 * so that the owner's onClosed runs later on the executor; always returns null.
 */
package com.WelreNex.postitial.interstitial;

import java.util.concurrent.Executor;

final class CloseRelay implements ActionCallback {

	final AdEventHub owner;
	private final ActionCallback callback;
	private final Executor executor;
	
	public CloseRelay(AdEventHub owner, ActionCallback callback, Executor executor) {
		this.owner = owner;
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public final Object apply(Object t) {
		final CloseEvent event = (CloseEvent) t;
		callback.apply(event);
		executor.execute(new CloseRunnable(this));
		return null;
	}

}
