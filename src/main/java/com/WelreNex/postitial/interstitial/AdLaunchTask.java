/*
 * Starts the ad activity. It registers a session with the launcher, then sends an Intent that
 * carries the session number to the launcher's activity class. If registration throws
 * AdLaunchException, no activity is started.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Intent;

final class AdLaunchTask implements Runnable {

	private ExitMode exitMode;
	private AdActivityLauncher launcher;
	private ActionCallback callback;
	
	AdLaunchTask(AdActivityLauncher launcher, ExitMode exitMode, ActionCallback callback) {
		this.launcher = launcher;
		this.exitMode = exitMode;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			// The flag passed is true only for ExitMode.AFTER_EXIT_HOME.
			int session = launcher.sessions.register(exitMode == ExitMode.AFTER_EXIT_HOME, callback);
			
			final Intent intent = new Intent(launcher.context, launcher.activityClass);
			intent.putExtra("session", session);
			// NEW_TASK lets startActivity work from a non-activity context; the other flags keep
			// the ad out of history and recents.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			launcher.context.startActivity(intent);
		} catch (AdLaunchException e) {
			// the ad activity is not launched
		}
	}

}
