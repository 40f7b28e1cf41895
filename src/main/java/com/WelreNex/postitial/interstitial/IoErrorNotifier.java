/*
 * Posted by VideoCacheTask on an IOException during download; tells the load callback the load
 * failed, with both flags false and no show callback.
 */
package com.WelreNex.postitial.interstitial;

final class IoErrorNotifier implements Runnable {

    private VideoCacheTask cacheTask;

    IoErrorNotifier(VideoCacheTask videoCacheTask) {
        this.cacheTask = videoCacheTask;
    }

    @Override
    public final void run() {
        this.cacheTask.listener.callback.apply(new AdResult(false, false, null));
    }
}
