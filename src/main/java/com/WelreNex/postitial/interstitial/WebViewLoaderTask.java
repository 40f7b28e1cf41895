/*
 * Builds the web ad screen on the UI thread. It makes a black framed layout with its close button
 * hidden, a new web view from createWebView, a chrome client, and an AdWebViewClient that reveals
 * the page after the first load and routes links. The URL passed to loadUrl is read from the ad
 * data. Any Throwable is swallowed, and since setContentView comes last, a failure leaves the
 * screen unchanged.
 */
package com.WelreNex.postitial.interstitial;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.smaato.soma.t;

final class WebViewLoaderTask implements Runnable {

	final PostitialActivityView view;
	/**
	 * DelayedShowTask calls this with null once the first page load has waited 3000 ms.
	 */
	final ActionCallback callback;
	private t adData;
	
	WebViewLoaderTask(PostitialActivityView view, ActionCallback callback, t adData) {
		this.view = view;
		this.callback = callback;
		this.adData = adData;
	}

	@Override
	public final void run() {
		//Setting layout
		try {

			final Handler handler = new UiHandler();
			final LinearLayout containerView;
			final View mainView, closeButton;
			final WebView webView;
			final AdChromeClient client;

			mainView = view.activity.findViewById(android.R.id.content).getRootView();
			mainView.setBackgroundColor(android.graphics.Color.BLACK);
			View contentContainer = new AdFrameBuilder(view.activity, true).build();
			closeButton = contentContainer.findViewById(AdViewIds.closeButton);
			// The button stays hidden here; VideoPlaybackTask makes it visible when a video plays.
			closeButton.setVisibility(View.GONE);
			
			containerView = (LinearLayout) contentContainer.findViewById(AdViewIds.container);
			containerView.setBackgroundColor(android.graphics.Color.BLACK);
			webView = PostitialActivityView.createWebView(view.activity, null);

			webView.setBackgroundColor(android.graphics.Color.BLACK);
			
			// On API level 7 and above, WebViewSetup supplies the chrome client; older versions
			// get a plain AdChromeClient.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				WebViewSetup setup = new WebViewSetup(view.activity, webView, true);
				client = setup.createChromeClient();
			}
			else{
				client = new AdChromeClient();
			}
			
			webView.setWebViewClient(new AdWebViewClient(this, handler, webView,containerView,closeButton));
			webView.setWebChromeClient(client);
			webView.loadUrl(adData.d());
			webView.bringToFront();
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setOnTouchListener(new FocusTouchListener(this));
			containerView.addView(
					webView,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
			view.activity.setContentView(contentContainer);
		} catch (Throwable th) {
			// a failure while setting up the web view is ignored
		}
	}

}
