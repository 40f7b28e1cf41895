/*
 * Tests the recording pane on the strum and fretboard screens with Robolectric. Each test starts
 * an activity, opens the pane from the menu, records by touching chord buttons and calling
 * ChordPlayer directly, then reads the note list of the shared Fretboard singleton through
 * reflection. Save, load and export go through the pane's buttons and the AlertDialogs they raise,
 * and their files live in the external-storage folder held in dir. Helpers idle the main looper
 * after each click so posted work runs before anything is asserted. tearDown resets the static
 * purchase flag and capo and destroys any activity a test left running.
 */
package com.brirobex.SoloTrial;

import static com.brirobex.SoloTrial.MainLooper.await;
import static com.brirobex.SoloTrial.MainLooper.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import billing.inapp.store.helper.util.BillingHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the recording pane (Fretboard) on the strum and fretboard screens. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest
{
	/**
	 * SKU of the save-recordings purchase; tests turn it on through BillingHelper.setTestPurchase
	 * to unlock save and export, and tearDown turns it off again.
	 */
	static final String SKU = "solo.save_recordings";
	/**
	 * One instance is shared by every screen and test, so its state and notes outlive a single
	 * activity; notes() reads its private list.
	 */
	final Fretboard rec = Fretboard.INSTANCE;
	/**
	 * Set by start(); a test that destroys its own activity sets it back to null so tearDown does
	 * not destroy it twice.
	 */
	ActivityController<? extends Activity> ctl;
	Activity a;
	File dir;

	@Before
	public void setUp()
	{
		// Marks external storage as mounted before any activity starts, because save, load and
		// export in these tests all work on files under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each strum screen queues a five-second update check on the shared serial executor.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The folder the pane's file dialogs list; writeSolo writes here and the assertions read
		// files from here.
		dir = new File(Environment.getExternalStorageDirectory(), "Solo/Recordings");
	}

	@After
	public void tearDown()
	{
		// The purchase flag and capo are static, so they would leak into the next test without
		// this reset.
		BillingHelper.setTestPurchase(SKU, false);
		ChordPlayer.capo = 0;
		// ctl is null when no activity was started or a test already tore it down.
		if (ctl != null)
			ctl.pause().stop().destroy();
	}

	void start(Class<? extends Activity> cls)
	{
		// setup() drives the activity through create, start and resume; the 500 ms idle then runs
		// whatever it posted while starting.
		ctl = Robolectric.buildActivity(cls).setup();
		a = ctl.get();
		idle(500);
	}

	<T extends View> T view(int id)
	{
		// The generic return lets callers assign straight to ChordBoxBtn, SeekBar and so on; a
		// wrong type fails with ClassCastException at the assignment.
		return a.findViewById(id);
	}

	SlidingDrawer drawer()
	{
		return view(R.id.drawer_recording_pane);
	}

	void openPane()
	{
		// The record menu item toggles the drawer, so clicking it while the drawer is open would
		// close it; the assertion then proves it ended up open.
		if (!drawer().isOpened())
			shadowOf(a).clickMenuItem(R.id.menu_record);
		idle(100);
		assertTrue(drawer().isOpened());
	}

	@SuppressWarnings("unchecked")
	List<Fretboard.RecordedNote> notes() throws Exception
	{
		// notes is private in Fretboard, so reflection is used; the result is the live list held
		// by the singleton, so later recording changes what it shows.
		Field f = Fretboard.class.getDeclaredField("notes");
		f.setAccessible(true);
		return (List<Fretboard.RecordedNote>)f.get(rec);
	}

	void clickRec()
	{
		// The same button starts and stops recording, as the state assertions in the tests show;
		// the 600 ms idle lets the change take effect.
		view(R.id.btn_rec_pause).performClick();
		idle(600);
	}

	// picks chord button n (touch, as the strum screen takes it); returns its signature
	String pick(int n)
	{
		// Button ids are looked up by name (chord_box_btn1, chord_box_btn2...). For an n with no
		// such button getIdentifier returns 0, findViewById returns null and the next line throws
		// NullPointerException.
		ChordBoxBtn b = view(a.getResources().getIdentifier("chord_box_btn" + n, "id", a.getPackageName()));
		// A single ACTION_DOWN at (1,1) with times of 0 selects the chord. No ACTION_UP follows.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		return b.chordSignature;
	}

	// the picked chord strummed from string 6 to 1, as StrumArea does it through ChordPlayer
	static void strum()
	{
		// Index i stands for string 6 - i: the test asserts that note 1 of a strum is string 5.
		// Six calls at volume 0.8 record six notes.
		for (int i = 0; i < 6; i++)
			ChordPlayer.instance.playString(i, 0.8f);
	}

	static AlertDialog dialog()
	{
		// A ProgressDialog also extends AlertDialog and is excluded. A dialog that is not showing
		// gives null, so callers can assert that no dialog is up.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog)d : null;
	}

	AlertDialog clickSave()
	{
		// Without the purchase this click starts IAPActivity instead, and dialog() then returns
		// null.
		view(R.id.btn_save_rec).performClick();
		idle(100);
		return dialog();
	}

	// Save button -> save options (1004) -> .solo (0) or .wav (1) file dialog
	AlertDialog fileDialog(int option)
	{
		// The save options list must have exactly two rows: index 0 saves a .solo file and index 1
		// exports a .wav.
		AlertDialog options = clickSave();
		assertEquals(2, options.getListView().getCount());
		// Picking a row replaces the options with the matching file dialog, which dialog() then
		// returns.
		shadowOf(options).clickOnItem(option);
		idle(100);
		return dialog();
	}

	static void click(AlertDialog d, int which)
	{
		// which is one of the DialogInterface button constants, such as BUTTON_POSITIVE or
		// BUTTON_NEUTRAL.
		d.getButton(which).performClick();
		idle(100);
	}

	File writeSolo(String name, String... notes) throws Exception
	{
		// The folder may not exist yet on fresh storage. mkdirs returns false when it already
		// exists, and that result is ignored.
		dir.mkdirs();
		// Builds the layout that the save test reads back: a version-1 Recording holding a single
		// Clip with one Note element per attribute string, which note() usually supplies.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n\n<Recording version=\"1\" >\n\n\t<Clip>\n");
		for (String n : notes)
			sb.append("\t\t<Note ").append(n).append(" />\n");
		File f = new File(dir, name);
		Files.write(f.toPath(), sb.append("\t</Clip>\n\n</Recording>").toString().getBytes("UTF-8"));
		return f;
	}

	static String note(String chord, String sig, int fret, int string, long gap)
	{
		// Values go in unescaped, so a chord name must not contain a quote. Volume is fixed at
		// 1.0, and gap is timeSinceLastNote in milliseconds.
		return "chord=\"" + chord + "\" sig=\"" + sig + "\" fret=\"" + fret + "\" string=\"" + string + "\" volume=\"1.0\" timeSinceLastNote=\"" + gap + "\"";
	}

	@Test
	public void recordMenuOpensThePaneOnBothScreens() throws Exception
	{
		// Hiding the pane in the settings makes both screens start with the drawer INVISIBLE; the
		// test checks that the menu still shows it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("HideRecordingPane", true).commit();
		// Each pass starts and destroys its own activity and clears ctl, so tearDown has nothing
		// left to destroy.
		for (Class<? extends Activity> cls : new Class[] { StrumActivity.class, FretboardActivity.class })
		{
			start(cls);
			// The class name is the assertion message, so a failure says which screen broke.
			assertEquals(cls.getSimpleName(), View.INVISIBLE, drawer().getVisibility());
			assertFalse(drawer().isOpened());
			openPane();
			assertEquals(View.VISIBLE, drawer().getVisibility());
			assertTrue(view(R.id.btn_rec_pause).isShown());
			// A second click on the menu item closes the pane and makes it INVISIBLE again.
			shadowOf(a).clickMenuItem(R.id.menu_record);
			assertFalse(drawer().isOpened());
			assertEquals(View.INVISIBLE, drawer().getVisibility());
			ctl.pause().stop().destroy();
			ctl = null;
		}
	}

	@Test
	public void recordKeepsStrumsAndNotesWithTimingNewAndResume() throws Exception
	{
		start(StrumActivity.class);
		openPane();
		// The "new recording" radio is checked when the pane opens, so this click starts an empty
		// take.
		clickRec();
		assertEquals(Fretboard.RecordingState.ERecording, rec.getState());
		assertTrue(((RadioButton)view(R.id.radio_new_rec)).isChecked());
		// The take is six strummed notes of chord 1, one single note, then six of chord 2: 13
		// notes in all.
		String bm = pick(1);
		strum();
		// Real sleeps, because the recorded times follow the wall clock; the timing checks allow
		// 20 ms of slack (>= 380).
		Thread.sleep(400);
		ChordPlayer.instance.playNote(3, 2, 1f);
		Thread.sleep(400);
		String fs = pick(2);
		strum();
		// openPane clicks the menu only if the drawer is closed, so the rec button is visible for
		// the next click either way.
		openPane();
		clickRec();
		assertEquals(Fretboard.RecordingState.EStopped, rec.getState());
		List<Fretboard.RecordedNote> n = notes();
		assertEquals(6 + 1 + 6, n.size());
		assertEquals(bm, n.get(0).sig);
		assertEquals(ChordNameRegistry.INSTANCE.getChordName(bm), n.get(0).chord);
		// Note 1 is the second string of the first strum. With i = 1 in strum() that is string 6 -
		// 1 = 5.
		assertEquals(5, n.get(1).string);
		assertEquals("-", n.get(6).chord);
		assertEquals(3, n.get(6).fret);
		assertEquals(2, n.get(6).string);
		// time is the position from the start of the take, and timeSinceLastNote is the gap to the
		// previous note; both include the 400 ms sleep.
		assertTrue(n.get(6).timeSinceLastNote >= 380 && n.get(6).time >= 380);
		assertTrue(n.get(7).time - n.get(6).time >= 380);
		assertEquals(fs, n.get(12).sig);
		// Both time labels are shown as mm:ss.
		assertTrue(((TextView)view(R.id.timebar_lenght)).getText().toString().matches("\\d\\d:\\d\\d"));
		assertTrue(((TextView)view(R.id.timebar_pos)).getText().toString().matches("\\d\\d:\\d\\d"));

		// resume from the seek position (the single note) drops what came after it
		SeekBar bar = view(R.id.seekBar);
		// The last note's time serves as the total length of the take.
		long total = n.get(12).time;
		// Progress is the time scaled to 0..1000 of the total. For example, a note at 400 ms in an
		// 800 ms take gives 500. The listener is called directly with fromUser true, as a user
		// drag would do.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, (int)(n.get(6).time * 1000 / total), true);
		((RadioButton)view(R.id.radio_resume_rec)).setChecked(true);
		clickRec();
		Thread.sleep(200);
		String a3 = pick(3);
		strum();
		openPane();
		clickRec();
		n = notes();
		// Still 13 notes: the six after note 6 were dropped and six new strummed notes added, 7 +
		// 6 = 13.
		assertEquals(6 + 1 + 6, n.size());
		assertEquals("-", n.get(6).chord);
		assertEquals(a3, n.get(7).sig);
		// The new chord comes at least 150 ms after the seek point, which leaves slack for the 200
		// ms sleep.
		assertTrue(n.get(7).time >= n.get(6).time + 150);

		// "new" starts over
		((RadioButton)view(R.id.radio_new_rec)).setChecked(true);
		clickRec();
		// Starting with "new" clears the list straight away.
		assertEquals(0, notes().size());
		openPane();
		clickRec();
	}

	@Test
	public void playbackFollowsTheRecordingAndSeekLandsOnTheNextNote() throws Exception
	{
		start(StrumActivity.class);
		openPane();
		clickRec();
		pick(1);
		// Only one string per chord, so notes 0 and 1 are the two chords and note 2 is the
		// fretboard note. The two 1200 ms gaps give a length of about 2.4 s, shown as 00:02 or
		// 00:03.
		ChordPlayer.instance.playString(5, 1f);
		Thread.sleep(1200);
		pick(2);
		ChordPlayer.instance.playString(5, 1f);
		Thread.sleep(1200);
		ChordPlayer.instance.playNote(5, 1, 1f);
		openPane();
		clickRec();
		String c1 = notes().get(0).chord, c2 = notes().get(1).chord;
		assertTrue(((TextView)view(R.id.timebar_lenght)).getText().toString().matches("00:0[23]"));
		assertNotEquals(c1, c2);

		TextView name = view(R.id.rec_chord_name);
		SeekBar bar = view(R.id.seekBar);
		ChordImage img = view(R.id.chordViewImg);
		// Rewinds so playback starts at the first note.
		bar.setProgress(0);
		view(R.id.btn_play_pause).performClick();
		// Wall-clock start, used to check that the second chord appears only after its recorded
		// gap.
		long t0 = System.currentTimeMillis();
		assertEquals(Fretboard.RecordingState.EPlaying, rec.getState());
		await(() -> c1.contentEquals(name.getText()));
		await(() -> c2.contentEquals(name.getText()));
		long t2 = System.currentTimeMillis() - t0;
		// The second chord was recorded about 1200 ms after the first, so it must not appear less
		// than 1000 ms after play.
		assertTrue("second chord after its gap: " + t2, t2 >= 1000);
		assertTrue(img.getChordMode());
		int p = bar.getProgress();
		// By the second chord, about halfway through a roughly 2400 ms take, the bar has passed
		// 300 of 1000.
		assertTrue(p > 300);
		// The closing fretboard note hides the chord name and takes the image out of chord mode.
		await(() -> name.getVisibility() == View.GONE);
		assertFalse(img.getChordMode());
		// When playback ends, the state becomes EPaused rather than stopped, and the play button
		// is unchecked.
		await(() -> rec.getState() == Fretboard.RecordingState.EPaused);
		assertFalse(((StartStopButton)view(R.id.btn_play_pause)).isChecked());

		// a seek between the first two notes lands on the second (not the one after it)
		List<Fretboard.RecordedNote> n = notes();
		// The midpoint of notes 0 and 1, scaled by the last note's time: (t0 + t1) / 2 * 1000 / t2
		// = (t0 + t1) * 500 / t2. For t0 = 0, t1 = 1200 and t2 = 2400 that gives 250.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, (int)((n.get(0).time + n.get(1).time) * 500 / n.get(2).time), true);
		// A seek while paused shows the name of the note it lands on, here the second chord.
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(c2, name.getText().toString());

		// played from there, the bar starts at the note before it and reaches the second as it sounds
		view(R.id.btn_play_pause).performClick();
		// After 1100 ms of playing from the seek point, the bar must still be below 300. A bar
		// that had jumped straight to the second note would be near 500.
		idle(1100); // the pane's timer ticks once a second while paused
		assertTrue("bar ahead of the sound: " + bar.getProgress(), bar.getProgress() < 300);
		await(() -> rec.getState() == Fretboard.RecordingState.EPaused);
	}

	@Test
	public void saveIsLockedUntilPaidThenWritesSoloWithOverwriteAndDelete() throws Exception
	{
		start(StrumActivity.class);
		openPane();
		// While unpaid, the save button's image is a LayerDrawable.
		assertTrue(((ImageButton)view(R.id.btn_save_rec)).getDrawable() instanceof LayerDrawable);
		view(R.id.btn_save_rec).performClick();
		// The unpaid save opens IAPActivity with this SKU as the IAP_SKU extra.
		Intent iap = shadowOf(a).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), iap.getComponent().getClassName());
		assertEquals(SKU, iap.getStringExtra("IAP_SKU"));

		BillingHelper.setTestPurchase(SKU, true);
		clickRec();
		String sig = pick(3);
		strum();
		openPane();
		clickRec();
		// Option 0 is the .solo file dialog; the name "take" is saved as take.solo.
		AlertDialog d = fileDialog(0);
		((EditText)d.findViewById(R.id.file_save_as)).setText("take");
		click(d, DialogInterface.BUTTON_POSITIVE);
		File f = new File(dir, "take.solo");
		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(xml.contains("<Recording version=\"1\" >"));
		// Splitting on "<Note " gives one more piece than there are matches, so this counts the
		// six strummed notes.
		assertEquals(6, xml.split("<Note ").length - 1);
		// A negative parseFret result is written as 0. Note 3 of the strum from pick 3 is string
		// 3.
		assertTrue(xml, xml.contains("sig=\"" + sig + "\" fret=\"" + Math.max(0, ChordPlayer.parseFret(sig, 3)) + "\" string=\"3\""));
		assertEquals(a.getString(R.string.fd_save_ok), ShadowToast.getTextOfLatestToast());

		// saving again lists the file and asks before overwriting
		f.setLastModified(0);
		d = fileDialog(0);
		// The saved file is now listed, and tapping it copies its full name into the name field.
		assertEquals(1, d.getListView().getCount());
		shadowOf(d).clickOnItem(0);
		assertEquals("take.solo", ((EditText)d.findViewById(R.id.file_save_as)).getText().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		AlertDialog prompt = dialog();
		// Saving over an existing name asks first; the prompt's title is the overwrite text.
		assertEquals(a.getString(R.string.fd_overwrite_prompt), shadowOf(prompt).getTitle().toString());
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		// The file's modification time was set to 0 before, so a later time proves it was written
		// again.
		assertTrue(f.lastModified() > 0);

		// delete from the save dialog
		d = fileDialog(0);
		// Selects the file, uses the neutral button to delete it, then confirms in the dialog that
		// follows.
		shadowOf(d).clickOnItem(0);
		click(d, DialogInterface.BUTTON_NEUTRAL);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(f.exists());
	}

	@Test
	public void loadListsSavedSolosLoadsAndPlaysOneDeletesThemThenShowsNoRecordings() throws Exception
	{
		start(StrumActivity.class);
		openPane();
		// a.solo holds one note; b.solo holds three notes with gaps of 100, 1500 and 1000 ms.
		writeSolo("a.solo", note("Am", "x02210", 2, 3, 0));
		writeSolo("b.solo", note("C", "x32010", 3, 5, 100), note("G", "320003", 3, 6, 1500), note("-", "000000", 7, 2, 1000));
		view(R.id.btn_load_rec).performClick();
		idle(100);
		AlertDialog d = dialog();
		assertEquals(2, d.getListView().getCount());
		// Item 1 must be b.solo, since three notes load from it.
		shadowOf(d).clickOnItem(1);
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.fd_load_ok), ShadowToast.getTextOfLatestToast());
		List<Fretboard.RecordedNote> n = notes();
		assertEquals(3, n.size());
		// Loaded times add up the gaps: C at 100, G at 100 + 1500 = 1600, and "-" at 1600 + 1000 =
		// 2600. The 2.6 s length shows as 00:02.
		assertEquals(1600, n.get(1).time);
		assertEquals(2600, n.get(2).time);
		assertEquals("00:02", ((TextView)view(R.id.timebar_lenght)).getText().toString());
		TextView name = view(R.id.rec_chord_name);
		// After loading, the name shows the first chord.
		assertEquals("C", name.getText().toString());

		view(R.id.btn_play_pause).performClick();
		await(() -> "G".contentEquals(name.getText()));
		await(() -> rec.getState() == Fretboard.RecordingState.EPaused);
		assertEquals(View.GONE, name.getVisibility());

		// Each pass deletes one file through the neutral button and its confirmation, so the list
		// goes from 2 files to 1.
		for (int left = 2; left > 0; left--)
		{
			view(R.id.btn_load_rec).performClick();
			idle(100);
			d = dialog();
			assertEquals(left, d.getListView().getCount());
			click(d, DialogInterface.BUTTON_NEUTRAL);
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(0, dir.list().length);
		view(R.id.btn_load_rec).performClick();
		idle(100);
		// With the folder empty, the load button shows a message dialog instead of a file list.
		assertEquals(a.getString(R.string.rec_no_recordings_available), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void loadListsARecordingSavedAfterTheEmptyFolderMessage() throws Exception
	{
		start(StrumActivity.class);
		openPane();
		view(R.id.btn_load_rec).performClick();
		idle(100);
		assertEquals(a.getString(R.string.rec_no_recordings_available), shadowOf(dialog()).getMessage().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		writeSolo("a.solo", note("Am", "x02210", 2, 3, 0));
		// The folder is listed again on each click, so the file written after the empty message
		// shows up.
		view(R.id.btn_load_rec).performClick();
		idle(100);
		assertEquals(1, dialog().getListView().getCount());
	}

	@Test
	public void exportWritesA16kHzWavWithTheNotesAndCancelDeletesIt() throws Exception
	{
		// The purchase is set before the screen starts, so export is unlocked from the beginning.
		BillingHelper.setTestPurchase(SKU, true);
		start(StrumActivity.class);
		openPane();
		File solo = writeSolo("w.solo", note("C", "x32010", 3, 5, 500), note("-", "000000", 5, 1, 1500));
		// Loads the file directly by path instead of through the load dialog; it returns true on
		// success.
		assertTrue(rec.loadRecording(a, solo.getPath()));
		AlertDialog d = fileDialog(1);
		((EditText)d.findViewById(R.id.file_save_as)).setText("w");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Export finishes in the background, so the test polls for the success toast.
		await(() -> a.getString(R.string.rec_export_ok).equals(ShadowToast.getTextOfLatestToast()));

		byte[] wav = Files.readAllBytes(new File(dir, "w.wav").toPath());
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Checks the standard 44-byte PCM header: RIFF size at 4 = length - 8, format 1 (PCM) at
		// 20, 1 channel at 22, 16000 Hz at 24, 16 bits at 34, and data size at 40 = length - 44.
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
		assertEquals(wav.length - 8, b.getInt(4));
		assertEquals(1, b.getShort(20));
		assertEquals(1, b.getShort(22));
		assertEquals(16000, b.getInt(24));
		assertEquals(16, b.getShort(34));
		assertEquals(wav.length - 44, b.getInt(40));
		// Two bytes per 16-bit mono sample.
		short[] s = new short[(wav.length - 44) / 2];
		b.position(44);
		b.asShortBuffer().get(s);
		// At 16 samples per millisecond, the data must run past 2000 ms, where the fretboard note
		// starts (500 + 1500).
		assertTrue(s.length > 16 * 2000);
		// The first note starts at 500 ms, so everything up to 490 ms is silent.
		assertEquals(0, peak(s, 0, 490));
		assertTrue(peak(s, 500, 600) > 1000);
		// the fretboard note at 2000 ms starts loud over the chord's tail
		assertTrue(peak(s, 2000, 2100) > 2 * peak(s, 1900, 2000));

		// a cancelled export deletes its file
		d = fileDialog(1);
		((EditText)d.findViewById(R.id.file_save_as)).setText("x");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// After confirming, the latest dialog is the export's ProgressDialog; cancelling it should
		// stop the export.
		ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
		progress.cancel();
		await(() -> a.getString(R.string.rec_export_cancelled).equals(ShadowToast.getTextOfLatestToast()));
		// The cancelled export leaves no x.wav behind.
		assertFalse(new File(dir, "x.wav").exists());
	}

	/**
	 * At 16 kHz mono, millisecond m starts at sample m * 16. For example, 500..600 ms covers
	 * samples 8000..9599; the loop stops early at the end of the array.
	 */
	static int peak(short[] s, int fromMs, int toMs)
	{
		int m = 0;
		for (int i = fromMs * 16; i < toMs * 16 && i < s.length; i++)
			m = Math.max(m, Math.abs(s[i]));
		return m;
	}

	@Test
	public void exportedFretboardNoteIgnoresTheCapoLikeLivePlay() throws Exception
	{
		// No activity is started; the renderer is used directly with the application context.
		Context ctx = RuntimeEnvironment.getApplication();
		// A static capo; tearDown sets it back to 0.
		ChordPlayer.capo = 2;
		ArrayList<Fretboard.RecordedNote> list = new ArrayList<Fretboard.RecordedNote>();
		// RecordedNote is an inner class, so it needs an enclosing Fretboard instance.
		Fretboard.RecordedNote n = rec.new RecordedNote();
		n.fret = 3;
		n.string = 1;
		list.add(n);
		File out = new File(ctx.getCacheDir(), "capo.wav");
		// Renders the one-note list to a WAV file; true means the file was written.
		assertTrue(new AudioRenderer(ctx, null).renderToFile(list, out.getPath()));
		// playNote plays string 1 fret 3 with capo 2 as index 27 (open-string index 24 + 3)
		byte[] pcm = GuitarAudio.instance.new AudioTrackEngine(ctx).loadSample(ChordPlayer.keyForNote(24 + 3)).pcm;
		// Reads the first 1000 samples (2000 bytes) that follow the 44-byte header.
		RandomAccessFile f = new RandomAccessFile(out, "r");
		f.seek(44);
		byte[] wav = new byte[2000];
		f.readFully(wav);
		f.close();
		AudioRenderer r = new AudioRenderer(ctx, null);
		for (int i = 0; i < 1000; i++)
		{
			// Rebuilds each sample from the little-endian PCM, scales it to [-1, 1), passes it
			// through softClip, scales it back and clamps it to the short range. The file must
			// match sample for sample, so the capo changed nothing.
			short expected = (short)Math.max(-32768, Math.min(32767, (int)(32768f * r.softClip((short)((pcm[2 * i + 1] & 0xff) << 8 | pcm[2 * i] & 0xff) / 32768f))));
			assertEquals("sample " + i, expected, (short)((wav[2 * i + 1] & 0xff) << 8 | wav[2 * i] & 0xff));
		}
		// Removes the file from the cache folder.
		out.delete();
	}
}
