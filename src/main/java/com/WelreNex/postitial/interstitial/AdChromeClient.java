/*
 * A WebChromeClient whose onReady hook does nothing unless a subclass overrides it.
 */
package com.WelreNex.postitial.interstitial;

import android.webkit.WebChromeClient;

public class AdChromeClient extends WebChromeClient {
    public void onReady() {}
}
