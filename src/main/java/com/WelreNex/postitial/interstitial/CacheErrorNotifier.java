/*
 * Posted by VideoCacheTask on a MalformedURLException; tells the load callback the load failed,
 * with both flags false and no show callback.
 */
package com.WelreNex.postitial.interstitial;

final class CacheErrorNotifier implements Runnable {

    private VideoCacheTask cacheTask;

    CacheErrorNotifier(VideoCacheTask videoCacheTask) {
        this.cacheTask = videoCacheTask;
    }

    @Override
    public final void run() {
        this.cacheTask.listener.callback.apply(new AdResult(false, false, null));
    }
}
