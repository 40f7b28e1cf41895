/*
 * Passes an ErrorEvent to the wrapped callback on the calling thread, then queues an ErrorRunnable
 * so that the owner's onError runs later on the executor; always returns null.
 */
package com.WelreNex.postitial.interstitial;

import java.util.concurrent.Executor;

final class ErrorRelay implements ActionCallback {

	final AdEventHub owner;
	private final ActionCallback callback;
	private final Executor executor;
	
	public ErrorRelay(AdEventHub owner, ActionCallback callback, Executor executor) {
		this.owner = owner;
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public final Object apply(Object t) {
		final ErrorEvent event = (ErrorEvent) t;
		callback.apply(event);
		executor.execute(new ErrorRunnable(this));
		return null;
	}

}
