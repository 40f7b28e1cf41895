/*
 * Applies the outcome of one ad load to the provider's shared state, holding a lock on that state.
 * If the result belongs to the current request index and the state is not done, a loaded result
 * records loaded, available, priority and show callback. A failed result clears the container and
 * calls loadAd again with the same arguments. Results for a stale index, or after the state is
 * done, are dropped.
 */
package com.WelreNex.postitial.interstitial;

final class AdLoadedNotifier implements Runnable {

    private LoadResultHandler handler;

    private AdResult result;

    AdLoadedNotifier(LoadResultHandler loadResultHandler, AdResult adResult) {
        this.handler = loadResultHandler;
        this.result = adResult;
    }

    @Override
    public final void run() {
        // Starts true so that only a failed load for the current, unfinished request reaches the
        // reload below.
        boolean retry = true;
        synchronized (this.handler.provider.state) {
            if (this.handler.index == this.handler.provider.state.getRequestIndex() && !this.handler.provider.state.isDone()) {
                if (this.result.loaded) {
                    new StringBuilder().append(this.handler.adType).append(" AD LOADED").toString();
                    Integer num = (Integer) this.handler.provider.adPriorities.get(this.handler.adType);
                    if (num == null) {
                        // An ad type with no entry in adPriorities gets priority -1.
                        num = -1;
                    }
                    this.handler.provider.state.setLoaded(true);
                    this.handler.provider.state.setAvailable(true);
                    this.handler.provider.state.setPriority(num.intValue());
                    this.handler.provider.state.setShowCallback(this.result.showCallback);
                    if (this.result.recordLoadTime) {
                        // Load time is set only when the result asks for it; otherwise the earlier
                        // value stays.
                        this.handler.provider.state.setLoadTime(System.currentTimeMillis());
                    }
                    retry = false;
                }
            } else {
                retry = false;
            }
        }
        // Reload when the ad for the current request failed to load.
        if (retry) {
            // The reload runs after the synchronized block, so loadAd is not called while the
            // state lock is held.
            this.handler.container.removeAllViews();
            this.handler.provider.loadAd(this.handler.magicString, this.handler.modules, this.handler.container, this.handler.index);
        }
    }
}
