/*
 * Robolectric tests for fret mode: FretboardActivity's touch handling, its menu dialogs, the capo
 * picker reached from StrumActivity or fret mode, and the string-width editor opened from
 * SettingsActivity. Results are checked through the static ChordPlayer fields, the default shared
 * preferences, and the notes list that the Fretboard singleton records, which is read by
 * reflection. The x and y helpers turn a string column and a fret row into pixels using the board
 * geometry as this test computes it, and touch then sends multi-pointer MotionEvents to FretArea.
 * tearDown puts back the test purchase, recording state and ChordPlayer fields, because these are
 * static and carry over into the next test.
 */
package com.brirobex.SoloTrial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import billing.inapp.store.helper.util.BillingHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: fret mode, its dialogs, the capo picker and the string-width editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FretTest
{
	/**
	 * The more-frets upgrade SKU; BillingHelper.setTestPurchase switches it on for the range tests
	 * and tearDown switches it off again.
	 */
	static final String SKU = "solo.frets.more_frets";
	/**
	 * Kept so tearDown can destroy whichever activity the test started last; start replaces it on
	 * each call.
	 */
	ActivityController<? extends Activity> ctl;
	Activity a;
	FretArea area;

	@After
	public void tearDown()
	{
		// BillingHelper's test purchases are static, so one left on would unlock the range in
		// later tests.
		BillingHelper.setTestPurchase(SKU, false);
		// Fretboard is a singleton, so only a recording that is still running is stopped, keeping
		// its state from leaking into the next test.
		if (Fretboard.INSTANCE.getState() == Fretboard.RecordingState.ERecording)
			Fretboard.INSTANCE.stopRecording();
		if (ctl != null)
			ctl.pause().stop().destroy();
		// Restores capo 0 and range 1..5; tests assert exact values of these statics, e.g. 1..3
		// when locked or 4..8 after a capo.
		ChordPlayer.capo = 0;
		ChordPlayer.firstFret = 1;
		ChordPlayer.lastFret = 5;
	}

	/**
	 * Advances the paused main looper's clock by 300 ms, so tasks posted with delays up to that
	 * long also run, not just those due now.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	<T extends Activity> T start(Class<T> cls)
	{
		// setup() runs create, start, resume and visible, so views are laid out and
		// getWidth()/getHeight() are non-zero when the helpers read them.
		ctl = Robolectric.buildActivity(cls).setup();
		a = ctl.get();
		idle();
		return cls.cast(a);
	}

	// opens fret mode, draws the board once as its draw thread does and starts recording the notes
	void startFrets()
	{
		start(FretboardActivity.class);
		area = a.findViewById(R.id.fretArea);
		// The bitmap takes the area's laid-out size; Bitmap.createBitmap throws on a zero width or
		// height.
		area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));
		Fretboard.INSTANCE.startRecording();
	}

	@SuppressWarnings("unchecked")
	List<Fretboard.RecordedNote> notes() throws Exception
	{
		// The private field is read reflectively; assertNotes compares whatever list it holds at
		// the moment of the call.
		Field f = Fretboard.class.getDeclaredField("notes");
		f.setAccessible(true);
		return (List<Fretboard.RecordedNote>)f.get(Fretboard.INSTANCE);
	}

	/**
	 * Arguments come in fret,string pairs: assertNotes(2, 5, 0, 1) expects exactly two notes,
	 * "2/5" then "0/1", and an empty call expects none. Comparing "fret/string" strings puts both
	 * numbers into a failure message.
	 */
	void assertNotes(int... fretString) throws Exception
	{
		List<Fretboard.RecordedNote> n = notes();
		assertEquals(fretString.length / 2, n.size());
		for (int i = 0; i < n.size(); i++)
			assertEquals("note " + i, fretString[2 * i] + "/" + fretString[2 * i + 1], n.get(i).fret + "/" + n.get(i).string);
	}

	// centre of string column col (0 = string 6) on the board
	float x(int col)
	{
		// A 10 px margin on each side and six equal columns: for a width of 320 each column is 50
		// px, so x(1) = 10 + 1.5 * 50 = 85.
		return 10 + (col + .5f) * (area.getWidth() - 20) / 6f;
	}

	// centre of row r of the shown frets; r == number of frets is the open row under them
	float y(int r)
	{
		// Rows shrink like a guitar scale. h is 1.65834 times the height, and each fret divides
		// what is left by 2^(1/frets), so the last fret ends at h/2 = 0.82917 * height. With 3
		// frets, rows end at 0.342, 0.614 and 0.829 of the height, so y(0) ≈ 0.171H, y(1) ≈ 0.478H
		// and y(2) ≈ 0.721H.
		int frets = ChordPlayer.lastFret - ChordPlayer.firstFret + 1;
		float h = area.getHeight() * 2 * 0.82917f, last = h, prev = 0;
		for (int i = 0; i < frets; i++)
		{
			last /= (float)Math.pow(2, 1.0 / frets);
			if (i == r)
				return (prev + h - last) / 2;
			prev = h - last;
		}
		// Any r at or past the fret count gives the open row, centred between the last fret's end
		// and the bottom: 0.915 of the height with 3 frets.
		return (prev + area.getHeight()) / 2;
	}

	// one event; pointer i is at (xy[2i], xy[2i+1]) with id i
	void touch(int action, float... xy)
	{
		// Pointer ids equal their indexes, and the event and down times are the same instant; each
		// call makes one event holding every pointer passed.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Dispatched through dispatchTouchEvent, so the view's own touch listener or onTouchEvent
		// handles it as a real touch would.
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static int pointer(int action, int index)
	{
		// Puts the pointer index into the action's index bits: pointer(ACTION_POINTER_DOWN, 1) is
		// 5 | (1 << 8) = 0x105.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void immediateTouchPlaysFrettedNotesWithSeveralFingersAndVibrates() throws Exception
	{
		// Written with commit before the activity starts, so the settings are already stored when
		// fret mode opens.
		prefs().edit().putBoolean("EnableVibration", true).putBoolean("PluckImmediate", true).commit();
		startFrets();
		// Without the upgrade the range is 1..3, not tearDown's 1..5.
		assertEquals(1, ChordPlayer.firstFret);
		assertEquals(3, ChordPlayer.lastFret);
		// Column 1 is string 5 and row 1 is fret 2; the second finger's y(3) is the open row,
		// since only 3 frets show.
		touch(MotionEvent.ACTION_DOWN, x(1), y(1));
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), x(1), y(1), x(5), y(3));
		// A move that changes no cell adds no note, so each finger's note is recorded once.
		touch(MotionEvent.ACTION_MOVE, x(1), y(1), x(5), y(3));
		// string 5 fret 2, then string 1 open, each once
		assertNotes(2, 5, 0, 1);
		assertEquals(25, shadowOf((Vibrator)a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void aSecondFingerSlidingWithoutHistoryPlaysTheCellItReaches() throws Exception
	{
		prefs().edit().putBoolean("PluckImmediate", true).commit();
		startFrets();
		touch(MotionEvent.ACTION_DOWN, x(1), y(1));
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), x(1), y(1), x(5), y(3));
		// Only the second finger moves, from string 1's open row to column 4, row 2, which is
		// string 2, fret 3.
		touch(MotionEvent.ACTION_MOVE, x(1), y(1), x(4), y(2));
		assertNotes(2, 5, 0, 1, 3, 2);
	}

	@Test
	public void authenticHoldsTheFretAndPlucksItFromTheOpenRow() throws Exception
	{
		// In authentic mode a touch on a fret only holds it, so the first down records nothing.
		prefs().edit().putBoolean("PluckImmediate", false).commit();
		startFrets();
		touch(MotionEvent.ACTION_DOWN, x(2), y(2));
		assertNotes();
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), x(2), y(2), x(2), y(3));
		// Android keeps the lifting pointer in ACTION_POINTER_UP's pointer list, so both positions
		// are still sent.
		touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), x(2), y(2), x(2), y(3));
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 0), x(2), y(3), x(2), y(3));
		// the held fret 3 on string 4, then the open string once the fret is let go
		assertNotes(3, 4, 0, 4);
	}

	@Test
	public void aSlideOnAWideRangeChangesNoteBetweenCellsThatSharedANumber() throws Exception
	{
		BillingHelper.setTestPurchase(SKU, true);
		// With the upgrade bought, the saved range 1..12 is taken; with 12 frets y(7) is fret 8,
		// so the down plays string 6, fret 8 and the move to column 1, row 1 plays string 5, fret
		// 2.
		prefs().edit().putInt("FirstFret", 1).putInt("LastFret", 12).putBoolean("PluckImmediate", true).commit();
		startFrets();
		assertEquals(12, ChordPlayer.lastFret);
		touch(MotionEvent.ACTION_DOWN, x(0), y(7));
		touch(MotionEvent.ACTION_MOVE, x(1), y(1));
		assertNotes(8, 6, 2, 5);
	}

	@Test
	public void actionBarHomeShowsAndBringsBackTheStrumScreen()
	{
		start(FretboardActivity.class);
		// Climbs from the home icon to its first clickable ancestor, the view that takes the
		// click.
		View home = a.getWindow().getDecorView().findViewById(android.R.id.home);
		assertTrue(home != null && home.isShown());
		while (!home.isClickable())
			home = (View)home.getParent();
		assertTrue(home.isEnabled());
		home.performClick();
		assertEquals(StrumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpOverlayShowsOnOpeningAndATapClosesIt()
	{
		start(FretboardActivity.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.fretboard_help_overlay).performClick();
		assertFalse(d.isShowing());
	}

	Dialog openRange()
	{
		// Clicks the menu item and idles so the range dialog is shown before it is returned.
		shadowOf(a).clickMenuItem(R.id.menu_fret_range);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	// drags the range bar's thumb nearest fromX over to toX
	static void drag(View bar, float fromX, float toX)
	{
		// Five moves to toX, then an up 100 ms after the down; all at mid-height so the touches
		// stay on the bar.
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++)
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, toX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	static String text(Dialog d, int id)
	{
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	@Test
	public void lockedRangeIsHeldToThreeFretsAndOffersTheUpgrade()
	{
		start(FretboardActivity.class);
		// Create and then prepare, so that onPrepareOptionsMenu sets the locked icon as the menu
		// would.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_fret_range).getIcon() instanceof LayerDrawable);
		Dialog d = openRange();
		View bar = ((ViewGroup)d.findViewById(R.id.fret_range_layout)).getChildAt(0);
		assertTrue(bar instanceof RangeSeekBar && bar.getWidth() > 0 && bar.getHeight() > 0);
		// Dragging the last-fret thumb at the right end to itself leaves it at 12; the label shows
		// 12, but Done keeps the locked 3, stores no LastFret, starts IAPActivity for the SKU and
		// toasts the full-version message.
		drag(bar, bar.getWidth(), bar.getWidth());
		assertEquals(a.getString(R.string.fba_last_fret) + " 12", text(d, R.id.lastFret));
		d.findViewById(R.id.fret_range_done).performClick();
		assertEquals(3, ChordPlayer.lastFret);
		assertFalse(prefs().contains("LastFret"));
		Intent iap = shadowOf(a).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), iap.getComponent().getClassName());
		assertEquals(SKU, iap.getStringExtra("IAP_SKU"));
		assertEquals(a.getString(R.string.fba_full_version_only), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rangeBarClampsToThreeFretsAndTheRangeIsSaved() throws Exception
	{
		BillingHelper.setTestPurchase(SKU, true);
		start(FretboardActivity.class);
		Dialog d = openRange();
		View bar = ((ViewGroup)d.findViewById(R.id.fret_range_layout)).getChildAt(0);
		// the first fret dragged to the end pushes the last along and stops at 10..12
		drag(bar, 0, bar.getWidth());
		assertEquals(a.getString(R.string.fba_first_fret) + " 10", text(d, R.id.firstFret));
		assertEquals(a.getString(R.string.fba_last_fret) + " 12", text(d, R.id.lastFret));
		// The audio engine is captured by reflection so its identity can be compared after Done.
		Field audio = ChordPlayer.class.getDeclaredField("audio");
		audio.setAccessible(true);
		Object engine = audio.get(ChordPlayer.instance);
		d.findViewById(R.id.fret_range_done).performClick();
		assertFalse(d.isShowing());
		assertNotSame("the samples are reloaded", engine, audio.get(ChordPlayer.instance));
		assertEquals(10, prefs().getInt("FirstFret", 0));
		assertEquals(12, prefs().getInt("LastFret", 0));
		// the saved range comes back on the next opening
		ctl.pause().stop().destroy();
		// Resetting the statics means the 10..12 checked below can only come from the saved
		// preferences.
		ChordPlayer.firstFret = 1;
		ChordPlayer.lastFret = 5;
		start(FretboardActivity.class);
		assertEquals(10, ChordPlayer.firstFret);
		assertEquals(12, ChordPlayer.lastFret);
	}

	@Test
	public void pluckMethodDialogSetsTheModeAndShowsTheLimitations()
	{
		start(FretboardActivity.class);
		shadowOf(a).clickMenuItem(R.id.menu_pluck_method);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Choosing a method closes the dialog and sets both the stored preference and the live
		// AppSettings value.
		d.findViewById(R.id.img_authentic).performClick();
		assertFalse(d.isShowing());
		assertFalse(prefs().getBoolean("PluckImmediate", true));
		assertFalse(SettingsActivity.AppSettings.instance.pluckImmediate);
		shadowOf(a).clickMenuItem(R.id.menu_pluck_method);
		idle();
		d.findViewById(R.id.img_immediate).performClick();
		assertTrue(SettingsActivity.AppSettings.instance.pluckImmediate);
		shadowOf(a).clickMenuItem(R.id.menu_pluck_method);
		idle();
		// The limitations button opens a second dialog rather than reusing the pluck dialog.
		d.findViewById(R.id.btn_touch_screen_limitations).performClick();
		idle();
		Dialog limits = ShadowDialog.getLatestDialog();
		assertNotSame(d, limits);
		assertTrue(text(limits, R.id.txt_limitations).startsWith(a.getString(R.string.fba_limits_msg1)));
	}

	// the capo picker as StrumActivity or FretboardActivity starts it; a touch at line n picks capo n
	CapoActivity pickCapo(Activity from, int fret)
	{
		// Consumes the caller's started intent and builds CapoActivity from it, as the system
		// would.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(CapoActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<CapoActivity> capo = Robolectric.buildActivity(CapoActivity.class, i).setup();
		CapoActivity c = capo.get();
		// fretPositions holds fractions of the screen height; 2 px are added so the touch lands
		// just past line n.
		float y = c.fretPositions[fret] * c.getResources().getDisplayMetrics().heightPixels;
		View numbers = c.findViewById(R.id.img_capo_numbers);
		long t = SystemClock.uptimeMillis();
		numbers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y + 2, 0));
		capo.pause().stop().destroy();
		// The caller gets RESULT_CANCELED with no data, so what it shows afterwards comes from
		// state the capo screen set, such as ChordPlayer.capo.
		shadowOf(from).receiveResult(i, Activity.RESULT_CANCELED, null);
		return c;
	}

	@Test
	public void capoFromTheStrumScreenIsShownThere()
	{
		start(StrumActivity.class);
		shadowOf(a).clickMenuItem(R.id.menu_add_capo);
		CapoActivity c = pickCapo(a, 3);
		assertEquals(3, ChordPlayer.capo);
		View img = c.findViewById(R.id.img_capo);
		assertEquals(View.VISIBLE, img.getVisibility());
		// The capo image's top margin is fretY[3] less 15 dp, each truncated to int before
		// subtracting.
		assertEquals((int)(c.fretY[3]) - (int)DeviceUtils.dpToPx(15), ((RelativeLayout.LayoutParams)img.getLayoutParams()).topMargin);
		// Pausing and resuming the strum screen makes it read the capo again and show the "Capo:
		// 3" label.
		ctl.pause().resume();
		TextView capoPos = a.findViewById(R.id.capoPos);
		assertEquals(View.VISIBLE, capoPos.getVisibility());
		assertEquals(a.getString(R.string.capo) + ": 3", capoPos.getText().toString());
	}

	@Test
	public void capoFromFretModeShiftsTheRangePastIt()
	{
		BillingHelper.setTestPurchase(SKU, true);
		start(FretboardActivity.class);
		shadowOf(a).clickMenuItem(R.id.menu_add_capo);
		pickCapo(a, 3);
		// 1..5 keeps its span above the capo
		assertEquals(4, ChordPlayer.firstFret);
		assertEquals(8, ChordPlayer.lastFret);
		// the range bar can't take the first fret down to the capo
		Dialog d = openRange();
		assertEquals(View.VISIBLE, d.findViewById(R.id.capo_hint).getVisibility());
		View bar = ((ViewGroup)d.findViewById(R.id.fret_range_layout)).getChildAt(0);
		// Dragging the first thumb to the far left stops it at 4, one past capo 3.
		drag(bar, 0, 0);
		assertEquals(a.getString(R.string.fba_first_fret) + " 4", text(d, R.id.firstFret));
		d.findViewById(R.id.fret_range_done).performClick();
		shadowOf(a).clickMenuItem(R.id.menu_add_capo);
		// Capo 0 hides the capo image.
		CapoActivity c = pickCapo(a, 0);
		assertEquals(0, ChordPlayer.capo);
		assertEquals(View.GONE, c.findViewById(R.id.img_capo).getVisibility());
	}

	@Test
	public void stringWidthEditorFromSettingsSetsTheDeadZonesLiveAndSavesThem()
	{
		SettingsActivity s = start(SettingsActivity.class);
		// Takes the preference's own intent, so the editor starts the way Settings would start it.
		Intent i = s.findPreference("StringWidth").getIntent();
		ctl.pause().stop().destroy();
		ctl = Robolectric.buildActivity(StringWidthEditorActivity.class, i).setup();
		a = ctl.get();
		SeekBar bar = a.findViewById(R.id.width_adjuster);
		StrumArea strum = a.findViewById(R.id.strumArea);
		Bitmap before = Bitmap.createBitmap(strum.getWidth(), strum.getHeight(), Bitmap.Config.ARGB_8888);
		strum.draw(new Canvas(before));
		// Progress 60 gives a dead-zone factor of 0.4 at once, without saving.
		bar.setProgress(60);
		assertEquals(0.4f, SettingsActivity.AppSettings.instance.stringDeadZoneFactor, 1e-6);
		Bitmap after = Bitmap.createBitmap(strum.getWidth(), strum.getHeight(), Bitmap.Config.ARGB_8888);
		strum.draw(new Canvas(after));
		// a point between string 6 and string 5 was in the first band and is now in a dead zone
		float bin = (strum.getWidth() - 20) / 6f;
		int x = (int)(10 + bin * 0.75f), y = strum.getHeight() / 2;
		assertNotEquals(before.getPixel(x, y), after.getPixel(x, y));
		// The factor is only checked in the preferences after pause.
		ctl.pause();
		assertEquals(0.4f, prefs().getFloat("StringDeadZoneFactor", 0), 1e-6);
	}

	@Test
	public void strumModeFromTheMenuGoesBack()
	{
		start(FretboardActivity.class);
		// Choosing strum mode finishes fret mode instead of starting another screen.
		shadowOf(a).clickMenuItem(R.id.menu_strum_mode);
		assertTrue(a.isFinishing());
	}
}
