/*
 * Passes a ClickEvent to the wrapped callback on the calling thread, then queues a ClickRunnable
 * so that the owner's onClicked runs later on the executor; always returns null.
 */
package com.WelreNex.postitial.interstitial;

import java.util.concurrent.Executor;

final class ClickRelay implements ActionCallback {

	final AdEventHub owner;
	private final ActionCallback callback;
	private final Executor executor;
	
	public ClickRelay(AdEventHub owner, ActionCallback callback, Executor executor) {
		this.owner = owner;
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public final Object apply(Object t) {
		final ClickEvent event = (ClickEvent) t;
		callback.apply(event);
		executor.execute(new ClickRunnable(this));
		return null;
	}

}
