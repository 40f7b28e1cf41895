/*
 * Handles the SDK's load result for an image ad. On success it builds a web view inside a new
 * RelativeLayout, loads the ad's HTML into it, reports success to the caller and attaches the
 * layout to the receiver; any other outcome reports failure. Two events can arrive in either
 * order: the page finishing, seen by PageFinishedClient, and the caller invoking the ReadyCallback
 * it was handed. Three flags shared by those two objects make sure adView.a() runs once, after
 * both events.
 */
package com.WelreNex.postitial.interstitial;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.smaato.soma.c.bx;
import com.smaato.soma.c.ec;
import com.smaato.soma.c_2;
import com.smaato.soma.d_2;
import com.smaato.soma.f_2;
import com.smaato.soma.p;
import com.smaato.soma.s;
import com.smaato.soma.t;

final class ImageAdListener implements d_2 {
    /**
     * Package-level so PageFinishedClient and ReadyCallback can call a() on it.
     */
    final c_2 adView;
    /**
     * Read by ReadyCallback to decide whether the provider is marked wide or tall.
     */
    final AdType adRequest;
    private ActionCallback callback;
    final SmaatoPostitialProvider provider;
    private ViewGroup receiver;
    private int height;

    /**
     * requestImageAd passes the height before the width.
     */
    ImageAdListener(SmaatoPostitialProvider provider, int height, c_2 adView, ActionCallback callback, AdType adRequest, int width, ViewGroup receiver) {
        this.provider = provider;
        this.height = height;
        this.adView = adView;
        this.callback = callback;
        this.adRequest = adRequest;
        this.width = width;
        this.receiver = receiver;
    }

    private int width;

    @Override
    public final void a(c_2 autoView, t ad) {
        // Only an error-free result of the image type is displayed; everything else goes to the
        // failure branch below.
        if (ad.i().equals(p.NO_ERROR) && ad.b() == f_2.IMAGE) {
            try {
                RelativeLayout contentLayout = new RelativeLayout(this.provider.getContext());
                // The ProgressOverlay gets the content layout, so when it runs it replaces
                // whatever that layout holds with a spinner.
                WebViewHost view = PostitialActivityView.createWebView(this.provider.getContext(), new ProgressOverlay(this, contentLayout, ad));
                WebViewHelper webViewHelper = new WebViewHelper(this.provider.getContext());
                WebViewSetup setup = new WebViewSetup(this.provider.getContext(), view, false);
                view.setWebChromeClient(setup.createChromeClient());
                view.addJavascriptInterface(new s(this.provider.getHandler(), this.provider.getContext(), new NullCallback(this), view), "smaato_bridge");
                webViewHelper.webView = view;
                String html = new BannerHtmlBuilder().buildHtml(ad, this.provider.getContext(), this.height).toString();
                final BooleanHolder pageLoaded = new BooleanHolderImpl();
                final BooleanHolder shown = new BooleanHolderImpl();
                final BooleanHolder readyCalled = new BooleanHolderImpl();
                try {
                    pageLoaded.set(Boolean.valueOf(false));
                    shown.set(Boolean.valueOf(false));
                    // Set before either client object exists, so neither reads a holder that was
                    // never set.
                    readyCalled.set(Boolean.valueOf(false));
                } catch (HolderException e) {
                    // ignored
                }
                // Set before loading, so the finish of this first load reaches it.
                view.setWebViewClient(new PageFinishedClient(this, view, shown, pageLoaded, readyCalled));
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                // Success is reported before the layout is attached, and the caller triggers the
                // show through the ReadyCallback it receives here.
                this.callback.apply(new AdResult(true, true, new ReadyCallback(this, shown, readyCalled, pageLoaded)));
                // Sized to the requested width and height, centred.
                RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(this.width, this.height);
                webParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                contentLayout.addView(view, webParams);
                RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                contentLayout.setId(ViewIds.AD_CONTENT);
                centerParams.addRule(RelativeLayout.CENTER_IN_PARENT, ViewIds.AD_CONTENT);
                this.receiver.addView(contentLayout, centerParams);
            } catch (bx e) {
                // the ad view could not be set up
                this.callback.apply(new AdResult(false, false, null));
            } catch (ec e) {
                // the ad view could not be set up
                this.callback.apply(new AdResult(false, false, null));
            }
        } else {
            this.callback.apply(new AdResult(false, false, null));
        }
    }
}
