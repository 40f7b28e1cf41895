/*
 * Handles the SDK's load result for a rich media ad. On an error-free rich media result it builds
 * a web view in a new RelativeLayout, loads the ad HTML and reports success with a StateUpdater.
 * It then attaches the layout to the receiver and passes the view to the provider's interstitial
 * controller. Every other result, and a bx or ed thrown during setup, reports failure instead.
 */
package com.WelreNex.postitial.interstitial;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.smaato.soma.b_2;
import com.smaato.soma.c.bx;
import com.smaato.soma.c.ed;
import com.smaato.soma.c_2;
import com.smaato.soma.d_2;
import com.smaato.soma.f_2;
import com.smaato.soma.p;
import com.smaato.soma.s;
import com.smaato.soma.t;

final class RichMediaAdListener implements d_2 {
    private ActionCallback callback;
    final c_2 adView;
    final int height;
    private b_2 adFormat;
    final int width;
    final AdType adRequest;
    final SmaatoPostitialProvider provider;
    private ViewGroup receiver;

    RichMediaAdListener(SmaatoPostitialProvider provider, ViewGroup receiver, int width, int height, c_2 adView, ActionCallback callback, AdType adRequest, b_2 adFormat) {
        this.provider = provider;
        this.receiver = receiver;
        this.width = width;
        this.height = height;
        this.adView = adView;
        this.callback = callback;
        this.adRequest = adRequest;
        this.adFormat = adFormat;
    }

    @Override
    public final void a(c_2 autoView, t ad) {
        if (ad.i().equals(p.NO_ERROR) && ad.b() == f_2.RICHMEDIA) {
            try {
                RelativeLayout content = new RelativeLayout(this.provider.getContext());
                // RichMediaLayoutCallback gets the content layout, so it can add a placeholder
                // there when it runs.
                WebViewHost view = PostitialActivityView.createWebView(this.provider.getContext(), new RichMediaLayoutCallback(this, content));
                WebViewHelper webViewHelper = new WebViewHelper(this.provider.getContext());
                // Unlike the image path, the bridge below gets this ExpandHandler, built on the
                // receiver, as its handler instead of the provider's handler.
                ExpandHandler handler = new ExpandHandler(this.receiver, webViewHelper);
                WebViewSetup setup = new WebViewSetup(this.provider.getContext(), view, true);
                view.setWebChromeClient(setup.createChromeClient());
                view.addJavascriptInterface(new s(handler, this.provider.getContext(), new OverlayClearer(this), view), "smaato_bridge");
                webViewHelper.webView = view;
                // Built from the ad alone; the image path also passes the context and the height.
                StringBuffer sb = new AdHtmlBuilder().buildHtml(ad);
                String message = "RM page " + sb;
                // Shared with RichMediaPageFinishedClient and StateUpdater; all start false before the
                // client is set.
                final BooleanHolder pageLoaded = new BooleanHolderImpl();
                final BooleanHolder notified = new BooleanHolderImpl();
                final BooleanHolder stateReady = new BooleanHolderImpl();
                try {
                    pageLoaded.set(Boolean.valueOf(false));
                    notified.set(Boolean.valueOf(false));
                    stateReady.set(Boolean.valueOf(false));
                } catch (HolderException e) {
                    // ignored
                }
                // Set before loading so the first page finish reaches it; it also gets the helper,
                // which holds this view.
                view.setWebViewClient(new RichMediaPageFinishedClient(this, view, webViewHelper, notified, pageLoaded, stateReady));
                view.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
                // Success is reported before the view is attached or handed to the controller.
                this.callback.apply(new AdResult(true, true, new StateUpdater(this, notified, stateReady, pageLoaded)));
                // Sized to the requested width and height, centred.
                RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(this.width, this.height);
                webParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                content.addView(view, webParams);
                RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                content.setId(ViewIds.AD_CONTENT);
                centerParams.addRule(RelativeLayout.CENTER_IN_PARENT, ViewIds.AD_CONTENT);
                this.receiver.addView(content, centerParams);
                // Last step, after the layout is in the receiver; the boolean is true only for the
                // interstitial format.
                this.provider.interstitialController.show(view, new ContainerAttacher(this, view), this.adFormat == b_2.INTERSTITIAL);
            } catch (bx e) {
                // the ad view could not be set up
                this.callback.apply(new AdResult(false, false, null));
            } catch (ed e) {
                // the ad view could not be set up
                this.callback.apply(new AdResult(false, false, null));
            }
        } else {
            this.callback.apply(new AdResult(false, false, null));
        }
    }
}
