/*
 * VideoReadyTask passes this callback to VideoPlayer as its progress callback. When applied, it
 * replaces the container's views with a centred ProgressBar. It then asks the provider cache to
 * load the response with the close callback, and posts a ProgressTimeoutTask to run after 7000 ms.
 */
package com.WelreNex.postitial.interstitial;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;

final class ProgressDisplay implements ActionCallback {

    final VideoReadyTask readyTask;

    ProgressDisplay(VideoReadyTask videoReadyTask) {
        this.readyTask = videoReadyTask;
    }

    @Override
    public final Object apply(Object obj) {
        // Clearing first leaves the ProgressBar as the container's only child.
        this.readyTask.cacheTask.listener.container.removeAllViews();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.readyTask.cacheTask.listener.container.addView(new ProgressBar(this.readyTask.cacheTask.listener.provider.getContext()), layoutParams);
        this.readyTask.cacheTask.listener.provider.cache.load(this.readyTask.cacheTask.response, this.readyTask.cacheTask.listener.provider.getCloseCallback());
        // Posted last, so the 7000 ms count from when the ProgressBar is shown and the cache load
        // has started.
        this.readyTask.cacheTask.listener.provider.getHandler().postDelayed(new ProgressTimeoutTask(this), 7000);
        return null;
    }
}
