/*
 * Click listener that finishes the activity held by the given PostitialActivityView; showAd
 * attaches it to the close button.
 */
package com.WelreNex.postitial.interstitial;

import android.view.View;

final class ActivityCloseListener implements View.OnClickListener {

	private PostitialActivityView activityView;
	
	ActivityCloseListener(PostitialActivityView activityView) {
		this.activityView = activityView;
	}

	@Override
	public final void onClick(View v) {
		activityView.activity.finish();
	}

}
