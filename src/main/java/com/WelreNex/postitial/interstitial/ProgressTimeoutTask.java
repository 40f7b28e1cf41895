/*
 * ProgressDisplay posts this task with a 7000 ms delay; when it runs, it calls the provider's
 * close callback with null.
 */
package com.WelreNex.postitial.interstitial;

final class ProgressTimeoutTask implements Runnable {

    private ProgressDisplay progressDisplay;

    ProgressTimeoutTask(ProgressDisplay progressDisplay) {
        this.progressDisplay = progressDisplay;
    }

    @Override
    public final void run() {
        this.progressDisplay.readyTask.cacheTask.listener.provider.getCloseCallback().apply(null);
    }
}
