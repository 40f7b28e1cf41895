/*
 * Holds a WebView along with the screen density read from the default display, and offers a size
 * formatter and a script runner. The constructor reads the density once through the window manager
 * it keeps. webView starts null and must be set by the caller before executeScript or
 * WebViewInvalidator use it. Each checked failure is wrapped and rethrown unchecked.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

public final class WebViewHelper {
    public WebView webView;
    public float density;
    private WindowManager windowManager;

    public WebViewHelper(Context context) {
        webView = null;
        density = 0.0F;
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
            // Density is the display scale. For example, 2.0 means one density-independent pixel
            // spans two physical pixels.
            density = displaymetrics.density;
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            throw rethrow(new com.smaato.soma.c.bx(exception));
        }
    }

    public String describeSize(int width, int height) {
        String s;
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
            // For example, describeSize(320, 50) returns "{ width: 320, height: 50}", with no
            // space before the closing brace.
            s = (new StringBuilder()).append("{ width: ").append(width).append(", height: ").append(height).append("}").toString();;
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            throw rethrow(new com.smaato.soma.c.eg(exception));
        }
        return s;
    }

    public void executeScript(String script) {
        try {
            // The script runs by loading a javascript: URL, so executeScript("f()") loads
            // "javascript:f()".
            webView.loadUrl((new StringBuilder()).append("javascript:").append(script).toString());
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            throw rethrow(new com.smaato.soma.c.ek(exception));
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
