/*
 * Web view client that waits for the rich media page to finish loading. It then swaps the host's
 * client for a plain WebViewClient and runs a script that fires an ormmaview change event with the
 * default state and the listener's width and height. Afterwards it sets the shared pageLoaded
 * flag. It shares its three BooleanHolder flags, and the lock on notified, with StateUpdater.
 * Whichever of the two finds the other's flag already set calls adView.a() and marks notified, so
 * a() runs once.
 */
package com.WelreNex.postitial.interstitial;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.smaato.soma.c.eo;

final class RichMediaPageFinishedClient extends WebViewClient {

    private BooleanHolder notified;

    private BooleanHolder pageLoaded;

    private BooleanHolder stateReady;

    private WebViewHost webViewHost;

    private WebViewHelper webViewHelper;

    private RichMediaAdListener listener;

    RichMediaPageFinishedClient(RichMediaAdListener richMediaAdListener, WebViewHost webViewHost, WebViewHelper webViewHelper, BooleanHolder notified, BooleanHolder pageLoaded, BooleanHolder stateReady) {
        this.listener = richMediaAdListener;
        this.webViewHost = webViewHost;
        this.webViewHelper = webViewHelper;
        this.notified = notified;
        this.pageLoaded = pageLoaded;
        this.stateReady = stateReady;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // After this, page finishes on the host go to a plain WebViewClient instead of this one.
        this.webViewHost.setWebViewClient(new WebViewClient());
        try {
            try {
                // defaultPosition x and y are always 0: 0.0F divided by any density casts to 0,
                // and even 0/0 gives NaN, which casts to 0. maxSize and screenSize both use
                // describeSize of the same width and height.
                this.webViewHelper.executeScript("window.ormmaview.fireChangeEvent({ state: 'default', size: { width: " + this.listener.width + ", height: " + this.listener.height + "}, maxSize: " + this.webViewHelper.describeSize(this.listener.width, this.listener.height) + ", screenSize: " + this.webViewHelper.describeSize(this.listener.width, this.listener.height) + ", defaultPosition: { x:" + ((int) (0.0F / this.webViewHelper.density)) + ", y: " + ((int) (0.0F / this.webViewHelper.density)) + ", width: " + this.listener.width + ", height: " + this.listener.height + " },supports: [ 'level-1', 'screen','sms','phone','email','calendar','tel','inlineVideo','storePicture'] });");
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions are wrapped in eo so the outer catch drops them; runtime
                // exceptions are rethrown and leave onPageFinished.
                throw new eo(e);
            }
        } catch (eo e) {
            // A script failure is ignored, and the flag update below still runs.
        }
        // The ad is shown once both the page and the state update are done.
        synchronized (this.notified) {
            try {
                // pageLoaded is set before the check, so a StateUpdater that takes the same lock
                // afterwards sees it.
                this.pageLoaded.set(true);
                if (!((Boolean) this.notified.get()).booleanValue()) {
                    if (((Boolean) this.stateReady.get()).booleanValue()) {
                        this.listener.adView.a();
                        this.notified.set(true);
                    }
                }
            } catch (HolderException e) {
            }
        }
    }
}
