/*
 * Posted 3000 ms after the first page load. It calls the loader task's callback with null, brings
 * the web view forward with focus, and enables LoadingDialog showing.
 */
package com.WelreNex.postitial.interstitial;

import android.view.View;

final class DelayedShowTask implements Runnable {

	private AdWebViewClient client;
	
	DelayedShowTask(AdWebViewClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		client.parent.callback.apply(null);
        client.webView.bringToFront();
        client.webView.requestFocus(View.FOCUS_DOWN);
        
    	LoadingDialog.getInstance().setShowEnabled(true);
	}

}
