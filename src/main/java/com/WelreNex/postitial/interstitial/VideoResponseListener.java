/*
 * Listener for the response to a video ad request. A response with an error or a non-VIDEO type is
 * reported to the callback as a failed AdResult. A good one is cached by a VideoCacheTask on the
 * provider's downloadExecutor. The tasks started from here read the container, adView, callback
 * and provider fields through this listener.
 */
package com.WelreNex.postitial.interstitial;

import android.view.ViewGroup;

import com.smaato.soma.c_2;
import com.smaato.soma.d_2;
import com.smaato.soma.f_2;
import com.smaato.soma.p;
import com.smaato.soma.t;

final class VideoResponseListener implements d_2 {

    final ViewGroup container;

    final c_2 adView;

    final ActionCallback callback;

    final SmaatoPostitialProvider provider;

    VideoResponseListener(SmaatoPostitialProvider smaatoPostitialProvider, ActionCallback actionCallback, ViewGroup viewGroup, c_2 view) {
        this.provider = smaatoPostitialProvider;
        this.callback = actionCallback;
        this.container = viewGroup;
        this.adView = view;
    }

    @Override
    public final void a(c_2 view, t response) {
        // Anything but p.NO_ERROR from i(), or a b() other than f_2.VIDEO, fails at once and
        // nothing is downloaded.
        if (!response.i().equals(p.NO_ERROR) || response.b() != f_2.VIDEO) {
            this.callback.apply(new AdResult(false, false, null));
        } else if (response.b() != f_2.VIDEO) {
            this.callback.apply(new AdResult(false, false, null));
        } else {
            // A good video response is handed to downloadExecutor, and VideoCacheTask reports the
            // outcome.
            this.provider.downloadExecutor.execute(new VideoCacheTask(this, response));
        }
    }
}
