/*
 * Calls the controllers make on the ad activity's view: blank the screen, show a prepared web
 * view, or load web content.
 */
package com.WelreNex.postitial.interstitial;

import com.smaato.soma.t;

public interface AdActivityControl extends AdObserver {

	public void showBlank();

	public void showAd(WebViewHost view, ActionCallback callback, boolean fullscreen);

	public void loadAdContent(t urlObj, ActionCallback controlLauncher);

}
