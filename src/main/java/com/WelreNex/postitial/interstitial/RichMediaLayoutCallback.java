package com.WelreNex.postitial.interstitial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Acts once per instance; later calls only return true.
 */
final class RichMediaLayoutCallback implements ActionCallback {
    private boolean handled;
    private RelativeLayout layout;
    private RichMediaAdListener listener;

    RichMediaLayoutCallback(RichMediaAdListener listener, RelativeLayout layout) {
        this.listener = listener;
        this.layout = layout;
    }

    @Override
    public final Object apply(Object o) {
        WebViewHost view = (WebViewHost) o;
        if (!this.handled) {
            this.handled = true;
            SmaatoPostitialProvider.notifyExpanded(this.listener.provider, true);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Both become -1 (MATCH_PARENT); LayoutUpdateTask applies them 500 ms later.
            lp.height = -1;
            lp.width = -1;
            view.postDelayed(new LayoutUpdateTask(this, view, lp), 500);
            // Outside an Activity the web view is hidden (8 is GONE), and a placeholder fills the
            // layout.
            if (!(view.getContext() instanceof Activity)) {
                view.setVisibility(8);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                View loading = new PlaceholderBuilder(this.listener.provider.getContext()).build();
                this.layout.addView(loading, params);
            }
        }
        return Boolean.valueOf(true);
    }
}
