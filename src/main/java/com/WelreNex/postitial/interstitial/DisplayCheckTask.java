/*
 * Requests an ad display only while the activity's ActivityHelper record, looked up by class name,
 * is not finished and a manager exists.
 */
package com.WelreNex.postitial.interstitial;

final class DisplayCheckTask implements Runnable {
    
    private InterstitialActivity activity;
    private AdDisplayManager displayManager;

    DisplayCheckTask(InterstitialActivity activity, AdDisplayManager displayManager) {
        this.activity = activity;
        this.displayManager = displayManager;
    }

    @Override
    public final void run() {
        // The finished flag is tested first, so the lookup runs even when displayManager is null.
        if (!ActivityHelper.lookup(activity.getClass().getName(), activity).finished && displayManager != null) {
            displayManager.requestDisplay();
        }
    }
}
