/*
 * Builds a PostitialActivityView for the given Activity and returns what a ProxyFactory creates
 * from it, a UiThreadExecutor for that activity, and the AdActivityControl interface.
 */
package com.WelreNex.postitial.interstitial;

import android.app.Activity;

public final class AdActivityFactory extends BaseFactory {

	@Override
	public final Object apply(Object in) {
		// The input must be an Activity; any other type throws ClassCastException.
		final Activity activity = (Activity) in;
		final PostitialActivityView entryPoint = new PostitialActivityView(activity);
		
		final ProxyFactory activityHost = new ProxyFactory(new UiThreadExecutor(activity), entryPoint, AdActivityControl.class);
		return activityHost.create();
	}

}
