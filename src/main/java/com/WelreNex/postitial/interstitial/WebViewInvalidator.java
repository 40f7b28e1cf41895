/*
 * A runnable that invalidates the helper's WebView so it redraws. The helper's webView must be set
 * before it runs.
 */
package com.WelreNex.postitial.interstitial;

public final class WebViewInvalidator implements Runnable {
    private WebViewHelper helper;

    public WebViewInvalidator(WebViewHelper webviewhelper) {
        helper = webviewhelper;
    }

    @Override
    public final void run() {
        helper.webView.invalidate();
    }
}
