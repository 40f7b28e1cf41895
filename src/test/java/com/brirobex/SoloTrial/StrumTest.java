/*
 * Robolectric tests drive the strum screen and the screens it opens through touches, menu clicks,
 * sensor events and activity results, then check the outcome on the screen and in the sound
 * engine. Sound is read by reflection from the private fields of the ChordPlayer singleton: each
 * string track's note index, its last pluck volume, and the sample keys the engine has loaded.
 * setUp and tearDown reset the static capo, key prefix, database and test purchases, because that
 * state outlives a single test. start() builds a fresh screen and stores its controller in ctl, so
 * later pause, resume and recreate calls act on the most recently started screen. Tests call
 * draw() before using StrumArea's binEdges or child view bounds.
 */
package com.brirobex.SoloTrial;

import static com.brirobex.SoloTrial.MainLooper.await;
import static com.brirobex.SoloTrial.MainLooper.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import billing.inapp.store.helper.util.BillingHelper;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 5: the strum screen. Sound is observed on ChordPlayer's six string tracks and the engine's loaded sample keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrumTest
{
	/**
	 * Expected colours of the instrument picture at column 0, mid-height. picturePixel forces
	 * alpha to opaque, so these opaque values can match a pixel of any alpha.
	 */
	static final int ACOUSTIC = Color.rgb(0xB5, 0x85, 0x4B), CLASSICAL = Color.rgb(0xE0, 0xC0, 0x70);
	Context ctx;
	SharedPreferences prefs;
	/**
	 * Replaced by each start(), so a test that starts twice controls only its second screen
	 * through ctl.
	 */
	ActivityController<StrumActivity> ctl;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// capo is static, and fretboardPreloadWithCapoLoadsTheNotesItPlays sets it to 2. Without
		// this reset, every note index expected by later tests would be shifted.
		ChordPlayer.capo = 0;
		// the update checks (5 s each) of screens that earlier tests started would queue ahead on the shared serial executor
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@After
	public void tearDown()
	{
		// The database is a singleton that several tests open before start(), so it is closed
		// after every test.
		ChordDatabase.instance.close();
		// Test purchases are cleared for each SKU, so an item bought in one test does not unlock
		// menus or the bottom bar in the next.
		for (String sku : PurchaseManager.SKUS)
			BillingHelper.setTestPurchase(sku, false);
		ChordPlayer.capo = 0;
		// The paid instrument test switches the prefix to 'c'. Resetting it keeps the "t"-keyed
		// sample assertions of other tests valid.
		ChordPlayer.keyPrefix = 't';
	}

	StrumActivity start()
	{
		ctl = Robolectric.buildActivity(StrumActivity.class).setup();
		// Advances the main looper by 300 ms so that work the screen posts while starting, such as
		// chord loading, has run before the test inspects it.
		idle(300);
		return ctl.get();
	}

	static ChordBoxBtn btn(Activity a, int n)
	{
		// Looks the id up by resource name at run time, so n is the slot number in "chord_box_btn"
		// + n. Slot 8 is the Next button in these tests.
		return (ChordBoxBtn) a.findViewById(a.getResources().getIdentifier("chord_box_btn" + n, "id", a.getPackageName()));
	}

	static void press(View v)
	{
		// Sends only ACTION_DOWN, with no UP. The assertions that follow pass right after it, so
		// the chord buttons act on touch down.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	static GuitarAudio.PlaybackTrack[] tracks() throws Exception
	{
		// Index 0 is string 6 and index 5 is string 1, matching the order notes() returns.
		return (GuitarAudio.PlaybackTrack[]) field(ChordPlayer.instance, "stringVoices");
	}

	static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField searches only the runtime class itself and not its superclasses, so the
		// field must be declared on the concrete class of o.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Semitone index each string's track holds, string 6 first (the sample key is the prefix + this). */
	static int[] notes() throws Exception
	{
		int[] n = new int[6];
		for (int i = 0; i < 6; i++)
			n[i] = tracks()[i].noteIndex;
		return n;
	}

	/** Volume of the last pluck of each string's track (engine 3, the default; 0 = never plucked). */
	static float vol(int i) throws Exception
	{
		// The cast holds only for engine 3 tracks. Tests set volume back to 0 by hand so that any
		// later non-zero value shows a new pluck.
		return ((GuitarAudio.ThreadedSoundPoolTrack) tracks()[i]).volume;
	}

	static Set<String> loadedKeys() throws Exception
	{
		// Keys are the instrument prefix followed by the note index, e.g. "t29". Under engine 2
		// this cast fails, which is why engine2DecodesSamplesInJavaAndPlays reads engine.samples
		// instead.
		return ((GuitarAudio.SoundPoolEngine) field(ChordPlayer.instance, "audio")).soundIds.keySet();
	}

	static void draw(Activity a)
	{
		View d = a.getWindow().getDecorView();
		// Renders the whole window into a throwaway bitmap. createBitmap rejects a zero width or
		// height, so the screen must already be laid out.
		d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static StrumArea strumArea(Activity a)
	{
		return (StrumArea) a.findViewById(R.id.strumArea);
	}

	static int picturePixel(Activity a, int x)
	{
		Bitmap b = ((BitmapDrawable) strumArea(a).getDrawable()).getBitmap();
		// Samples the picture bitmap itself, not the screen, at column x and half its height.
		// Example: with a 400-pixel-high bitmap, row 200 is read.
		return b.getPixel(x, b.getHeight() / 2) | 0xFF000000;
	}

	static float binCentre(StrumArea s, int bin)
	{
		// binEdges holds the right edge of each bin, and all bins are taken to be as wide as bin
		// 0. Example: with edges 100, 200, …, bin 1 gives 200 − (200 − 100) / 2 = 150.
		return s.binEdges[bin] - (s.binEdges[1] - s.binEdges[0]) / 2;
	}

	static void swipe(StrumArea s, float y, float... xs)
	{
		long t = SystemClock.uptimeMillis();
		// The first x becomes ACTION_DOWN and each later x an ACTION_MOVE 1 ms after the previous
		// event, all at the same y.
		for (int i = 0; i < xs.length; i++)
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], y, 0));
		// ACTION_UP is sent at the last x, so a single x acts as a tap on one bin.
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
	}

	void checkIap(StrumActivity a, int menuId, String sku)
	{
		shadowOf(a).clickMenuItem(menuId);
		// getNextStartedActivity consumes the intent, so each call checks only what its own click
		// started. If nothing was started, i is null and the test fails with an exception.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(sku, i.getStringExtra("IAP_SKU"));
	}

	static Menu menu(Activity a)
	{
		// A fresh menu is built on each call, and both create and prepare run, so item visibility
		// and titles reflect the purchases and overlay state at that moment.
		Menu m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static String started(Activity a)
	{
		// Consumes the next started intent. A click that starts nothing makes this throw rather
		// than return.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void chordButtonSelectsChordStrumsAndNextMovesOn() throws Exception
	{
		// By default slot 1 holds Bm and is selected. Pressing slot 3 moves the selection, the way
		// radio buttons do.
		StrumActivity a = start();
		assertEquals("Bm", btn(a, 1).getText().toString());
		assertTrue(btn(a, 1).isChecked());
		press(btn(a, 3));   // F#, 244322
		assertTrue(btn(a, 3).isChecked());
		assertFalse(btn(a, 1).isChecked());
		// Each entry is the open-string index plus the fret. The open indexes 0, 5, 10, 15, 19, 24
		// follow from this and the A chord below. Example: F# string 5 is fret 4, so 5 + 4 = 9.
		assertArrayEquals(new int[] { 2, 9, 14, 18, 21, 26 }, notes());
		// Selecting a chord alone does not strum until StrumOnChordSelection is set just below.
		assertEquals(0f, vol(5), 0f);

		prefs.edit().putBoolean("StrumOnChordSelection", true).commit();
		press(btn(a, 5));   // A, x02220: string 6 is not struck
		// The strum lands asynchronously, so the test polls. The lambda swallows vol's checked
		// exception and treats it as "not yet".
		await(() -> { try { return vol(5) > 0; } catch (Exception e) { return false; } });
		assertArrayEquals(new int[] { 0, 5, 12, 17, 21, 24 }, notes());
		assertEquals(0f, vol(0), 0f);
		// Strings struck by chord selection play at the full guitarVolume setting, with no
		// position scaling.
		for (int i = 1; i < 6; i++)
			assertEquals(SettingsActivity.AppSettings.instance.guitarVolume, vol(i), 0f);

		press(btn(a, 8));   // Next ▶ selects E, the next enabled chord
		assertEquals("Next ▶", btn(a, 8).getText().toString());
		// Next leaves the selection on slot 7, not on itself, and clears the previous chord.
		assertTrue(btn(a, 7).isChecked());
		assertFalse(btn(a, 8).isChecked());
		assertFalse(btn(a, 5).isChecked());
	}

	@Test
	public void nextWrapsPastBottomRowThatWasNeverSetUp() throws Exception
	{
		// The database is opened before start() so the layout write is stored before the screen
		// reads it.
		ChordDatabase.instance.open(ctx);
		ChordDatabase.instance.updateLayout(11, "C", "C", "x32010");   // slot 10 holds a chord, but more_buttons is locked
		StrumActivity a = start();
		// Without the more_buttons purchase the bottom row is never built, so Next from slot 6
		// must wrap back to slot 1 instead of moving into it.
		assertNull(a.findViewById(R.id.btmLayout));
		press(btn(a, 6));   // F#7, the slot before Next
		press(btn(a, 8));
		assertTrue(btn(a, 1).isChecked());
	}

	@Test
	public void swipePlaysEachCrossedStringOfTheChord() throws Exception
	{
		prefs.edit().putBoolean("VariableVolume", true).putFloat("StringDeadZoneFactor", 0.2f).putBoolean("EnableVibration", true)
				.putBoolean("Haptics_Enabled", true).putBoolean("AnimateStringsV2", true).putBoolean("MuteStrings", true).commit();
		StrumActivity a = start();
		press(btn(a, 5));   // A, x02220
		draw(a);
		StrumArea s = strumArea(a);
		float y = 119;
		// VariableVolume scales volume by touch height. Example: if the height minus 50 dp is 476
		// px, y = 119 gives 0.25 × guitarVolume.
		float expected = y / (s.getHeight() - DeviceUtils.dpToPx(50)) * SettingsActivity.AppSettings.instance.guitarVolume;
		// The swipe crosses the centre of each of the six bins in turn. Bin i sounds track i in
		// right-handed mode.
		swipe(s, y, binCentre(s, 0), binCentre(s, 1), binCentre(s, 2), binCentre(s, 3), binCentre(s, 4), binCentre(s, 5));
		assertEquals("muted string 6", 0f, vol(0), 0f);
		int[] notes = notes();
		for (int i = 1; i < 6; i++)
		{
			assertEquals(expected, vol(i), 1e-4f);
			assertTrue(loadedKeys().contains("t" + notes[i]));
		}
		assertArrayEquals(new int[] { 0, 5, 12, 17, 21, 24 }, notes);
		// Vibration lasts 25 ms per this setup, even with Haptics_Enabled set.
		assertEquals("no haptics device: plain vibration", 25, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(View.VISIBLE, a.findViewById(R.id.string3).getVisibility());
		idle(400);
		// The string 3 flash is visible right after the pluck and hidden once 400 ms have passed.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.string3).getVisibility());

		((GuitarAudio.ThreadedSoundPoolTrack) tracks()[3]).volume = 0;
		// One pixel into bin 3 lies inside its dead zone (factor 0.2 of a bin's width), so string
		// 3 must stay silent. A tap at the bin centre then sounds it.
		swipe(s, y, s.binEdges[2] + 1);   // in the dead zone at the left edge of bin 3
		assertEquals(0f, vol(3), 0f);
		swipe(s, y, binCentre(s, 3));
		assertEquals(expected, vol(3), 1e-4f);
	}

	/** One touch event of fingers with the given ids at the given x, all 100 px down. */
	static MotionEvent fingers(int action, int[] ids, float... xs)
	{
		// Builds one event with a pointer for each x. ids must have at least as many entries as
		// xs, and x precision and y precision are both 1.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++)
		{
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = ids[i];
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xs[i];
			c[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The pointer index field carries 1, so this is the second pointer going down.
	 */
	static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	@Test
	public void twoFingersSlidingSlowlyEachPluckTheStringsTheyCross() throws Exception
	{
		StrumActivity a = start();
		draw(a);
		StrumArea s = strumArea(a);
		int[] ids = { 0, 1 };
		// Finger 0 rests on bin 1, and finger 1 goes down on bin 3 and later slides to bin 4
		// (string 2, track 4).
		s.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, ids, binCentre(s, 1)));
		s.dispatchTouchEvent(fingers(SECOND_DOWN, ids, binCentre(s, 1), binCentre(s, 3)));
		assertEquals(0f, vol(4), 0f);
		s.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, ids, binCentre(s, 1), binCentre(s, 4)));   // no batched history
		assertTrue("second finger plucks string 2", vol(4) > 0);
	}

	@Test
	public void legacyMultiTouchForgetsTheStringOfTheFingerLiftedLast() throws Exception
	{
		StrumActivity a = start();
		draw(a);
		StrumArea s = strumArea(a);
		// The second argument is null. The controller receives events directly and forwards them
		// to the attached strum area.
		MultiTouchController m = new MultiTouchController(a, null);   // inflated only below SDK 14
		m.attachStrumArea(s);
		float b1 = binCentre(s, 1), b3 = binCentre(s, 3);
		// The same two-finger gesture runs twice. The second pass shows that the string last held
		// by a lifted finger does not block string 3 from being plucked again.
		for (int gesture = 1; gesture <= 2; gesture++)
		{
			((GuitarAudio.ThreadedSoundPoolTrack) tracks()[3]).volume = 0;
			m.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new int[] { 0 }, b1));
			m.dispatchTouchEvent(fingers(SECOND_DOWN, new int[] { 0, 1 }, b1, b3));
			assertTrue("gesture " + gesture + ": second finger plucks string 3", vol(3) > 0);
			// With no index bits set, this lifts pointer index 0, which is id 0, so id 1 remains.
			m.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, new int[] { 0, 1 }, b1, b3));
			m.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, new int[] { 1 }, b3));   // index 0, id 1
		}
	}

	@Test
	public void pluckFlashesAreStringWideAndLieOnThePicturesStrings() throws Exception
	{
		StrumActivity a = start();
		draw(a);
		// Gives the main looper time to finish laying out the flash views before the strum area is
		// rendered on its own.
		idle(10);
		StrumArea s = strumArea(a);
		Bitmap shot = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);
		s.draw(new Canvas(shot));
		for (int i = 0; i < 6; i++)
		{
			View flash = s.stringViews[i];
			assertEquals(a.getResources().getDrawable(R.drawable.s4).getIntrinsicWidth(), flash.getWidth());
			// The pixel sampled is at the horizontal centre of flash i, at the strum area's
			// mid-height. Index 0 is string 6.
			int px = shot.getPixel(flash.getLeft() + flash.getWidth() / 2, s.getHeight() / 2);
			assertTrue("string " + (6 - i) + " is light", Color.red(px) > 200 && Color.green(px) > 200 && Color.blue(px) > 200);
		}
	}

	@Test
	public void paidInstrumentsOpenProductScreenThenLoadAndAreRemembered() throws Exception
	{
		StrumActivity a = start();
		// The free acoustic picture is shown first, and each of the four paid items below only
		// opens the product screen for its SKU.
		assertEquals(ACOUSTIC, picturePixel(a, 0));
		checkIap(a, R.id.menu_classic, "solo.guitar.classic");
		checkIap(a, R.id.menu_electric_soft, "solo.guitar.electric.mellow");
		checkIap(a, R.id.menu_electric_12string, "solo.guitar.electric.12_string");
		checkIap(a, R.id.menu_electric_hard, "solo.guitar.electric.distorted");
		assertEquals('t', ChordPlayer.keyPrefix);

		BillingHelper.setTestPurchase("solo.guitar.classic", true);
		// After the test purchase the same menu item loads the classic instrument instead of
		// opening the product screen.
		shadowOf(a).clickMenuItem(R.id.menu_classic);
		// The picture and samples load asynchronously, so the test polls until the picture
		// changes.
		await(() -> picturePixel(a, 0) == CLASSICAL);
		assertEquals('c', ChordPlayer.keyPrefix);
		assertEquals("c", prefs.getString("LastLoadedInstrument", null));
		// Every sample key is reloaded with the new prefix, and none are left from the acoustic
		// set.
		for (String k : loadedKeys())
			assertTrue(k, k.startsWith("c"));

		// The instrument saved in LastLoadedInstrument is restored on the next start, both picture
		// and samples.
		StrumActivity b = start();   // next start
		assertEquals('c', ChordPlayer.keyPrefix);
		assertEquals(CLASSICAL, picturePixel(b, 0));
		assertTrue(loadedKeys().contains("c24"));

		shadowOf(b).clickMenuItem(R.id.menu_acoustic);   // free
		// Acoustic is free, so it starts no product screen.
		assertNull(shadowOf(b).getNextStartedActivity());
		await(() -> picturePixel(b, 0) == ACOUSTIC);
		assertEquals('t', ChordPlayer.keyPrefix);
	}

	@Test
	public void capoScreenResultShowsLabelAndReloadsChords() throws Exception
	{
		StrumActivity a = start();
		assertEquals(View.GONE, a.findViewById(R.id.capoPos).getVisibility());
		shadowOf(a).clickMenuItem(R.id.menu_add_capo);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CapoActivity.class.getName(), r.intent.getComponent().getClassName());
		// The strum screen is paused while the capo screen is in front, as it would be on a
		// device.
		ctl.pause();
		CapoActivity capo = Robolectric.buildActivity(CapoActivity.class, r.intent).setup().get();
		// A touch just above the third fret line selects capo 3.
		capo.findViewById(R.id.img_capo_numbers).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, capo.fretY[3] - 1, 0));
		capo.finish();
		// The result is RESULT_CANCELED with no data, yet the label and notes change. The
		// assertions therefore show the capo reaches this screen on resume, not through the result
		// data.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		ctl.resume();
		idle(300);
		TextView label = (TextView) a.findViewById(R.id.capoPos);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("Capo: 3", label.getText().toString());
		// Example: Bm string 1 is 24 + 2 + 3 = 29, which is also why "t29" must now be loaded.
		// Muted string 6 becomes 0 + 3.
		assertArrayEquals(new int[] { 3, 10, 17, 22, 25, 29 }, notes());   // Bm, x24432, three semitones up
		assertTrue(loadedKeys().contains("t29"));
	}

	@Test
	public void shakeAboveThresholdReplaysChord() throws Exception
	{
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before start() so the screen finds an accelerometer and records that
		// it is available.
		shadowOf(sm).addSensor(acc);
		prefs.edit().putBoolean("StrumOnAccelerometer", true).putInt("ShakeSensitivity", 20).commit();
		start();
		assertTrue(prefs.getBoolean("StrumOnAccelerometerAvailable", false));
		float g = SensorManager.GRAVITY_EARTH;
		// This vector's magnitude is 1.45 g, which the assertions show stays below the threshold
		// for sensitivity 20.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 0, 1.45f * g }).build());
		// Real time passes so that any asynchronous pluck would have landed before the test checks
		// that none did.
		Thread.sleep(200);
		assertEquals(0f, vol(5), 0f);
		// Its magnitude is √(1.2² + 1.0²) ≈ 1.56 g, which does replay the selected chord.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 1.2f * g, 1.0f * g }).build());
		await(() -> { try { return vol(5) > 0; } catch (Exception e) { return false; } });
		assertEquals("Bm leaves string 6 unstruck", 0f, vol(0), 0f);
	}

	@Test
	public void backgroundTrackPlaysInNowPlayingAtStoredVolume() throws Exception
	{
		StrumActivity a = start();
		checkIap(a, R.id.menu_play_music, "solo.background_music");
		BillingHelper.setTestPurchase("solo.background_music", true);
		prefs.edit().putFloat("MusicVolume", 0.3f).commit();
		shadowOf(a).clickMenuItem(R.id.menu_play_music);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The track is chosen through an ACTION_PICK result. The test inserts a row into the URI
		// that intent asks for and returns that row.
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		ContentValues song0 = new ContentValues();
		song0.put(MediaStore.Audio.Media.TITLE, "Wonderwall");
		song0.put(MediaStore.Audio.Media.DISPLAY_NAME, "wonderwall.mp3");
		Uri song = a.getContentResolver().insert(r.intent.getData(), song0);
		// Registers a 60000 ms duration and no preparation delay for the data source, so the
		// shadow player can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, song), new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(song));
		NowPlaying np = (NowPlaying) a.findViewById(R.id.now_playing);
		// The title shown comes from the picked row's TITLE column, not from its file name.
		assertEquals("Wonderwall", np.getText().toString());
		assertEquals(View.VISIBLE, np.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btmControls).getVisibility());
		// Read by reflection, this is the player the title view owns. It must be prepared and take
		// the MusicVolume setting as its volume.
		MediaPlayer mp = (MediaPlayer) field(np, "player");
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(mp).getState());
		assertEquals(0.3f, shadowOf(mp).getLeftVolume(), 1e-6f);
		idle(10);
		View tab = a.findViewById(R.id.drawer_rec_handle);
		// The tab's bottom edge must lie at or above the title's top edge on screen.
		assertTrue("REC tab clear of the title", tab.getVisibility() == View.VISIBLE && top(tab) + tab.getHeight() <= top(np));
	}

	static int top(View v)
	{
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return xy[1];
	}

	@Test
	public void lyricsOverlayFromWebSearchShowsOverStrumArea() throws Exception
	{
		StrumActivity a = start();
		checkIap(a, R.id.menu_search_www, "solo.lyrics.overlay");
		BillingHelper.setTestPurchase("solo.lyrics.overlay", true);
		shadowOf(a).clickMenuItem(R.id.menu_search_www);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		r.intent.putExtra("com.brirobex.Solo.Overlay", new Bundle());   // Robolectric's WebView.restoreState, unlike the platform's, rejects null
		WebActivity w = Robolectric.buildActivity(WebActivity.class, r.intent).setup().get();
		EditText box = (EditText) w.findViewById(R.id.song_title_edit);
		View search = w.findViewById(R.id.song_search_btn);
		box.setText("Hotel California");
		search.performClick();
		WebActivity.MyWebView page = (WebActivity.MyWebView) w.findViewById(R.id.www);
		// A plain title becomes a search URL, lowercased with spaces encoded as %20.
		assertTrue(page.getUrl(), page.getUrl().contains("search.php?title=hotel%20california"));
		box.setText("tabs.example/hotel");
		search.performClick();
		assertEquals("http://tabs.example/hotel", page.getUrl());
		w.findViewById(R.id.song_set_overlay).performClick();
		assertTrue(w.isFinishing());
		// Robolectric does not return results between activities by itself, so the web screen's
		// result is handed to the strum screen by hand.
		shadowOf(a).receiveResult(r.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());

		WebActivity.MyWebView overlay = (WebActivity.MyWebView) a.findViewById(R.id.webview);
		assertEquals("http://tabs.example/hotel", overlay.getUrl());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// While the overlay is shown, the strum picture is drawn at alpha 100 and returns to 255
		// when the overlay is hidden.
		assertEquals(100, strumArea(a).getImageAlpha());
		assertEquals("Hide overlay", menu(a).findItem(R.id.menu_overlay_show_hide).getTitle().toString());
		shadowOf(a).clickMenuItem(R.id.menu_overlay_show_hide);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(255, strumArea(a).getImageAlpha());
		assertEquals("Show overlay", menu(a).findItem(R.id.menu_overlay_show_hide).getTitle().toString());
		shadowOf(a).clickMenuItem(R.id.menu_overlay_adjust);
		// Adjust mode shows the overlay again even though it was hidden, and the hide item's title
		// follows.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		Menu m = menu(a);
		assertEquals("Fix overlay", m.findItem(R.id.menu_overlay_adjust).getTitle().toString());
		assertEquals("Hide overlay", m.findItem(R.id.menu_overlay_show_hide).getTitle().toString());

		// a store install uses the add-on when it is there, else offers to install it
		ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.android.vending");
		// With the store installer set and no add-on resolving the OVERLAY action, the screen
		// offers to install it.
		shadowOf(a).clickMenuItem(R.id.menu_search_www);
		assertEquals(InstallAddOnActivity.class.getName(), started(a));
		Intent addOn = new Intent("com.brirobex.Solo.action.OVERLAY");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.brirobex.Solo.overlay";
		ri.activityInfo.name = "Overlay";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(addOn, ri);
		// Once an activity resolves the OVERLAY action, the click starts it directly and passes
		// the current overlay URL.
		shadowOf(a).clickMenuItem(R.id.menu_search_www);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.brirobex.Solo.action.OVERLAY", i.getAction());
		assertEquals("http://tabs.example/hotel", i.getStringExtra("com.brirobex.Solo.OverlayURL"));
	}

	@Test
	public void backOnAWebPageWithNoHistoryClosesIt() throws Exception
	{
		// The empty Bundle is passed for the same reason as in the overlay test.
		Intent i = new Intent(ctx, WebActivity.class).putExtra("com.brirobex.Solo.Overlay", new Bundle());
		WebActivity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
		// Back is sent as down then up. With no page history, this finishes the screen.
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(w.isFinishing());
	}

	@Test
	public void menuItemsOpenTheirScreensAndDialogs() throws Exception
	{
		StrumActivity a = start();
		Menu m = menu(a);
		// A free user sees the pro features and code items, and the update item is hidden.
		assertTrue(m.findItem(R.id.menu_pro_features).isVisible());
		assertTrue(m.findItem(R.id.menu_boom_code).isVisible());
		assertFalse(m.findItem(R.id.menu_update).isVisible());

		shadowOf(a).clickMenuItem(R.id.menu_help);
		idle(10);
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertNotNull(help.findViewById(R.id.help_dialog_root));
		help.dismiss();
		shadowOf(a).clickMenuItem(R.id.menu_changelog);
		idle(10);
		// The changelog opens its own dialog, not the dismissed help dialog again.
		assertNotSame(help, ShadowDialog.getLatestDialog());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.whats_new_content));

		shadowOf(a).clickMenuItem(R.id.menu_email_dev);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Mail goes through a chooser, so the send intent is nested in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Solo v2.4.2 (Freemium)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		int[] ids = { R.id.menu_settings, R.id.menu_fretboard, R.id.menu_chord_layout, R.id.menu_add_capo };
		Class<?>[] screens = { SettingsActivity.class, FretboardActivity.class, LayoutEditorActivity.class, CapoActivity.class };
		for (int i = 0; i < ids.length; i++)
		{
			shadowOf(a).clickMenuItem(ids[i]);
			assertEquals(screens[i].getName(), started(a));
		}
		MySlidingDrawer drawer = (MySlidingDrawer) a.findViewById(R.id.drawer_recording_pane);
		boolean open = drawer.isOpened();
		shadowOf(a).clickMenuItem(R.id.menu_record);
		// Only a change of state is checked, so the test holds whichever state the drawer starts
		// in.
		assertNotEquals(open, drawer.isOpened());

		// The full version hides the upsell items and shows the instrument items.
		BillingHelper.setTestPurchase("solo.full_version", true);
		m = menu(a);
		assertFalse(m.findItem(R.id.menu_pro_features).isVisible());
		assertFalse(m.findItem(R.id.menu_boom_code).isVisible());
		assertTrue(m.findItem(R.id.menu_classic).isVisible());
	}

	@Test
	public void landscapeAndChordButtonSize() throws Exception
	{
		prefs.edit().putBoolean("LandscapeMode", true).putInt("ChordBtnSize", 50).commit();
		// Only create() runs here, so the manifest orientation can be applied before start and
		// resume.
		ctl = Robolectric.buildActivity(StrumActivity.class).create();
		StrumActivity a = ctl.get();
		// the platform starts it as the manifest asks; Robolectric leaves the request unset
		int manifest = a.getPackageManager().getActivityInfo(a.getComponentName(), 0).screenOrientation;
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, manifest);
		a.setRequestedOrientation(manifest);
		ctl.start().resume().visible();
		idle(300);
		// On resume, LandscapeMode makes the screen request landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertNull(a.findViewById(R.id.topLayout));   // chords load once the platform has recreated it turned
		// This stands in for the platform recreating the screen after it turns.
		ctl.recreate();
		idle(300);
		View top = ctl.get().findViewById(R.id.topLayout);
		// The height is 100 dp plus ChordBtnSize in dp. Example: size 50 gives 150 dp converted to
		// pixels.
		assertEquals((int) (DeviceUtils.dpToPx(100) + DeviceUtils.dpToPx(50)), top.getLayoutParams().height);
		prefs.edit().putInt("ChordBtnSize", 10).commit();   // as the settings screen does; the screen reloads on its return
		// The new size takes effect only through this pause and resume, and it resizes the same
		// topLayout view, giving 100 + 10 dp.
		ctl.pause().resume();
		idle(300);
		assertEquals((int) (DeviceUtils.dpToPx(100) + DeviceUtils.dpToPx(10)), top.getLayoutParams().height);
	}

	@Test
	public void leftyModeMirrorsPictureAndStrings() throws Exception
	{
		StrumActivity r = start();
		int right = picturePixel(r, 0);
		prefs.edit().putBoolean("LeftyMode", true).commit();
		StrumActivity a = start();
		assertEquals(ACOUSTIC, right);
		// Column 0 no longer shows the acoustic colour, while the last column does, so the picture
		// is mirrored.
		assertNotEquals(right, picturePixel(a, 0));
		Bitmap b = ((BitmapDrawable) strumArea(a).getDrawable()).getBitmap();
		assertEquals(ACOUSTIC, b.getPixel(b.getWidth() - 1, b.getHeight() / 2) | 0xFF000000);
		draw(a);
		StrumArea s = strumArea(a);
		// In lefty mode bin 0 sounds string 1 (track 5), and string 6 stays silent.
		swipe(s, 100, binCentre(s, 0));   // leftmost bin sounds string 1
		assertTrue(vol(5) > 0);
		assertEquals(0f, vol(0), 0f);
	}

	@Test
	public void doubleBackToExitNeedsTwoPressesWithin500ms() throws Exception
	{
		prefs.edit().putBoolean("DoubleBackToExit", true).commit();
		StrumActivity a = start();
		back(a);
		// 600 ms passes, which is more than the 500 ms window, so the next press counts as a new
		// first press.
		idle(600);
		assertFalse(a.isFinishing());
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		back(a);
		// 200 ms is inside the window, so the third press exits.
		idle(200);
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	static void back(Activity a)
	{
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void bottomChordBarIsLockedUntilBoughtAndFollowsSetting() throws Exception
	{
		ChordDatabase.instance.open(ctx);
		ChordDatabase.instance.updateLayout(11, "C", "C", "x32010");
		prefs.edit().putBoolean("EnableBottomChordBar", true).commit();
		StrumActivity a = start();
		// The setting alone does not build the bottom bar without the more_buttons purchase.
		assertNull(a.findViewById(R.id.btmLayout));
		BillingHelper.setTestPurchase("solo.chords.more_buttons", true);
		StrumActivity b = start();
		assertEquals(View.VISIBLE, b.findViewById(R.id.btmLayout).getVisibility());
		// Slot 11 shows the chord written to the database.
		assertEquals("C", btn(b, 11).getText().toString());
		prefs.edit().putBoolean("EnableBottomChordBar", false).commit();
		ctl.pause().resume();
		idle(300);
		// Turning the setting off hides the bar after resume, without removing it.
		assertEquals(View.GONE, b.findViewById(R.id.btmLayout).getVisibility());
	}

	@Test
	public void bundledLayoutFilesAreCopiedOnStart() throws Exception
	{
		String[] names = { "Majors", "Minors", "Basic Chords", "Hotel California", "Hallelujah", "A Major Triads", "A Minor Triads",
				"B Major Triads", "B Minor Triads", "C Major Triads", "C Minor Triads", "D Major Triads", "D Minor Triads",
				"E Major Triads", "E Minor Triads", "F Major Triads", "F Minor Triads", "G Major Triads", "G Minor Triads" };
		File dir = ctx.getFilesDir();
		for (String n : names)
			new File(dir, n).delete();
		start();
		// The copy runs asynchronously, so the test polls until the last file in the list has
		// content.
		await(() -> new File(dir, names[names.length - 1]).length() > 0);
		for (String n : names)
		{
			byte[] copy = Files.readAllBytes(new File(dir, n).toPath());
			// Each copy must be byte for byte equal to its bundled asset.
			assertArrayEquals(n, ctx.getAssets().open(n).readAllBytes(), copy);
			assertTrue(n, new String(copy, "UTF-8").startsWith("_VERSION_ 2"));
		}
	}

	@Test
	public void engine2DecodesSamplesInJavaAndPlays() throws Exception
	{
		// Engine 2 decodes the samples in Java, so the ogg library must be loaded for this test to
		// mean anything.
		assertTrue(GuitarAudio.oggLibLoaded);
		prefs.edit().putInt("AudioEngineV3", 2).commit();
		StrumActivity a = start();
		GuitarAudio.AudioTrackEngine engine = (GuitarAudio.AudioTrackEngine) field(ChordPlayer.instance, "audio");
		// Track 5 is string 1, and its key uses the default "t" prefix.
		byte[] pcm = engine.samples.get("t" + notes()[5]).pcm;
		assertTrue(pcm.length > 16000 && pcm.length < 40000);   // about 0.9 s of 16-bit mono 16 kHz
		draw(a);
		StrumArea s = strumArea(a);
		swipe(s, 100, binCentre(s, 5));
		GuitarAudio.StaticAudioTrack t = (GuitarAudio.StaticAudioTrack) tracks()[5];
		// assertSame checks that the track plays the engine's own decoded array.
		assertSame(pcm, t.sampleData);
		// The track holds several AudioTracks. The one used last must be playing.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.tracks[t.lastTrack].getPlayState());
	}

	@Test
	public void fretboardPreloadWithCapoLoadsTheNotesItPlays() throws Exception
	{
		start();
		ChordPlayer.capo = 2;
		// The assertions show fretted notes are the open index plus the fret, and the open string
		// is the open index plus the capo. Example for string 1: 24 + 3 = 27, 24 + 2 = 26, and 24
		// + 3 + 2 = 29 is absent.
		ChordPlayer.instance.playRange(1, 3);
		Set<String> keys = loadedKeys();
		assertTrue(keys.contains("t27"));   // string 1, fret 3: fretted notes sound without the capo
		assertFalse(keys.contains("t29"));
		assertTrue(keys.contains("t26"));   // open string 1 with the capo
	}
}
