package com.WelreNex.postitial.interstitial;

final class DisplayCheckTask implements Runnable {
    
    private InterstitialActivity activity;
    private AdDisplayManager viewController;

    DisplayCheckTask(InterstitialActivity activity, AdDisplayManager viewController) {
        this.activity = activity;
        this.viewController = viewController;
    }

    @Override
    public final void run() {
        // Skips the request once the activity's registered state reports finished, or when no
        // manager was given.
        if (!ActivityHelper.lookup(activity.getClass().getName(), activity).finished && viewController != null) {
            viewController.requestDisplay();
        }
    }
}
