/*
 * Runnable that calls the given AdDismissible's dismiss callback with null when run.
 */
package com.WelreNex.postitial.interstitial;

final class Dismisser implements Runnable {

    private AdDismissible dismissible;

    Dismisser(AdDismissible adDismissible) {
        this.dismissible = adDismissible;
    }

    @Override
    public final void run() {
        this.dismissible.dismissCallback.apply(null);
    }
}
