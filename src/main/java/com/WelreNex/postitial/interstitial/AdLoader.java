/*
 * Drives ad loading into a ViewGroup. startLoad posts a start task on the handler and bumps a
 * request counter. When asked to show once loaded, and the gap since the last request allows it,
 * startLoad also runs a request on a single background thread and schedules a 7000 ms timeout.
 * stop ends a load, calls the listener with null unless markReported ran since the last start,
 * posts a stop task and cancels the current id in the ad cache.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AdLoader extends AdStep {
    static final AdLogger log = new AdLogger();
    final AdFactory adCache;
    /**
     * Bumped once per startLoad, so each load gets a fresh id that timeouts and cancellation refer
     * to.
     */
    volatile int requestId;
    final Context appContext;
    /**
     * There is one worker thread, so background requests run one at a time in submission order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    final AdRequester loader;
    final EventDispatcher viewBinder;
    private final Handler handler;
    /**
     * Starts at 0, so the first metered call always passes the 7000 ms check.
     */
    private volatile long lastRequestTime;
    final ActionCallback listener;
    private volatile boolean loading;
    private volatile boolean reported;
    final ViewGroup container;

    public AdLoader(Handler handler, AdFactory adCache, AdRequester loader, ViewGroup adTarget, EventDispatcher viewBinder, ActionCallback callback) {
        this.appContext = adTarget.getContext().getApplicationContext();
        this.listener = callback;
        this.handler = handler;
        this.adCache = adCache;
        this.loader = loader;
        this.viewBinder = viewBinder;
        this.container = adTarget;
    }

    /**
     * Any state other than idle counts as active, which covers both ringing and off-hook.
     */
    static boolean isCallActive(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
    
    @Override
    public synchronized final int startLoad(boolean showOnceLoaded, ActionCallback startCallback) {
        boolean shouldMeterRequests = false;
        long currentTime = 0;
        // For example, if the last request was at 10000 ms and this call comes at 15000 ms, the
        // gap is 5000, so no request is sent. The start task is still posted and the id still
        // increments.
        if ( showOnceLoaded ) {
            // a new request goes out only if 7 seconds have passed since the last one
            if (System.currentTimeMillis() - lastRequestTime >= 7000L) {
                shouldMeterRequests = true;
                currentTime = System.currentTimeMillis();
                lastRequestTime = currentTime;
            }
        }
        HandlerPoster.post ( new StartLoadTask(this, startCallback), handler );
        reported = false;
        loading = true;
        // This local shadows the field and keeps this request's id for the timeout task below.
        int requestId = ++this.requestId;
        if ( shouldMeterRequests ) {
            executor.execute(new RequestTask(this, currentTime));
            // The timeout carries the id of the request it guards, and runs on the handler 7000 ms
            // after the request is queued.
            handler.postDelayed(new RequestTimeoutTask(this, requestId), 7000L);
        }
        return this.requestId;
    }
    
    @Override
    public synchronized final void stop() {
        // The null callback fires only for a load that is still in progress and has not reported a
        // result yet.
        if ( loading ) {
            loading = false;
            if ( !reported ) {
                listener.apply( null );
            }
        }
        HandlerPoster.post( new StopTask(this), handler );
        // Cancels whichever id is current, which is the most recent startLoad.
        adCache.cancel( requestId );
    }
    
    @Override
    public synchronized final int getRequestId() {
        return requestId;
    }

    @Override
    public final boolean isLoading() {
        return loading;
    }

    @Override
    public final boolean isReady() {
        return adCache.isReady();
    }

    @Override
    public final AdCache getAdCache() {
        return adCache;
    }

    @Override
    public final void markReported() {
        reported = true;
    }
}
