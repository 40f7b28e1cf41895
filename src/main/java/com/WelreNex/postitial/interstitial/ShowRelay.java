/*
 * Passes a ShowEvent to the wrapped callback on the calling thread, then queues a ShowRunnable so
 * that the owner's onShown runs later on the executor; always returns null.
 */
package com.WelreNex.postitial.interstitial;

import java.util.concurrent.Executor;

final class ShowRelay implements ActionCallback {

	final AdEventHub owner;
	private final ActionCallback callback;
	private final Executor executor;
	
	public ShowRelay(AdEventHub owner, ActionCallback callback, Executor executor) {
		this.owner = owner;
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public final Object apply(Object t) {
		final ShowEvent event = (ShowEvent) t;
		callback.apply(event);
		executor.execute(new ShowRunnable(this));
		return null;
	}

}
