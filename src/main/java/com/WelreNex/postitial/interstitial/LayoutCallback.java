package com.WelreNex.postitial.interstitial;

import android.widget.RelativeLayout;

/**
 * Passes the RelativeLayout it receives to the wrapped callback when that callback is not null;
 * always returns null.
 */
final class LayoutCallback implements ActionCallback {

	private ActionCallback callback;
	
	LayoutCallback(ShowWhenReadyTask task, ActionCallback callback) {
		this.callback = callback;
	}

	@Override
	public final Object apply(Object t) {
		final RelativeLayout layout = (RelativeLayout) t;
		if (callback != null) {
			callback.apply(layout);
		}
		
		return null;
	}

}
