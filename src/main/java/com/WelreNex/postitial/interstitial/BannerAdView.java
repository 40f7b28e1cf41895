/*
 * Banner ad view that hands loading to a DisplayRegistry and asks the registry to refresh on each
 * visibility change; everything else comes from AdViewBase.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.view.ViewGroup;

public final class BannerAdView extends AdViewBase {

	private final DisplayRegistry registry;
	
	public BannerAdView(Context context, AdEventSink controller, AdEventSink viewController, AdEventSink adViewingController, DisplayRegistry registry) {
		super(context, controller, viewController, adViewingController);
		this.registry = registry;
	}

	@Override
	protected final void loadInto(AdType type, String url, ViewGroup container, ActionCallback loaderCallback) {
		registry.show(type, url, container, loaderCallback);			
	}

	@Override
	public final void onReset() {
		super.onReset();
	}
	
	@Override
	public final void onVisibilityChanged(int visibility) {
		super.onVisibilityChanged(visibility);
		// The refresh runs only after the base class has handled the new visibility.
		registry.refresh();
	}
}
