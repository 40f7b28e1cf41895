/*
 * Moves the web view host from its current parent into the given container, centred at
 * wrap-content size, and makes it visible. ContainerAttacher posts it to the provider handler. The
 * host must already have a parent, because it is first removed from that parent.
 */
package com.WelreNex.postitial.interstitial;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class ContainerAttachTask implements Runnable {

    private RelativeLayout container;

    private ContainerAttacher attacher;

    ContainerAttachTask(ContainerAttacher containerAttacher, RelativeLayout relativeLayout) {
        this.attacher = containerAttacher;
        this.container = relativeLayout;
    }

    @Override
    public final void run() {
        ((ViewGroup) this.attacher.webViewHost.getParent()).removeView(this.attacher.webViewHost);
        // Wrap-content in both directions keeps the host's own size, and CENTER_IN_PARENT centres
        // it in the container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.container.addView(this.attacher.webViewHost, layoutParams);
        this.attacher.webViewHost.setVisibility(View.VISIBLE);
    }
}
