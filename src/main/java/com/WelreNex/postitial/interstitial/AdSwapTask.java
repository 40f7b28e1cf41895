/*
 * Makes the given AdHost the display manager's current ad, hiding the previous ad first if it
 * differs and is still showing.
 */
package com.WelreNex.postitial.interstitial;

public final class AdSwapTask implements Runnable {

    private AdDisplayManager controller;
    private AdHost ad;

    public AdSwapTask(AdDisplayManager controller, AdHost ad) {
        this.controller = controller;
        this.ad = ad;
    }

    @Override
    public final void run() {
        // hide the previously shown ad before replacing it
        if (ad != controller.currentAd && controller.currentAd != null &&
                controller.currentAd.getAdController().isShowing()) {
            controller.currentAd.getAdController().hide();
        }

        // Assigned unconditionally, so swapping in the already-current ad leaves it showing.
        controller.currentAd = ad;
    }
}
