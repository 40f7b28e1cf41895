/*
 * Marks the ad page as loaded and, if the ReadyCallback has already run, calls adView.a() and
 * records that in shown.
 */
package com.WelreNex.postitial.interstitial;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageFinishedClient extends WebViewClient {
    private BooleanHolder readyCalled;
    private ImageAdListener listener;
    private BooleanHolder shown;
    private WebViewHost view;
    private BooleanHolder pageLoaded;

    /**
     * this.shown is the same object as ReadyCallback.shown, and both lock on it.
     */
    PageFinishedClient(ImageAdListener listener, WebViewHost view, BooleanHolder shown, BooleanHolder pageLoaded, BooleanHolder readyCalled) {
        this.listener = listener;
        this.view = view;
        this.shown = shown;
        this.pageLoaded = pageLoaded;
        this.readyCalled = readyCalled;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Replaced by a plain client, so later page loads in this view do not run this logic
        // again.
        this.view.setWebViewClient(new WebViewClient());
        synchronized (this.shown) {
            try {
                this.pageLoaded.set(Boolean.valueOf(true));
                // If the page finishes after ready, the ad is shown here. If the page finishes
                // first, readyCalled is still false and nothing happens; ReadyCallback calls a()
                // when it runs.
                if (!((Boolean) this.shown.get()).booleanValue() && ((Boolean) this.readyCalled.get()).booleanValue()) {
                    this.listener.adView.a();
                    this.shown.set(Boolean.valueOf(true));
                }
            } catch (HolderException e) {
                // ignored
            }
        }
    }
}
