/*
 * Keeps a process-wide cache of the app's preferences in AppSettings and shows a settings screen
 * that adjusts itself to the device and edition. AppSettings.init reads every listed key into
 * typed public fields, then stays registered as a change listener, so later writes refresh those
 * fields and, once initialization is done, report most of them to SettingsTracker. The activity
 * builds its screen from the same preferences XML and disables or removes entries that cannot be
 * used. It also listens for changes itself to show notice dialogs, keep StrumOnChordSelection
 * consistent with MultiTouch, and send locked bottom-chord-bar requests to the purchase screen.
 */
package com.brirobex.SoloTrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Singleton holder of typed setting values read elsewhere in the app. The fields hold real
	 * values only after init has run, and each field is refreshed by its own branch of
	 * onSharedPreferenceChanged.
	 */
	public static class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * False during init's first pass so the initial reads are not reported to SettingsTracker;
		 * set true only after the listener is registered.
		 */
		private boolean initialized;
		/**
		 * Strings animate by default only on API 15 and above; this is the fallback when
		 * AnimateStringsV2 has no stored value.
		 */
		private static final boolean animateStringsDefault = DeviceUtils.isApiAtLeast(15);
		
		/**
		 * The keys listed here drive init's initial read. A new setting needs its key added here
		 * as well as a branch in onSharedPreferenceChanged. Without the key, its field keeps the
		 * Java default until the preference is next changed.
		 */
		protected AppSettings()
		{
			keys.add("EnableBottomChordBar");
			keys.add("ChordBtnSize");
			keys.add("StrumOnChordSelection");
			keys.add("StrumOnAccelerometer");
			keys.add("StrumOnAccelerometerAvailable");
			keys.add("MusicVolume");
			keys.add("GuitarVolume");
			keys.add("LandscapeMode");
			keys.add("MuteStrings");
			keys.add("AnimateStringsV2");
			keys.add("EnableVibration");
			keys.add("LastLoadedInstrument");
			keys.add("ExpiryDate");
			keys.add("DismissedNoticeNo");
			keys.add("MultiTouch");
			keys.add("WhatsNewVersion");
			keys.add("LeftyMode");
			keys.add("Haptics_Enabled");
			keys.add("Haptics_StopPrev");
			keys.add("Haptics_Delay");
			keys.add("AudioProcessing");
			keys.add("AutoUpdate");
			keys.add("IntegrityCheck");
			keys.add("ShowMainMenuHint");
			keys.add("ShowChordsMenuHint");
			keys.add("LeftyChords");
			keys.add("LocalBackup");
			keys.add("VariableVolume");
			keys.add("AudioEngineV3");
			keys.add("HideRecordingPane");
			keys.add("PluckImmediate");
			keys.add("DoubleBackToExit");
			keys.add("AutoStrumSpeed");
			keys.add("ShakeSensitivity");
			keys.add("StringDeadZoneFactor");
		}
		
		public boolean enableBottomChordBar;
		public int chordBtnSize;
		public boolean strumOnChordSelection;
		public boolean strumOnAccelerometer;
		public boolean strumOnAccelerometerAvailable;
		public boolean muteStrings;
		public boolean animateStrings;
		public boolean enableVibration;
		public boolean multiTouch;
		public boolean leftyMode;
		public boolean leftyChords;
		public boolean autoUpdate;
		public boolean integrityCheck;
		public boolean showMainMenuHint;
		public boolean showChordsMenuHint;
		public float musicVolume;
		public float guitarVolume;
		public boolean landscapeMode;
		public long expiryDate;
		public int dismissedNoticeNo;
		public int localBackup;
		public boolean variableVolume;
		public int audioEngineVersion;
		public boolean hideRecordingPane;
		public boolean pluckImmediate;
		public boolean doubleBackToExit;
		public int autoStrumSpeed;
		public int shakeSensitivity;
		public float stringDeadZoneFactor;
		public int whatsNewVersion;
		public boolean hapticsEnabled;
		public boolean hapticsStopPrev;
		public boolean audioProcessing;
		public int hapticsDelay;
		public char lastLoadedInstrument;
		/**
		 * Order only sets the order of init's reads; a key with no matching branch is ignored by
		 * onSharedPreferenceChanged.
		 */
		ArrayList<String> keys = new ArrayList<String>();
		
		/**
		 * Created eagerly at class load; the instance initializer for keys and the constructor
		 * body both run before init can be called.
		 */
		public static AppSettings instance = new AppSettings();
		/**
		 * Holds the application context rather than the caller's, so the singleton keeps no
		 * reference to an activity passed to init.
		 */
		private Context appContext;

		// call this from the Application object's onCreate() method
		public void init(Context appContext)
		{
			this.appContext = appContext.getApplicationContext();

			// Cleared so that reads during this pass are not tracked, including when init is
			// called a second time.
			initialized = false;
			// populate data -- as somehow onSharedPreferenceChanged won't be triggered otherwise. First read is initialization.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
			// Writes XML defaults only for keys that have never been set. With readAgain false,
			// this is skipped once defaults have already been applied, so stored user values are
			// kept. It runs before the listener is registered, so these writes trigger no handler.
			PreferenceManager.setDefaultValues(appContext, R.xml.preferences, false);
			// Feeds each key through the change handler, so the initial load uses the same parsing
			// and defaults as later changes.
			for (int i = 0, count = keys.size(); i < count; ++i)
				onSharedPreferenceChanged(prefs, keys.get(i));
			// register for change notifications for future
			prefs.registerOnSharedPreferenceChangeListener(this);
			initialized = true;
		}

		/**
		 * Dispatches on the key name to refresh one field. The literal default in each getter
		 * applies only when the key is absent. Volumes, hint flags, expiry, notice, backup,
		 * what's-new, instrument and dead-zone values are cached but never sent to
		 * SettingsTracker.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences shared, String key)
		{
			if (key.equals("EnableBottomChordBar"))
			{
				enableBottomChordBar = shared.getBoolean("EnableBottomChordBar", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, enableBottomChordBar);
			}
			else if (key.equals("ChordBtnSize"))
			{
				chordBtnSize = shared.getInt("ChordBtnSize", 25);
				if (initialized)
					SettingsTracker.trackIntegerSetting(key, Integer.valueOf(chordBtnSize));
			}
			else if (key.equals("StrumOnChordSelection"))
			{
				strumOnChordSelection = shared.getBoolean("StrumOnChordSelection", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, strumOnChordSelection);
			}
			else if (key.equals("StrumOnAccelerometer"))
			{
				strumOnAccelerometer = shared.getBoolean("StrumOnAccelerometer", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, strumOnAccelerometer);
			}
			else if (key.equals("MusicVolume"))
			{
				musicVolume = shared.getFloat("MusicVolume", 0.75f);
			}
			else if (key.equals("GuitarVolume"))
			{
				guitarVolume = shared.getFloat("GuitarVolume", 0.5f);
			}
			else if (key.equals("StrumOnAccelerometerAvailable"))
			{
				strumOnAccelerometerAvailable = shared.getBoolean("StrumOnAccelerometerAvailable", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, strumOnAccelerometerAvailable);
			}
			else if (key.equals("LandscapeMode"))
			{
				landscapeMode = shared.getBoolean("LandscapeMode", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, landscapeMode);
			}
			else if (key.equals("MuteStrings"))
			{
				muteStrings = shared.getBoolean("MuteStrings", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, muteStrings);
			}
			else if (key.equals("AnimateStringsV2"))
			{
				animateStrings = shared.getBoolean("AnimateStringsV2", animateStringsDefault);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, animateStrings);
			}
			else if (key.equals("EnableVibration"))
			{
				enableVibration = shared.getBoolean("EnableVibration", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, enableVibration);
			}
			else if (key.equals("LastLoadedInstrument"))
			{
				// Only the first character of the stored id is kept; the default "t" yields 't'.
				String instrumentId = shared.getString("LastLoadedInstrument", "t");
				lastLoadedInstrument = instrumentId.charAt(0);
			}
			else if (key.equals("ExpiryDate"))
			{
				expiryDate = shared.getLong("ExpiryDate", 0L);
			}
			else if (key.equals("DismissedNoticeNo"))
			{
				dismissedNoticeNo = shared.getInt("DismissedNoticeNo", 0);
			}
			else if (key.equals("MultiTouch"))
			{
				multiTouch = shared.getBoolean("MultiTouch", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, multiTouch);
			}
			else if (key.equals("WhatsNewVersion"))
			{
				whatsNewVersion = shared.getInt("WhatsNewVersion", 0);
			}
			else if (key.equals("LeftyMode"))
			{
				leftyMode = shared.getBoolean("LeftyMode", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, leftyMode);
			}
			else if (key.equals("Haptics_Enabled"))
			{
				hapticsEnabled = shared.getBoolean("Haptics_Enabled", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, hapticsEnabled);
			}
			else if (key.equals("Haptics_StopPrev"))
			{
				hapticsStopPrev = shared.getBoolean("Haptics_StopPrev", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, hapticsStopPrev);
			}
			else if (key.equals("Haptics_Delay"))
			{
				hapticsDelay = shared.getInt("Haptics_Delay", 60);
				if (initialized)
					SettingsTracker.trackIntegerSetting(key, Integer.valueOf(hapticsDelay));
			}
			else if (key.equals("AudioProcessing"))
			{
				audioProcessing = shared.getBoolean("AudioProcessing", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, audioProcessing);
			}
			else if (key.equals("AutoUpdate"))
			{
				autoUpdate = shared.getBoolean("AutoUpdate", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, autoUpdate);
			}
			else if (key.equals("IntegrityCheck"))
			{
				integrityCheck = shared.getBoolean("IntegrityCheck", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, integrityCheck);
			}
			else if (key.equals("ShowMainMenuHint"))
			{
				showMainMenuHint = shared.getBoolean("ShowMainMenuHint", true);
			}
			else if (key.equals("ShowChordsMenuHint"))
			{
				showChordsMenuHint = shared.getBoolean("ShowChordsMenuHint", true);
			}
			else if (key.equals("LeftyChords"))
			{
				leftyChords = shared.getBoolean("LeftyChords", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, leftyChords);
			}
			else if (key.equals("LocalBackup"))
			{
				localBackup = shared.getInt("LocalBackup", 0);
			}
			else if (key.equals("VariableVolume"))
			{
				variableVolume = shared.getBoolean("VariableVolume", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, variableVolume);
			}
			else if (key.equals("AudioEngineV3"))
			{
				// The fallback expression is evaluated on every call, even when a value is stored,
				// because Java evaluates arguments before getInt runs.
				audioEngineVersion = shared.getInt("AudioEngineV3", GuitarAudio.chooseEngineType());
				if (initialized)
					SettingsTracker.trackIntegerSetting(key, Integer.valueOf(audioEngineVersion));
			}
			else if (key.equals("HideRecordingPane"))
			{
				hideRecordingPane = shared.getBoolean("HideRecordingPane", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, hideRecordingPane);
			}
			else if (key.equals("PluckImmediate"))
			{
				pluckImmediate = shared.getBoolean("PluckImmediate", true);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, pluckImmediate);
			}
			else if (key.equals("DoubleBackToExit"))
			{
				doubleBackToExit = shared.getBoolean("DoubleBackToExit", false);
				if (initialized)
					SettingsTracker.trackBooleanSetting(key, doubleBackToExit);
			}
			else if (key.equals("AutoStrumSpeed"))
			{
				// Worked example: an absent key gives 10 + 25 = 35, and a stored 40 gives 65.
				// Subtracting 25 again means the tracker receives the raw stored value.
				autoStrumSpeed = shared.getInt("AutoStrumSpeed", 10) + 25; // stored value is offset by 25
				if (initialized)
					SettingsTracker.trackIntegerSetting(key, Integer.valueOf(autoStrumSpeed - 25));
			}
			else if (key.equals("ShakeSensitivity"))
			{
				shakeSensitivity = shared.getInt("ShakeSensitivity", 50);
				if (initialized)
					SettingsTracker.trackIntegerSetting(key, Integer.valueOf(shakeSensitivity));
			}
			else if (key.equals("StringDeadZoneFactor"))
			{
				stringDeadZoneFactor = shared.getFloat("StringDeadZoneFactor", 0.13f);
			}
		}
	}

	/**
	 * Used to check whether the bottom chord bar is still purchasable and to open the purchase
	 * screen.
	 */
	private PurchaseManager purchaseManager = PurchaseManager.INSTANCE;
	
	/**
	 * Builds the screen from the same XML whose defaults AppSettings.init applies, then trims it
	 * for the device. It reads the cached strumOnAccelerometerAvailable, so AppSettings must
	 * already be initialized.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// add the settings from XML
		addPreferencesFromResource(R.xml.preferences);

		Preference strumOnAccelerometer = findPreference("StrumOnAccelerometer");
		boolean available = AppSettings.instance.strumOnAccelerometerAvailable;
		strumOnAccelerometer.setEnabled(available);
		if (!available)
			strumOnAccelerometer.setSummary(R.string.sa_sensor_unavailable);
		
		final CheckBoxPreference multiTouch = (CheckBoxPreference)findPreference("MultiTouch");
		if (!MultiTouch.isLegacyMultiTouch())
		{
			multiTouch.setEnabled(false);
			multiTouch.setChecked(false);
			multiTouch.setSummary(R.string.sa_multitouch_unavailable);
			// Commits the forced false value so the stored preference matches the disabled
			// checkbox.
			multiTouch.getEditor().commit();
			// On API 14 and above the entry is removed entirely. Below that it stays visible but
			// disabled, with the unavailable summary.
			if (DeviceUtils.isApiAtLeast(14))
				((PreferenceCategory)findPreference("InterfaceOptions")).removePreference(multiTouch);
		}

		if (!VibrationManager.hapticsEnabled)
		{
			CheckBoxPreference hapticsEnabled = (CheckBoxPreference)findPreference("Haptics_Enabled");
			hapticsEnabled.setEnabled(false);
			hapticsEnabled.setChecked(false);
			hapticsEnabled.getEditor().commit();
			// The cached value is also set directly, rather than relying only on the committed
			// preference.
			AppSettings.instance.hapticsEnabled = false;
			// The advanced haptics screen is disabled with an explanatory summary rather than
			// removed.
			PreferenceScreen advancedPrefs = (PreferenceScreen)findPreference("AdvancedHaptics");
			advancedPrefs.setEnabled(false);
			advancedPrefs.setSummary(R.string.sa_haptics_unavailable);
			advancedPrefs.getEditor().commit();
		}
		
		((PreferenceCategory)findPreference("OtherSettings")).removePreference(findPreference("IntegrityCheck"));
		((PreferenceCategory)findPreference("OtherSettings")).removePreference(findPreference("AutoUpdate"));
		
		// remove the "other" category if empty
		PreferenceScreen rootPrefs = (PreferenceScreen)findPreference("PreferencesRoot");
		// IntegrityCheck and AutoUpdate are always removed above, so this drops the category
		// header whenever nothing else is left in OtherSettings.
		PreferenceCategory cat = (PreferenceCategory)findPreference("OtherSettings");
		if (cat.getPreferenceCount() == 0)
			rootPrefs.removePreference(cat);
		
		// AudioProcessing is offered only below API 14.
		if (DeviceUtils.isApiAtLeast(14))
			((PreferenceCategory)findPreference("GuitarSettings")).removePreference(findPreference("AudioProcessing"));
		
		// HideRecordingPane is shown only when Fretboard reports recording enabled.
		if (!Fretboard.INSTANCE.isRecordingEnabled())
			((PreferenceCategory)findPreference("InterfaceOptions")).removePreference(findPreference("HideRecordingPane"));
	
		// set up the preference listener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered in onBeforeDestroy, so the dialogs and fix-ups in
		// onSharedPreferenceChanged run only while this screen exists. AppSettings keeps its own
		// separate registration.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Passes false so setup brings the dependent entry in line with stored values without
		// popping the multitouch notice.
		updateStrumOnChordSelection(false, prefs);
		updateBottomChordBar();
	}
	
	/**
	 * Does nothing outside the Lite edition. While the feature is locked, the checkbox and the
	 * cached value are forced off. The gold icon is applied only on API 11 and above.
	 */
	void updateBottomChordBar()
	{
		if (!DeviceUtils.isLiteEdition()) return;
		CheckBoxPreference prefBottomChordBar = (CheckBoxPreference)this.findPreference("EnableBottomChordBar");
		if (purchaseManager.isPurchasable("solo.chords.more_buttons"))
		{
			prefBottomChordBar.setChecked(false);
			AppSettings.instance.enableBottomChordBar = false;
			if (DeviceUtils.isApiAtLeast(11))
				applyGoldIcon(prefBottomChordBar);
		}
	}

	// Preference.setIcon is looked up by reflection as it is missing on older platforms
	public void applyGoldIcon(Preference p) {
		// Any failure, including the method being absent, leaves the preference without an icon
		// and is silently ignored.
		try {
			// Looked up with the primitive int parameter type to match setIcon(int).
			Method setIcon = Preference.class.getMethod("setIcon", Integer.TYPE);
			setIcon.invoke(p, R.drawable.gold_small);
		}catch (Exception e){
		}
	}
	
	@Override
	public void onBeforePause()
	{
		// Turns off StrumSensor listening in the base class's pre-pause hook.
		StrumSensor.instance.setListening(false);
	}
	
	@Override
	public void onBeforeDestroy()
	{
		// Balances the registration in onCreate so the destroyed activity stops receiving change
		// callbacks.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Builds the notice dialogs requested through DeviceUtils.showDialogDelayed: id 1 is
	 * multitouch, 2 is audio processing and 3 is integrity check. Any other id returns null. Each
	 * inflates its own layout and has a single OK button with no listener, which only dismisses
	 * it. Each window is made fullscreen.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		super.onCreateDialog(id);
		Dialog dialog;
		switch (id)
		{
		case 1:
			LayoutInflater li = LayoutInflater.from(this);
			View noticeView = li.inflate(R.layout.notice_multitouch, (ViewGroup)findViewById(R.id.notice_root));
			dialog = new AlertDialog.Builder(this)
									.setView(noticeView)
									.setTitle(R.string.sa_multitouch)
									.setPositiveButton(android.R.string.ok, null)
									.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			return dialog;
		case 2:
			li = LayoutInflater.from(this);
			noticeView = li.inflate(R.layout.notice_audio, (ViewGroup)findViewById(R.id.notice_root));
			dialog = new AlertDialog.Builder(this)
									.setView(noticeView)
									.setTitle(R.string.sa_audio_processing)
									.setPositiveButton(android.R.string.ok, null)
									.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			return dialog;
		case 3:
			li = LayoutInflater.from(this);
			noticeView = li.inflate(R.layout.notice_integrity_check, (ViewGroup)findViewById(R.id.notice_root));
			dialog = new AlertDialog.Builder(this)
									.setView(noticeView)
									.setTitle(R.string.sa_integrity_checks)
									.setPositiveButton(android.R.string.ok, null)
									.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			return dialog;
		}
		return null;
	}

	/**
	 * While the stored MultiTouch is on, StrumOnChordSelection is disabled and unchecked, and
	 * notice dialog 1 can optionally be shown. Otherwise it is re-enabled and its checked state is
	 * left unchanged. MultiTouch is read from the passed prefs rather than the AppSettings cache.
	 */
	public void updateStrumOnChordSelection(boolean notifyIfBad, SharedPreferences prefs)
	{
		CheckBoxPreference strumOnChordSelection = (CheckBoxPreference)this.findPreference("StrumOnChordSelection");
		if (prefs.getBoolean("MultiTouch", false)) // incompatible with multitouch
		{
			strumOnChordSelection.setEnabled(false);
			strumOnChordSelection.setChecked(false);
			strumOnChordSelection.setSummary(R.string.sa_unavailable_with_multitouch);
			if (notifyIfBad)
			{
				// Any failure to schedule the dialog is swallowed, so the preference change itself
				// still completes.
				try
				{
					DeviceUtils.showDialogDelayed(this, 1); // multitouch notice as dialog
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			strumOnChordSelection.setEnabled(true);
			strumOnChordSelection.setSummary(R.string.sa_play_on_select_desc);
		}
	}
	
	// keep track of setting changes
	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared, String key)
	{
		// These are independent checks. Each notice dialog is shown only when its setting turns
		// on, never when it turns off.
		if (key.equals("MultiTouch"))
		{
			updateStrumOnChordSelection(true, shared);
		}
		if (key.equals("AudioProcessing"))
		{
			if (shared.getBoolean("AudioProcessing", false))
			{
				try
				{
					DeviceUtils.showDialogDelayed(this, 2); // audio processing notice as dialog
				}
				catch (Exception e)
				{
				}
			}
		}
		if (key.equals("IntegrityCheck"))
		{
			if (shared.getBoolean("IntegrityCheck", false))
			{
				try
				{
					DeviceUtils.showDialogDelayed(this, 3); // integrity check notice as dialog
				}
				catch (Exception e)
				{
				}
			}
		}

		if (key.equals("EnableBottomChordBar"))
		{
			// Enabling the bar while solo.chords.more_buttons is still purchasable is undone at
			// once and the purchase screen opens. Any change event caused by unchecking reads
			// false, so this branch does not repeat. Unlike updateBottomChordBar, this check is
			// not limited to the Lite edition.
			if (shared.getBoolean("EnableBottomChordBar", false) && purchaseManager.isPurchasable("solo.chords.more_buttons"))
			{
				((CheckBoxPreference)this.findPreference("EnableBottomChordBar")).setChecked(false);
				AppSettings.instance.enableBottomChordBar = false;
				purchaseManager.openIapScreen(this, "solo.chords.more_buttons");
			}
		}
	}
}
