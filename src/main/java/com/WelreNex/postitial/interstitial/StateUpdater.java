/*
 * Callback that sets the provider's close button mode from the listener's ad request. The mode is
 * delayed for a request in AdConfig2.delayedCloseRequests, hidden for one in hiddenCloseRequests,
 * and neither otherwise. It then sets stateReady, using the same flags and lock as
 * RichMediaPageFinishedClient.
 */
package com.WelreNex.postitial.interstitial;

final class StateUpdater implements ActionCallback {

    private BooleanHolder notified;

    private BooleanHolder stateReady;

    private BooleanHolder pageLoaded;

    private RichMediaAdListener listener;

    StateUpdater(RichMediaAdListener richMediaAdListener, BooleanHolder notified, BooleanHolder stateReady, BooleanHolder pageLoaded) {
        this.listener = richMediaAdListener;
        this.notified = notified;
        this.stateReady = stateReady;
        this.pageLoaded = pageLoaded;
    }

    @Override
    public final Object apply(Object obj) {
        if (AdConfig2.delayedCloseRequests.contains(this.listener.adRequest)) {
            this.listener.provider.setCloseButtonDelayed(true);
        } else if (AdConfig2.hiddenCloseRequests.contains(this.listener.adRequest)) {
            this.listener.provider.setCloseButtonHidden(true);
        } else {
            // A request in neither list clears both settings, so no mode set for an earlier
            // request remains.
            this.listener.provider.setCloseButtonDelayed(false);
            this.listener.provider.setCloseButtonHidden(false);
        }
        // The ad is shown once both the page and the state update are done.
        synchronized (this.notified) {
            try {
                this.stateReady.set(true);
                // Same lock and flags as RichMediaPageFinishedClient, so a() runs once whichever finishes
                // last.
                if (!((Boolean) this.notified.get()).booleanValue()) {
                    if (((Boolean) this.pageLoaded.get()).booleanValue()) {
                        this.listener.adView.a();
                        this.notified.set(true);
                    }
                }
            } catch (HolderException e) {
            }
        }
        return null;
    }
}
