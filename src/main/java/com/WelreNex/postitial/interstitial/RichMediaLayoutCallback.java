/*
 * Callback given to a rich media web view. On its first call it reports expansion and stretches
 * the view to fill its parent after a 500 ms delay; outside an Activity it also hides the view
 * behind a placeholder. Later calls do nothing.
 */
package com.WelreNex.postitial.interstitial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
            // The view's own params object is changed in place, then reapplied through the parent
            // so the new size takes effect.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Both become MATCH_PARENT; LayoutUpdateTask applies them 500 ms later.
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.postDelayed(new LayoutUpdateTask(this, view, lp), 500);
            // Outside an Activity the web view is hidden, and a placeholder fills the
            // layout.
            if (!(view.getContext() instanceof Activity)) {
                view.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                View loading = new PlaceholderBuilder(this.listener.provider.getContext()).build();
                this.layout.addView(loading, params);
            }
        }
        // True on every call, including the ignored repeats.
        return Boolean.valueOf(true);
    }
}
