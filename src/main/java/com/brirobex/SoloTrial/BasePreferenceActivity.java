package com.brirobex.SoloTrial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.WelreNex.postitial.b_2;

/**
 * Same lifecycle behaviour as BaseActivity, but for preference screens.
 */
public class BasePreferenceActivity extends PreferenceActivity {
	/**
	 * One per screen, as in BaseActivity.
	 */
	private CrashReporter crashHandler;
	private KillerReceiver closeReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Instantiate the crash reporter
		crashHandler = new CrashReporter();
		crashHandler.install(this);
		
		// Start listening for broadcast which will close this activity
        closeReceiver = new KillerReceiver(this);
        // From API 33 a runtime receiver must say whether other apps may reach it.
        if (DeviceUtils.isApiAtLeast(33)) {
        	registerReceiver(closeReceiver, new IntentFilter("com.brirobex.Solo.CloseAll"), Context.RECEIVER_NOT_EXPORTED);
        } else {
        	registerReceiver(closeReceiver, new IntentFilter("com.brirobex.Solo.CloseAll"));
        }
        
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        
        // requestAudioFocus needs API level 8; focus changes are ignored.
        if (am != null && DeviceUtils.isApiAtLeast(8)) {
        	@SuppressLint("NewApi")
        	class FocusRequester {
        		FocusRequester(AudioManager manager) {
        			manager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
        				@Override
        				public void onAudioFocusChange(int focusChange) { }
        			}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        		}
        	}
        	new FocusRequester(am);
        }
		
		// Finish if this activity was launched as a MAIN task by anything other than the splash screen
		String action = getIntent().getAction();
		if (action != null) {
			if (action.equals("android.intent.action.MAIN") && !(getIntent().getComponent().getShortClassName().equals(".SplashActivity"))) {
				finish(); // don't allow other main task to start, unless it's the splash screen
			}
		}
	}
	
	public void onBeforeDestroy() { } // Override me to run code before unregistering receiver &  uninstalling crashhandler
	public void onBeforePause() { } // Override me to run code before uninstalling crashhandler
	public void onAfterResume() { } // Override me to run code after installing crashhandler
	
	@Override
	public void onDestroy() {
		onBeforeDestroy();
		
		unregisterReceiver(closeReceiver);
		
		crashHandler.uninstall();
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		onBeforePause();
		
		// Hands crashes back to the earlier default handler while this screen is paused.
		crashHandler.uninstall();
		
		SoloApp.markInBackground();
		
		if (AdManager.postitialShown) {
			b_2 postitial = b_2.a(this);
			
			if (postitial != null) {
				postitial.b().b(this);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Also checks for a saved crash dump, which may schedule dialog 1234567890.
		crashHandler.install(this);
		
		onAfterResume(); 
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		SoloApp.markInForeground();
		
		if (AdManager.postitialShown) {
			b_2 postitial = b_2.a(this);
			
			if (postitial != null) {
				postitial.b().a(this);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		
		Dialog dialog = null;
		
		switch (id) {
			// Must match the id CrashReporter passes to showDialogDelayed.
			case 1234567890: // crash report dialog
				dialog = crashHandler.createCrashDialog();
				break;
			
			default:
				// do nothing
		}
		
		return dialog;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            Intent intent = new Intent(this, StrumActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
