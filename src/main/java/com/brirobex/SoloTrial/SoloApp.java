/*
 * Sets up process-wide state at app start: it detects a first launch from an empty default
 * preference store, halves the music volume on that launch, and loads AppSettings before any
 * activity reads it. Static flags expose first-launch and foreground status.
 */
package com.brirobex.SoloTrial;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.WelreNex.postitial.b_2;

public class SoloApp extends Application
{
	private static boolean inForeground = false;
	private static boolean firstLaunch;

	@Override
    public void onCreate()
	{
		super.onCreate();
		com.apsalar.sdk.c.b(this.getApplicationContext(), "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Checked before AppSettings.init writes XML defaults, so the store is empty only when
		// nothing has ever been saved.
		firstLaunch = prefs.getAll().size() == 0;
		if (firstLaunch)
		{
			AudioManager mgr = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// For example, a maximum of 15 gives 7 by integer division; flags 0 shows no volume UI
			// and plays no sound.
			mgr.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 2, 0); // use half volume the first time
		}
		
		SettingsActivity.AppSettings.instance.init(this.getApplicationContext());
		if (SplashActivity.getEdition() == 10)
		{
			b_2.a(this);
		}
	}
	
	public static boolean isInForeground()
	{
		return inForeground;
	}
	
	public static void markInForeground()
	{
		inForeground = true;
	}
	
	public static void markInBackground()
	{
		inForeground = false;
	}
	
	public static boolean isFirstLaunch()
	{
		return firstLaunch;
	}
}
