/*
 * Ignores its argument and posts a DelayedCloseTask, so the dismissal runs on the handler's thread
 * rather than the caller's.
 */
package com.WelreNex.postitial.interstitial;

import android.os.Handler;

final class ResultPoster implements ActionCallback {

    /**
     * Package-visible so DelayedCloseTask can reach the display controller.
     */
    final AdModule module;
    private Handler handler;

    ResultPoster(AdModule module, Handler handler) {
        this.module = module;
        this.handler = handler;
    }

    @Override
    public final Object apply(Object value) {
        handler.post(new DelayedCloseTask(this));
        return null;
    }
}
