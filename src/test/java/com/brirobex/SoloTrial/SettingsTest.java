/*
 * Tests the settings screen with Robolectric. Rows are tapped through the PreferenceActivity's
 * ListView, dialogs are found through their DialogPreference or as the latest dialog, and results
 * are checked in the default SharedPreferences, in the AppSettings.instance singleton and in the
 * events captured by the shadow below. Some tests open settings from the strum screen's menu so
 * the result can be handed back to that screen; others build SettingsActivity on its own. The
 * shadow's static event list is cleared before each test.
 */
package com.brirobex.SoloTrial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirobex.SoloTrial.SettingsActivity.AppSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Issue 9: the settings screen, its dialogs and AppSettings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.ShadowAnalytics.class, instrumentedPackages = "com.apsalar.sdk")
public class SettingsTest {
	/** Records what the app reports to the analytics stand-in. */
	@Implements(com.apsalar.sdk.c.class)
	public static class ShadowAnalytics {
		/**
		 * Static so the static shadow method can append to it; it outlives each test, so setUp
		 * clears it.
		 */
		static final List<String> events = new ArrayList<String>();

		/**
		 * Replaces the library's static reporting method. Each call is recorded as the event name
		 * followed by the attribute array, for example "g_Settings_Changed[LandscapeMode, On]".
		 */
		@Implementation
		protected static void a(String event, Object... attributes) {
			events.add(event + Arrays.toString(attributes));
		}
	}

	/**
	 * Kept so a test can deliver the settings result back to the strum screen.
	 */
	private StrumActivity strum;
	/**
	 * The intent that started settings; receiveResult needs it to match the pending request.
	 */
	private Intent settingsIntent;

	@Before
	public void setUp() {
		ShadowAnalytics.events.clear();
	}

	/** Opens the settings the way the user does: the strum screen's menu. */
	private SettingsActivity openFromStrumMenu() {
		strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		shadowOf(strum).clickMenuItem(R.id.menu_settings);
		// Settings is started for a result, with the menu item's id as the request code.
		ShadowActivity.IntentForResult started = shadowOf(strum).getNextStartedActivityForResult();
		assertEquals(R.id.menu_settings, started.requestCode);
		settingsIntent = started.intent;
		// Built from the intent the strum screen sent, so any extras it carries reach the settings
		// screen.
		return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
	}

	private static SettingsActivity open() {
		// Opened without the strum screen, for tests that only need the settings themselves.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static void idle() {
		// Runs everything queued on the main looper, such as a dialog shown after a tap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the row of the preference in the settings list. */
	private static void tap(SettingsActivity a, String key) {
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items are compared by identity with the Preference object. A key whose row
			// was removed never matches and ends in fail().
			if (adapter.getItem(i) == a.findPreference(key)) {
				// With a null view, the click goes through the list's item-click path by position
				// alone.
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no row " + key);
	}

	private static AlertDialog dialogOf(SettingsActivity a, String key) {
		// The dialog is the one built when the row was tapped; the cast assumes it is an
		// AlertDialog.
		AlertDialog d = (AlertDialog) ((DialogPreference) a.findPreference(key)).getDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first walk that includes v itself, so the root can match as well.
	 */
	private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	private static List<String> texts(Dialog d) {
		List<String> texts = new ArrayList<String>();
		// Collects the text of every TextView in the dialog's window. Buttons extend TextView, so
		// their labels are included too.
		for (TextView t : views(d.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			texts.add(t.getText().toString());
		return texts;
	}

	@Test
	public void openFromStrumMenuAdjustsRowsTheDeviceCannotSupport() {
		SettingsActivity s = openFromStrumMenu();
		Preference shake = s.findPreference("StrumOnAccelerometer");
		// The test device has no accelerometer and no haptics, so these rows are disabled and
		// explain why.
		assertFalse(shake.isEnabled());
		assertEquals(s.getString(R.string.sa_sensor_unavailable), shake.getSummary());
		assertFalse(s.findPreference("Haptics_Enabled").isEnabled());
		Preference haptics = s.findPreference("AdvancedHaptics");
		assertFalse(haptics.isEnabled());
		assertEquals(s.getString(R.string.sa_haptics_unavailable), haptics.getSummary());
		// These rows are removed outright, so findPreference returns null.
		for (String gone : new String[] { "IntegrityCheck", "AutoUpdate", "OtherSettings", "MultiTouch", "AudioProcessing" })
			assertNull(gone, s.findPreference(gone));
		assertNotNull(s.findPreference("HideRecordingPane"));
		assertNotNull(s.findPreference("GuitarSettings"));
	}

	@Test
	public void changedSettingIsStoredReportedAndAppliedOnReturn() {
		SettingsActivity s = openFromStrumMenu();
		// On a device the manifest's portrait is the requested orientation; Robolectric starts unspecified.
		strum.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Tapping the checkbox row turns it on, stores it and reports it.
		tap(s, "LandscapeMode");
		assertTrue(prefs().getBoolean("LandscapeMode", false));
		assertTrue(AppSettings.instance.landscapeMode);
		assertTrue(ShadowAnalytics.events.contains("g_Settings_Changed[LandscapeMode, On]"));

		// The settings screen returns RESULT_CANCELED, yet the strum screen still applies the new
		// orientation.
		s.finish();
		shadowOf(strum).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, strum.getRequestedOrientation());
	}

	@Test
	public void seekBarDialogShowsMessageValueAndMaxAndOkStoresTheValue() {
		SettingsActivity s = open();
		// The chord button size dialog opens at the default of 25 dp, with a maximum of 100.
		tap(s, "ChordBtnSize");
		AlertDialog d = dialogOf(s, "ChordBtnSize");
		assertTrue(texts(d).contains(s.getString(R.string.sa_chord_btn_size_msg)));
		assertTrue(texts(d).contains("25 dp"));
		SeekBar bar = views(d.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>()).get(0);
		assertEquals(100, bar.getMax());
		assertEquals(25, bar.getProgress());

		bar.setProgress(40);
		// The label follows the bar before OK is pressed.
		assertTrue(texts(d).contains("40 dp"));
		ok(d);
		assertEquals(40, prefs().getInt("ChordBtnSize", 0));
		assertEquals(40, AppSettings.instance.chordBtnSize);
		assertTrue(ShadowAnalytics.events.contains("g_Settings_Changed[ChordBtnSize, 40]"));
	}

	@Test
	public void seekBarDialogShowsAStoredZero() {
		prefs().edit().putInt("AutoStrumSpeed", 0).commit();
		SettingsActivity s = open();
		tap(s, "AutoStrumSpeed");
		// A stored 0 is still shown as "0".
		assertTrue(texts(dialogOf(s, "AutoStrumSpeed")).contains("0"));
	}

	@Test
	public void volumeDialogStoresMusicAndGuitarVolume() {
		SettingsActivity s = open();
		tap(s, "Volume");
		AlertDialog d = dialogOf(s, "Volume");
		SeekBar music = (SeekBar) d.findViewById(R.id.volume_music);
		SeekBar guitar = (SeekBar) d.findViewById(R.id.volume_guitar);
		// The defaults are 75 for music and 50 for guitar.
		assertEquals(75, music.getProgress());
		assertEquals(50, guitar.getProgress());

		music.setProgress(30);
		guitar.setProgress(60);
		ok(d);
		// Progress 30 of 100 is stored as the float 0.3, compared with a 1e-6 tolerance.
		assertEquals(0.3f, prefs().getFloat("MusicVolume", 0), 1e-6);
		assertEquals(0.6f, prefs().getFloat("GuitarVolume", 0), 1e-6);
		assertEquals(0.3f, AppSettings.instance.musicVolume, 1e-6);
	}

	@Test
	public void audioEngineChoiceIsStoredAndTheStrumScreenReinitialisesAudio() {
		SettingsActivity s = openFromStrumMenu();
		tap(s, "AudioEngine");
		AlertDialog d = dialogOf(s, "AudioEngine");
		// Engine 3 is the default choice. Clicking the first row's layout checks radio 1 and
		// unchecks radio 3, so the rows act as one group.
		assertTrue(((RadioButton) d.findViewById(R.id.radio_btn3)).isChecked());
		d.findViewById(R.id.AERelativeLayout1).performClick();
		assertTrue(((RadioButton) d.findViewById(R.id.radio_btn1)).isChecked());
		assertFalse(((RadioButton) d.findViewById(R.id.radio_btn3)).isChecked());

		// Clears earlier log lines so only messages logged after OK are checked.
		ShadowLog.clear();
		ok(d);
		// The choice is stored under AudioEngineV3 as 1.
		assertEquals(1, prefs().getInt("AudioEngineV3", 0));
		assertEquals(1, AppSettings.instance.audioEngineVersion);
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SOLO"))
			log.add(item.msg);
		// This SOLO log line shows the strum screen set its audio up again with engine 1.
		assertTrue(log.toString(), log.contains("Using Audio Engine 1"));
	}

	@Test
	public void lockedBottomChordBarUnticksAndOpensTheProductScreen() {
		SettingsActivity s = open();
		CheckBoxPreference bar = (CheckBoxPreference) s.findPreference("EnableBottomChordBar");
		// The locked option shows an icon on its row.
		assertNotNull(bar.getIcon());
		tap(s, "EnableBottomChordBar");
		// Tapping the locked row leaves it unticked, stores false and opens IAPActivity.
		assertFalse(bar.isChecked());
		assertFalse(prefs().getBoolean("EnableBottomChordBar", true));
		assertFalse(AppSettings.instance.enableBottomChordBar);
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void noticesShowWhenTheirOptionIsSwitchedOn() {
		SettingsActivity s = open();
		// Each case holds the key, the expected dialog title and the expected notice text.
		String[][] cases = {
				{ "MultiTouch", s.getString(R.string.sa_multitouch), s.getString(R.string.sa_notice_multitouch) },
				{ "AudioProcessing", s.getString(R.string.sa_audio_processing), s.getString(R.string.sa_notice_audio) },
				{ "IntegrityCheck", s.getString(R.string.sa_integrity_checks), s.getString(R.string.sa_notice_integrity_check) } };
		for (String[] c : cases) {
			// Current Android offers none of these rows, so the option is switched on in the store.
			prefs().edit().putBoolean(c[0], true).commit();
			// Runs the preference listener, which shows the notice dialog.
			idle();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(c[0], d.isShowing());
			assertEquals(c[1], ((ShadowAlertDialog) Shadow.extract(d)).getTitle().toString());
			assertTrue(c[0], texts(d).contains(c[2]));
			// Dismissed so the next case's latest dialog is its own.
			d.dismiss();
		}
		Preference strumOnSelect = s.findPreference("StrumOnChordSelection");
		// With MultiTouch switched on, StrumOnChordSelection is disabled and says why.
		assertFalse(strumOnSelect.isEnabled());
		assertEquals(s.getString(R.string.sa_unavailable_with_multitouch), strumOnSelect.getSummary());
	}

	@Test
	public void animateStringsIsTickedByDefaultFromApi15() {
		// The stored value is read before any settings screen opens, so the default is already
		// written at start.
		assertTrue(prefs().getBoolean("AnimateStringsV2", false));
		assertTrue(AppSettings.instance.animateStrings);
		assertTrue(((CheckBoxPreference) open().findPreference("AnimateStringsV2")).isChecked());
	}

	@Test
	public void apiLevelCheckBoxInvertsATrueXmlDefault() {
		SettingsActivity s = open();
		// An attribute set with key NewOption, defaultValue true and minApiLevel 15.
		APILevelCheckBoxPreference p = new APILevelCheckBoxPreference(s, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "NewOption").addAttribute(android.R.attr.defaultValue, "true")
				.addAttribute(R.attr.minApiLevel, "15").build());
		s.getPreferenceScreen().addPreference(p);
		// With a true XML default, the added box starts unchecked.
		assertFalse(p.isChecked());
	}

	@Test
	public void stringWidthRowOpensTheStringWidthEditor() {
		SettingsActivity s = open();
		tap(s, "StringWidth");
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(StringWidthEditorActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The defaults that preferences.xml writes at start give the same settings as AppSettings' own fallbacks. */
	@Test
	public void xmlDefaultsEqualTheFallbacks() throws Exception {
		// A fresh AppSettings, not the singleton. Feeding it every key from an unused preferences
		// file makes each field take its fallback.
		AppSettings fallbacks = new AppSettings();
		SharedPreferences empty = RuntimeEnvironment.getApplication().getSharedPreferences("empty", 0);
		for (String key : fallbacks.keys)
			fallbacks.onSharedPreferenceChanged(empty, key);
		// A setting whose default is true, as a quick check on the singleton.
		assertTrue(AppSettings.instance.pluckImmediate);
		// Compares every public instance field by name; static fields are skipped.
		for (Field f : AppSettings.class.getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				assertEquals(f.getName(), f.get(fallbacks), f.get(AppSettings.instance));
	}
}
