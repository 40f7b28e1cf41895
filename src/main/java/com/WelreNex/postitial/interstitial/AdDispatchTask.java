package com.WelreNex.postitial.interstitial;

final class AdDispatchTask implements Runnable {
    private WebAdController host;
    private com.smaato.soma.t ad;
    private ActionCallback callback;

    AdDispatchTask(WebAdController webAdController, com.smaato.soma.t adData, ActionCallback adCallback) {
        this.host = webAdController;
        this.ad = adData;
        this.callback = adCallback;
    }

    @Override
    public final void run() {
        if (this.host.state.isReady()) {
            ((AdActivityControl)this.host.getActivityControl()).loadAdContent(this.ad, this.callback);
        } else {
            this.host.adType = LoadMode.WEB;
            this.host.adData = this.ad;
            this.host.callback = this.callback;
        }
    }
}
