/*
 * Callback that ignores its argument, calls the provider's click callback with null and always
 * returns null.
 */
package com.WelreNex.postitial.interstitial;

final class OverlayClearer implements ActionCallback {

    private RichMediaAdListener listener;

    OverlayClearer(RichMediaAdListener richMediaAdListener) {
        this.listener = richMediaAdListener;
    }

    @Override
    public final Object apply(Object obj) {
        this.listener.provider.getClickCallback().apply(null);
        return null;
    }
}
