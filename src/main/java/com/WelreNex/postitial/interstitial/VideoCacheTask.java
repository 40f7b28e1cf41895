/*
 * Downloads the file named by response.f() and reports the result; VideoResponseListener runs it
 * on the provider's downloadExecutor. The file goes into postitial/ads/smaato under external
 * storage. The next step is posted back to the provider handler: VideoReadyTask on success, or one
 * of three error notifiers for a malformed URL, an I/O error or a file that cannot be opened.
 */
package com.WelreNex.postitial.interstitial;

import android.os.Environment;

import com.smaato.soma.t;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

final class VideoCacheTask implements Runnable {

    final t response;

    final VideoResponseListener listener;

    VideoCacheTask(VideoResponseListener videoResponseListener, t response) {
        this.listener = videoResponseListener;
        this.response = response;
    }

    @Override
    public final void run() {
        try {
            File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/postitial/ads/smaato");
            // A null f() is reported to the callback directly on this thread, not through the
            // handler like the other outcomes.
            if (this.response.f() == null) {
                this.listener.callback.apply(new AdResult(false, false, null));
                return;
            }
            cacheDir.mkdirs();
            // The name is the package name plus -video-cache-file, with .mp4 added only when f()
            // ends in .mp4 in any letter case. Each download therefore writes the same file, and
            // FileOutputStream truncates it first.
            File cacheFile = new File(cacheDir, this.listener.provider.getContext().getPackageName() + "-video-cache-file" + (this.response.f().toLowerCase().endsWith(".mp4") ? ".mp4" : ""));
            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
            try {
                StreamUtils.download(fileOutputStream, this.response.f());
                this.listener.provider.getHandler().post(new VideoReadyTask(this, cacheFile));
            } catch (MalformedURLException e) {
                this.listener.provider.getHandler().post(new CacheErrorNotifier(this));
            } catch (IOException e) {
                this.listener.provider.getHandler().post(new IoErrorNotifier(this));
            } finally {
                try {
                    // The stream is closed on every path once it has opened; an error on close is
                    // ignored.
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            // Reached when the FileOutputStream cannot be opened; nothing has been downloaded yet.
            this.listener.provider.getHandler().post(new FileErrorNotifier(this));
        }
    }
}
