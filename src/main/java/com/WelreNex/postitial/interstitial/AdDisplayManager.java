/*
 * Turns each Dismissable event into an AdCloseCheckTask and each display request into an
 * AdLoadTask. Both kinds of task go onto one DispatchQueue built over a wrapped single-thread
 * executor.
 */
package com.WelreNex.postitial.interstitial;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AdDisplayManager extends EventDispatcher {

    public final Executor executor;

    /**
     * AdSwapTask writes this and AdCloseCheckTask reads it. It is volatile so a swap made on one
     * thread is seen by whichever thread runs the next check.
     */
    volatile AdHost currentAd;

    public AdDisplayManager() {
        this(new DispatchQueue(new SingleThreadExecutor(Executors.newSingleThreadExecutor())));
    }

    private AdDisplayManager(DispatchQueue eventQueue) {
        super(Dismissable.class, eventQueue);
        this.executor = eventQueue;
    }

    @Override
    protected final void onInit() {

    }

    @Override
    protected final void onEvent(Observer observer) {
        executor.execute(new AdCloseCheckTask(this, (Dismissable) observer));
    }

    public final void requestDisplay() {
        executor.execute(new AdLoadTask(this));
    }
}
