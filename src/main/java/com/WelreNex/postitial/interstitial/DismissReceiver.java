/*
 * Ignores the intent's contents; any broadcast it receives asks the activity's display manager to
 * queue an ad load through requestDisplay.
 */
package com.WelreNex.postitial.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DismissReceiver extends BroadcastReceiver {

    private InterstitialActivity activity;

    DismissReceiver(InterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        AdDisplayManager displayManager = activity.getDisplayManager();

        // With no manager, the broadcast is dropped and nothing is queued.
        if (displayManager != null) {
            displayManager.requestDisplay();
        }
    }
}
