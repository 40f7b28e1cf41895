/*
 * Callback given to the image ad's web view when it is created. It swaps the content layout's
 * children for a centred spinner, passes the ad result and the provider's result callback to the
 * cache's load, and schedules a TimeoutTask 7000 ms later.
 */
package com.WelreNex.postitial.interstitial;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.smaato.soma.t;

final class ProgressOverlay implements ActionCallback {
    final ImageAdListener listener;
    private RelativeLayout overlay;
    private t result;

    ProgressOverlay(ImageAdListener listener, RelativeLayout overlay, t result) {
        this.listener = listener;
        this.overlay = overlay;
        this.result = result;
    }

    @Override
    public final Object apply(Object o) {
        // Clears everything, including the web view if it has already been added.
        this.overlay.removeAllViews();
        // The spinner keeps its natural size, centred.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.overlay.addView(new ProgressBar(this.listener.provider.getContext()), params);
        this.listener.provider.cache.load(this.result, this.listener.provider.getResultCallback());
        this.listener.provider.getHandler().postDelayed(new TimeoutTask(this), 7000);
        // Returns false regardless of the load.
        return Boolean.valueOf(false);
    }
}
