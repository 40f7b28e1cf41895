package com.WelreNex.postitial.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Each broadcast queues a display request; the intent's contents are never read.
 */
final class DismissReceiver extends BroadcastReceiver {

    private InterstitialActivity activity;

    DismissReceiver(InterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        AdDisplayManager vc = activity.getDisplayManager();

        // With no manager yet, the broadcast is dropped.
        if (vc != null) {
            vc.requestDisplay();
        }
    }
}
