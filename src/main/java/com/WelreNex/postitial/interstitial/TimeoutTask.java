package com.WelreNex.postitial.interstitial;

/**
 * After the delay, delivers null to the provider's result callback.
 */
final class TimeoutTask implements Runnable {
    private ProgressOverlay loader;

    TimeoutTask(ProgressOverlay loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        this.loader.listener.provider.getResultCallback().apply(null);
    }
}
