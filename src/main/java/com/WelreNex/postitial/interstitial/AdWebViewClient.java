/*
 * Web view client for the ad page. The first finished page load schedules a DelayedShowTask 3000
 * ms later; later loads schedule nothing. Links are routed by scheme. Mail, SMS and phone links
 * open system activities. URLs ending in .3gp get a spinner overlay and a background download.
 * Everything else loads in the same view.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

final class AdWebViewClient extends WebViewClient {
	final WebViewLoaderTask parent;
	private Handler handler;
	final WebView webView;
	final LinearLayout containerView;
	/**
	 * Set on the first onPageFinished, so the delayed show is posted only once per client.
	 */
	private boolean pageLoaded;
	final View closeButton;
	
	AdWebViewClient(WebViewLoaderTask parent, Handler handler, WebView webView, LinearLayout containerView, View closeButton){
		this.parent = parent;
		this.handler = handler;
		this.webView = webView;
		this.containerView = containerView;
		this.closeButton = closeButton;
	}

	@Override
	public final void onPageFinished (WebView view, String url) {
		if(!pageLoaded){
			// The 3000 ms delay gives the page time to render before DelayedShowTask reports it
			// and brings it to the front.
			handler.postDelayed(new DelayedShowTask(this), 3000);
			pageLoaded = true;
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {

		if (url.startsWith("mailto:")) {
			// The mailto address becomes a one-element EXTRA_EMAIL array; subject, CC and body are
			// copied as parsed.
			MailTo mt = MailTo.parse(url);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(Intent.EXTRA_CC, mt.getCc());
			i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			parent.view.activity.startActivity(i);
			view.reload();
		} else if (url.startsWith("sms:")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android-dir/mms-sms");
			intent.setData(Uri.parse(url));
			parent.view.activity.startActivity(intent);
			view.reload();

		} else if (url.startsWith("tel:")) {
	        Intent intent = new Intent(Intent.ACTION_DIAL);
	        intent.setData(Uri.parse(url));
	        parent.view.activity.startActivity(intent);
	    } else if(url.toLowerCase().endsWith(".3gp")){
			parent.view.activity.runOnUiThread(new ProgressOverlayTask(this));
			parent.view.executor.execute(new VideoDownloadTask(this, url));
		} else {
			view.loadUrl(url);
		}
		// Every branch returns true, so the WebView never navigates by itself; ordinary links are
		// loaded explicitly in the else branch.
		return true;
	}

}
