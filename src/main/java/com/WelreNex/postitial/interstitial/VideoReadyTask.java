/*
 * Runs on the provider handler after a successful download. It builds a VideoPlayer for the cached
 * file, giving it a ProgressDisplay as progress callback only when response.d() is not blank. It
 * then passes the load callback a successful AdResult whose show callback is a PlaybackStartTask
 * for that player.
 */
package com.WelreNex.postitial.interstitial;

import android.net.Uri;

import java.io.File;

final class VideoReadyTask implements Runnable {

    final VideoCacheTask cacheTask;

    private File file;

    VideoReadyTask(VideoCacheTask videoCacheTask, File file) {
        this.cacheTask = videoCacheTask;
        this.file = file;
    }

    @Override
    public final void run() {
        // Stays null when d() is empty or only whitespace, so the player gets no progress
        // callback.
        ActionCallback progressCallback = null;
        if (!this.cacheTask.response.d().trim().equals("")) {
            progressCallback = new ProgressDisplay(this);
        }
        VideoPlayer videoPlayer = new VideoPlayer(this.cacheTask.listener.provider.getContext(), Uri.fromFile(this.file), this.cacheTask.listener.provider.getCloseCallback(), this.cacheTask.listener.container, this.cacheTask.listener.provider.getHandler(), this.cacheTask.listener.provider.workerExecutor, progressCallback, 25);
        this.cacheTask.listener.callback.apply(new AdResult(true, true, new PlaybackStartTask(this, videoPlayer)));
    }
}
