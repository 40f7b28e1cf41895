/*
 * Wraps the loader callback. When applied, it clears the controller's pending ad data and
 * callback, then passes the value, cast to Void, to the wrapped callback if one exists.
 */
package com.WelreNex.postitial.interstitial;

final class WebAdCompleteCallback implements ActionCallback {

	private WebAdShowTask task;
	private ActionCallback callback;
	
	WebAdCompleteCallback(WebAdShowTask task, ActionCallback callback) {
		this.task = task;
		this.callback = callback;
	}

	@Override
	public final Object apply(Object t) {
		final Void result = (Void) t;
		task.controller.adData = null;
		task.controller.callback = null;
		
		if (callback != null) {
			callback.apply(result);
		}
		
		return null;
	}

}
