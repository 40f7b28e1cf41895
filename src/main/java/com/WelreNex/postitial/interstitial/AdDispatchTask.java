/*
 * A runnable that hands an ad and its callback to a WebAdController.
 */
package com.WelreNex.postitial.interstitial;

final class AdDispatchTask implements Runnable {
    private WebAdController controller;
    private com.smaato.soma.t ad;
    private ActionCallback callback;

    AdDispatchTask(WebAdController webAdController, com.smaato.soma.t adData, ActionCallback adCallback) {
        this.controller = webAdController;
        this.ad = adData;
        this.callback = adCallback;
    }

    @Override
    public final void run() {
        // When the controller's state is ready, the ad loads at once through its activity control.
        // Otherwise the ad and callback are parked on the controller under the WEB load mode, so
        // the load can happen later.
        if (this.controller.state.isReady()) {
            ((AdActivityControl)this.controller.getActivityControl()).loadAdContent(this.ad, this.callback);
        } else {
            this.controller.loadMode = LoadMode.WEB;
            this.controller.adData = this.ad;
            this.controller.callback = this.callback;
        }
    }
}
