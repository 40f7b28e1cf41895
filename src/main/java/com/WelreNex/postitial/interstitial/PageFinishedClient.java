package com.WelreNex.postitial.interstitial;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageFinishedClient extends WebViewClient {
    private BooleanHolder callbackSent;
    private ImageAdListener listener;
    private BooleanHolder loaded;
    private WebViewHost view;
    private BooleanHolder ready;

    /**
     * The caller passes its ready holder as loaded and its loaded holder as ready. So this.loaded
     * is the same object as ReadyCallback.shown, and both lock on it.
     */
    PageFinishedClient(ImageAdListener listener, WebViewHost view, BooleanHolder loaded, BooleanHolder ready, BooleanHolder callbackSent) {
        this.listener = listener;
        this.view = view;
        this.loaded = loaded;
        this.ready = ready;
        this.callbackSent = callbackSent;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Replaced first so that later page loads in this view do not rerun the check.
        this.view.setWebViewClient(new WebViewClient());
        synchronized (this.loaded) {
            try {
                this.ready.set(Boolean.valueOf(true));
                // adView.a() is called here only if ReadyCallback has already run; otherwise
                // ReadyCallback makes the call.
                if (!((Boolean) this.loaded.get()).booleanValue() && ((Boolean) this.callbackSent.get()).booleanValue()) {
                    this.listener.adView.a();
                    this.loaded.set(Boolean.valueOf(true));
                }
            } catch (HolderException e) {
                // ignored
            }
        }
    }
}
