/*
 * Handed to the caller inside the successful AdResult. Calling it sets the provider's wide/tall
 * flags from the ad type and marks the ad ready, calling adView.a() if the page has already
 * finished.
 */
package com.WelreNex.postitial.interstitial;

final class ReadyCallback implements ActionCallback {
    private BooleanHolder shown;
    private BooleanHolder readyCalled;
    private BooleanHolder pageLoaded;
    private ImageAdListener listener;

    ReadyCallback(ImageAdListener listener, BooleanHolder shown, BooleanHolder readyCalled, BooleanHolder pageLoaded) {
        this.listener = listener;
        this.shown = shown;
        this.readyCalled = readyCalled;
        this.pageLoaded = pageLoaded;
    }

    private Void onAdReady() {
        // Wide is checked first, so a type in both sets counts as wide. The first two branches
        // each set one flag and leave the other as it was.
        if (AdConfig2.wideTypes.contains(this.listener.adRequest)) {
            this.listener.provider.setWide(true);
        } else if (AdConfig2.tallTypes.contains(this.listener.adRequest)) {
            this.listener.provider.setTall(true);
        } else {
            this.listener.provider.setWide(false);
            this.listener.provider.setTall(false);
        }
        // Same lock object as PageFinishedClient.shown, so the check and the set cannot
        // interleave.
        synchronized (this.shown) {
            try {
                this.readyCalled.set(Boolean.valueOf(true));
                // Mirrors PageFinishedClient's check: whichever of the two runs second calls
                // adView.a(), and shown blocks a second call.
                if (!((Boolean) this.shown.get()).booleanValue() && ((Boolean) this.pageLoaded.get()).booleanValue()) {
                    this.listener.adView.a();
                    this.shown.set(Boolean.valueOf(true));
                }
            } catch (HolderException e) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public final Object apply(Object o) {
        return onAdReady();
    }
}
