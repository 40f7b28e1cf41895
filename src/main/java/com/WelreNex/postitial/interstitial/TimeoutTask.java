/*
 * Passes null to the provider's result callback when the 7000 ms delay set by ProgressOverlay
 * ends, whether or not the cache load has already reported.
 */
package com.WelreNex.postitial.interstitial;

final class TimeoutTask implements Runnable {
    private ProgressOverlay overlay;

    TimeoutTask(ProgressOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        this.overlay.listener.provider.getResultCallback().apply(null);
    }
}
