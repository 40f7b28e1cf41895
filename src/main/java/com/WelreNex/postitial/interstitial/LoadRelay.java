/*
 * Passes a LoadEvent to the wrapped callback on the calling thread, then queues a LoadRunnable so
 * that the owner's onLoaded runs later on the executor; always returns null.
 */
package com.WelreNex.postitial.interstitial;

import java.util.concurrent.Executor;

final class LoadRelay implements ActionCallback {

	final AdEventHub owner;
	private final ActionCallback callback;
	private final Executor executor;
	
	public LoadRelay(AdEventHub owner, ActionCallback callback, Executor executor) {
		this.owner = owner;
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public final Object apply(Object t) {
		final LoadEvent event = (LoadEvent) t;
		callback.apply(event);
		executor.execute(new LoadRunnable(this));
		return null;
	}

}
