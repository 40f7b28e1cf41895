/*
 * Holds the context and WebView for an ad view and picks its chrome client. When progress display
 * is requested, the constructor resets the shared loading dialog so it can show again.
 * createChromeClient returns ModernAdChromeClient on API level 7 (ECLAIR_MR1) and later, and the
 * plain AdChromeClient below that.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

public class WebViewSetup {

    static final AdLogger log = new AdLogger();
    private final Context context;
    final WebView webView;
    final boolean showProgress;

    public WebViewSetup(Context context, WebView webView, boolean showProgress) {
        this.context = context;
        this.webView = webView;
        this.showProgress = showProgress;
        if ( showProgress ) {
            try {
                // dismiss() may throw this checked exception without declaring it
                if ( false ) {
                    throw ( com.smaato.soma.c.an ) null;
                }
                LoadingDialog.getInstance().dismiss();
            } catch ( com.smaato.soma.c.an e ) {
            }
            // This must come after dismiss, because dismiss turns showing off whenever a dialog
            // existed.
            LoadingDialog.getInstance().setShowEnabled( true );
        }
    }
    
    final Context getContext() {
        try {
            return context;
        } catch ( RuntimeException e ) {
            throw e;
        } catch ( Exception e ) {
            throw rethrow ( new com.smaato.soma.c.ff ( e ) );
        }
    }

    public final AdChromeClient createChromeClient() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 ? new ModernAdChromeClient(this) : new AdChromeClient();
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
