/*
 * Finishes the ad activity on click without moving its task to the back, unlike ActivityCloser.
 */
package com.WelreNex.postitial.interstitial;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    private InterstitialActivity activity;

    CloseClickListener(InterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
