/*
 * Dismisses an ad screen by sending its task to the background and then finishing the activity.
 */
package com.WelreNex.postitial.interstitial;

final class ActivityCloser implements Dismissable {

    private InterstitialActivity activity;

    ActivityCloser(InterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void dismiss() {
        activity.moveTaskToBack(true);
        activity.finish();
    }
}
