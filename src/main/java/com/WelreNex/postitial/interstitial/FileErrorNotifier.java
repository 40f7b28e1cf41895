/*
 * Posted by VideoCacheTask when the cache file cannot be opened; tells the load callback the load
 * failed, with both flags false and no show callback.
 */
package com.WelreNex.postitial.interstitial;

final class FileErrorNotifier implements Runnable {

    private VideoCacheTask cacheTask;

    FileErrorNotifier(VideoCacheTask videoCacheTask) {
        this.cacheTask = videoCacheTask;
    }

    @Override
    public final void run() {
        this.cacheTask.listener.callback.apply(new AdResult(false, false, null));
    }
}
