/*
 * Dismisses the given observer only when the manager's current ad reports it is no longer showing.
 */
package com.WelreNex.postitial.interstitial;

final class AdCloseCheckTask implements Runnable {

    private Dismissable closer;
    private AdDisplayManager controller;

    AdCloseCheckTask(AdDisplayManager controller, Dismissable closer) {
        this.controller = controller;
        this.closer = closer;
    }

    @Override
    public final void run() {
        // Expects currentAd to be set already; while it is still null this line throws
        // NullPointerException.
        if (!controller.currentAd.getAdController().isShowing()) {
            closer.dismiss();
        }
    }
}
