package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.view.ViewGroup;

public final class BannerAdView extends AdViewBase {

	private final DisplayRegistry adWiring;
	
	public BannerAdView(Context context, AdEventSink controller, AdEventSink viewController, AdEventSink adViewingController, DisplayRegistry publicAdDisplayFactory) {
		super(context, controller, viewController, adViewingController);
		this.adWiring = publicAdDisplayFactory;
	}

	@Override
	protected final void loadInto(AdType type, String url, ViewGroup container, ActionCallback loaderCallback) {
		// Loading is handed to the display registry along with the given container.
		adWiring.show(type, url, container, loaderCallback);			
	}

	@Override
	public final void onReset() {
		super.onReset();
	}
	
	@Override
	public final void onVisibilityChanged(int visibility) {
		super.onVisibilityChanged(visibility);
		// Every visibility change also refreshes the registry, after the base class has handled
		// it.
		adWiring.refresh();
	}
}
