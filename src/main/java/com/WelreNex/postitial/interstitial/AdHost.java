/*
 * Contract for an ad host: it hands out sets of display factories and controllers, its ad
 * controller and launcher, and accepts an orientation value.
 */
package com.WelreNex.postitial.interstitial;

import java.util.Set;

public interface AdHost {

	public Set getDisplayFactory();

	public Set getAdViewingDisplayFactory();

	public Set getControllers();

	public Set getAdViewingControllers();

	public AdController getAdController();

	public AdLauncher getAdLauncher();

	public void setOrientation(int orientation);

}
