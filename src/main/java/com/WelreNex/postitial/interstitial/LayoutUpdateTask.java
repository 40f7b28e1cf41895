/*
 * Applies new layout params to a web view through its parent; RichMediaLayoutCallback posts it
 * with a delay, and the view must still have a ViewGroup parent when it runs.
 */
package com.WelreNex.postitial.interstitial;

import android.view.ViewGroup;

final class LayoutUpdateTask implements Runnable {
    private ViewGroup.LayoutParams params;
    private WebViewHost view;

    LayoutUpdateTask(RichMediaLayoutCallback callback, WebViewHost view, ViewGroup.LayoutParams params) {
        this.view = view;
        this.params = params;
    }

    @Override
    public final void run() {
        ((ViewGroup) this.view.getParent()).updateViewLayout(this.view, this.params);
    }
}
