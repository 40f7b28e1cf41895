/*
 * Show callback for a cached video. When applied it hides the provider's close button and calls
 * adView.a(). Then it starts the VideoView with id ViewIds.VIDEO, if the container has one, and
 * starts the VideoPlayer.
 */
package com.WelreNex.postitial.interstitial;

final class PlaybackStartTask implements ActionCallback {

    private VideoReadyTask readyTask;

    private VideoPlayer videoPlayer;

    PlaybackStartTask(VideoReadyTask videoReadyTask, VideoPlayer videoPlayer) {
        this.readyTask = videoReadyTask;
        this.videoPlayer = videoPlayer;
    }

    @Override
    public final Object apply(Object obj) {
        this.readyTask.cacheTask.listener.provider.setCloseButtonHidden(true);
        this.readyTask.cacheTask.listener.adView.a();
        VideoView videoView = (VideoView) this.readyTask.cacheTask.listener.container.findViewById(ViewIds.VIDEO);
        // If the container holds no such VideoView, only the player is started.
        if (videoView != null) {
            videoView.start();
        }
        this.videoPlayer.start();
        return null;
    }
}
