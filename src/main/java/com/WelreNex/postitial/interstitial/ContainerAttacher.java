/*
 * Callback that receives the container as a RelativeLayout. It calls the provider's close callback
 * with null, then posts a ContainerAttachTask to move the web view host into that container.
 */
package com.WelreNex.postitial.interstitial;

import android.widget.RelativeLayout;

final class ContainerAttacher implements ActionCallback {

    final WebViewHost webViewHost;

    private RichMediaAdListener listener;

    ContainerAttacher(RichMediaAdListener richMediaAdListener, WebViewHost webViewHost) {
        this.listener = richMediaAdListener;
        this.webViewHost = webViewHost;
    }

    @Override
    public final Object apply(Object obj) {
        this.listener.provider.getCloseCallback().apply(null);
        this.listener.provider.getHandler().post(new ContainerAttachTask(this, (RelativeLayout) obj));
        return null;
    }
}
