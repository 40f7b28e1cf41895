/*
 * Exercises the chord book screen under Robolectric: opening the chord database with its bundled
 * layouts, showing and changing slots, chord groups and accidentals, and loading, saving, clearing
 * and deleting layouts. It also covers the chord editor, backup and restore, and help. Paid
 * features are switched on with BillingHelper test purchases, which tearDown resets. The shared
 * database is closed before and after each test, so no test inherits an open connection. Helpers
 * drive screens as a user does, through menu items, list rows and dialog buttons, and read results
 * back from views and straight from the database.
 */
package com.brirobex.SoloTrial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import billing.inapp.store.helper.util.BillingHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8 (the chord book), issue 2 item 5 (the chord database opens) and issue 5 item 10 (bundled layouts). */
@RunWith(RobolectricTestRunner.class)
public class ChordBookTest {
	/**
	 * The product ids whose test purchases tearDown clears; a purchase granted for any other id
	 * would carry into later tests.
	 */
	static final String[] SKUS = { "solo.chords.save_layout", "solo.chords.more_buttons", "solo.chords.custom" };
	Context app;
	/**
	 * The single database instance, shared with every activity these tests build.
	 */
	ChordDatabase db = ChordDatabase.instance;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Closing first makes the test or activity that needs the database open it itself.
		db.close();
	}

	@After
	public void tearDown() {
		db.close();
		for (String sku : SKUS) BillingHelper.setTestPurchase(sku, false);
	}

	static void idle() {
		// Runs 300 ms of main-looper time, so posted work such as a dialog showing or a result
		// being applied is done before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	// ---- helpers that drive the app

	StrumActivity strum;

	/** The strum screen, then its menu's chord book, as the user opens it. */
	LayoutEditorActivity openFromStrum() throws Exception {
		strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		idle();
		// Polls every 20 ms, for at most 10 seconds of real time, until the strum screen's startup
		// has written the G Minor Triads file, so the chord book opens only after that.
		long end = System.currentTimeMillis() + 10000;
		while (!new File(app.getFilesDir(), "G Minor Triads").exists() && System.currentTimeMillis() < end) Thread.sleep(20);
		shadowOf(strum).clickMenuItem(R.id.menu_chord_layout);
		// The chord book is started for a result with the menu item id as request code. Building
		// it from that intent mirrors the real launch, and strum is kept for receiveResult later.
		ShadowActivity.IntentForResult next = shadowOf(strum).getNextStartedActivityForResult();
		assertEquals(R.id.menu_chord_layout, next.requestCode);
		return Robolectric.buildActivity(LayoutEditorActivity.class, next.intent).setup().get();
	}

	/**
	 * Opens the chord book directly, without the strum screen.
	 */
	LayoutEditorActivity open() {
		return Robolectric.buildActivity(LayoutEditorActivity.class).setup().get();
	}

	static String slot(Activity a, int n) {
		// Slots are numbered from 1: slot n reads chordButtonIds[n - 1].
		return ((TextView) a.findViewById(LayoutEditorActivity.chordButtonIds[n - 1])).getText().toString();
	}

	static String shown(Activity a) {
		return ((TextView) a.findViewById(R.id.chordViewText)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The list row with this title, clicked. */
	static void pick(LayoutEditorActivity a, String title) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			// Column 2 of a chord row is its title. The click goes through performItemClick with
			// the row's view, position and id, as a tap would.
			if (c.getString(2).equals(title)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		// Reached only when no row in the current list has the title.
		fail("no row " + title);
	}

	static String listTitle(LayoutEditorActivity a, int i) {
		return ((Cursor) a.getListView().getAdapter().getItem(i)).getString(2);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static AlertDialog menuDialog(Activity a, int item) {
		shadowOf(a).clickMenuItem(item);
		idle();
		// The cast throws if the newest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static int count(Cursor c) {
		// Closes the cursor after counting, so callers can count a query inline.
		int n = c.getCount();
		c.close();
		return n;
	}

	String layoutTitle(int slot) {
		// Layout rows are looked up by slot number; column 2 is the title of the chord in that
		// slot.
		Cursor c = db.queryLayoutById(slot);
		String t = c.getString(2);
		c.close();
		return t;
	}

	// ---- the database opening (issue 2 item 5, issue 5 item 10)

	@Test
	public void databaseOpensWithLibraryAndStartingLayout() {
		db.open(app);
		assertTrue(db.isOpen());
		Cursor c = db.queryChords();
		int n = 0;
		// Sums the sizes of every ChordData group; the query must return one row more.
		for (String[][] g : ChordData.chords) n += g.length;
		assertEquals(n + 1, c.getCount()); // the library and the disabled row
		c.close();
		String[] hotel = { "Bm", "F\u266F", "A", "E", "G", "D", "Em", "F\u266F7", "Next \u25B6" };
		// i runs 0 to 19 for slots 1 to 20: slots 1 to 9 hold the starting layout and slots 10 to
		// 20 hold Disabled.
		for (int i = 0; i < 20; i++) assertEquals(i < 9 ? hotel[i] : "Disabled", layoutTitle(i + 1));
		db.close();
		db.open(app); // a second open adds nothing
		c = db.queryChords();
		assertEquals(n + 1, c.getCount());
		c.close();
	}

	@Test
	public void everyBundledLayoutUsesLibraryChords() throws Exception {
		db.open(app);
		// Nineteen names: five named layouts plus a major and a minor triad layout for each key A
		// to G; split("") yields one string per letter.
		java.util.List<String> names = new java.util.ArrayList<String>(java.util.Arrays.asList("Majors", "Minors", "Basic Chords", "Hotel California", "Hallelujah"));
		for (String key : "ABCDEFG".split("")) { names.add(key + " Major Triads"); names.add(key + " Minor Triads"); }
		for (String name : names) {
			db.importLayout(app, name, true);
			// After each import, slot 1 must hold a real chord rather than Disabled.
			assertNotEquals(name, "Disabled", layoutTitle(1));
			for (int i = 1; i <= 20; i++) {
				Cursor l = db.queryLayoutById(i);
				// Each slot's columns 1, 2 and 3 must match exactly one library chord, so a
				// bundled chord missing from the library or listed twice fails here.
				assertEquals(name + " row " + i, 1, count(db.queryChordByAllFields(l.getString(1), l.getString(2), l.getString(3))));
				l.close();
			}
		}
		// Checks the name list itself: 5 + 7 × 2 = 19.
		assertEquals(19, names.size());
	}

	// ---- issue 8 jobs

	@Test
	public void openChordBookShowsLayoutAndGroups() throws Exception {
		LayoutEditorActivity a = openFromStrum();
		assertEquals("Bm", slot(a, 1));
		assertEquals("Next \u25B6", slot(a, 9));
		// Slot 10 shows empty text, and the bottom row of slots starts hidden.
		assertEquals("", slot(a, 10));
		assertEquals(View.GONE, a.findViewById(R.id.btmLayout).getVisibility());
		assertEquals("Bm", shown(a)); // slot 1 is selected: group B, natural
		assertEquals("B", listTitle(a, 0));
		// Group D with sharp selected lists seven rows, starting with D♯.
		click(a, R.id.chord_group_d);
		click(a, R.id.btn_sharp);
		assertEquals(7, a.getListView().getAdapter().getCount());
		assertEquals("D\u266F", listTitle(a, 0));
		// Group x holds the special entries: Next ▶ first, then Disabled.
		click(a, R.id.chord_group_x);
		assertEquals("Next \u25B6", listTitle(a, 0));
		assertEquals("Disabled", listTitle(a, 1));
	}

	@Test
	public void changeSlotTakesChordAndStrumScreenShowsIt() throws Exception {
		LayoutEditorActivity a = openFromStrum();
		click(a, R.id.chord_layout_b2); // F♯: the list moves to group F♯
		assertEquals("F\u266F", shown(a));
		assertEquals("F\u266F", listTitle(a, 0));
		click(a, R.id.chord_layout_b7); // Em: the list moves to its row, the second of group E
		// selectedRowId must equal the id (column 0) of the list's second row.
		assertEquals(((Cursor) a.getListView().getAdapter().getItem(1)).getLong(0), field(a, "selectedRowId"));
		click(a, R.id.chord_layout_b2);
		click(a, R.id.chord_group_c);
		click(a, R.id.btn_natural);
		// With slot 2 selected, picking C7 writes it to the slot on screen and in the database.
		pick(a, "C7");
		assertEquals("C7", slot(a, 2));
		assertEquals("C7", layoutTitle(2));
		assertEquals("C7", shown(a));
		ChordImage img = (ChordImage) a.findViewById(R.id.chordViewImg);
		// The chord image keeps the fret string of the picked chord.
		assertEquals("x32310", field(img, "chord"));
		// Gives the image a size and one draw before it is touched.
		img.layout(0, 0, 200, 240);
		img.draw(new Canvas(Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888)));
		// Setting the player to 000000 first makes the later change to x32310 observable.
		ChordPlayer.instance.setChord("000000");
		img.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, 50, 0));
		// Polls for up to 5 seconds of real time until the player's current chord is x32310; the
		// assertion then reports the last value if it never changes.
		long end = System.currentTimeMillis() + 5000;
		while (!"x32310".equals(field(ChordPlayer.instance, "currentChord")) && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals("x32310", field(ChordPlayer.instance, "currentChord"));

		Cursor c = db.queryChordByGroupAndTitle("A", "A");
		// Deletes A from the library while slot 3 still refers to it.
		db.deleteChord(c.getLong(0));
		c.close();
		click(a, R.id.chord_layout_b3); // A is no longer in the library
		assertEquals("A", shown(a));
		// The image flags the chord as deleted instead of failing to show it.
		assertTrue((Boolean) field(img, "showDeleted"));

		// Even a cancelled result refreshes the strum screen. Slot 2 appears on btn3 because the
		// top row pairs slots 1 to 5 with buttons 1, 3, 5, 7, 9.
		shadowOf(strum).receiveResult(new Intent(strum, LayoutEditorActivity.class), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("C7", ((TextView) strum.findViewById(R.id.chord_box_btn3)).getText().toString());
	}

	@Test
	public void accidentalSwitchChangesOnlyTheRootsAccidental() {
		db.open(app);
		// Adds a B♭ chord and its natural counterpart, so switching the accidental has a row to
		// land on.
		db.insertChord("Bb", "B\u266Dm7\u266D5", "x1212x");
		db.insertChord("B", "Bm7\u266D5", "x2323x");
		LayoutEditorActivity a = open();
		click(a, R.id.chord_group_b);
		click(a, R.id.btn_flat);
		pick(a, "B\u266Dm7\u266D5");
		// Switching to natural changes only the root's flat: B♭m7♭5 becomes Bm7♭5, and the ♭5
		// stays.
		click(a, R.id.btn_natural);
		assertEquals("Bm7\u266D5", shown(a));
		assertEquals("Bm7\u266D5", slot(a, 1));
	}

	@Test
	public void loadBundledLayoutTurnsBottomRowOn() throws Exception {
		// With more_buttons granted, loading Majors also shows the bottom row and stores
		// EnableBottomChordBar as true.
		BillingHelper.setTestPurchase("solo.chords.more_buttons", true);
		LayoutEditorActivity a = openFromStrum();
		AlertDialog d = menuDialog(a, R.id.menu_load_layout);
		ListView items = d.getListView();
		// Scans the load dialog's entries for the one whose text is Majors.
		int i = 0;
		while (!"Majors".equals(items.getAdapter().getItem(i).toString())) i++;
		shadowOf(d).clickOnItem(i);
		assertEquals("Layout loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("C", slot(a, 1));
		// Majors fills the bottom row too: slot 12 holds B.
		assertEquals("B", slot(a, 12));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btmLayout).getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("EnableBottomChordBar", false));
	}

	@Test
	public void saveLoadAndDeleteLayoutLockedUntilPaid() throws Exception {
		LayoutEditorActivity a = open();
		// A PopupMenu supplies a real Menu to pass through the activity's create and prepare
		// callbacks.
		Menu menu = new PopupMenu(a, a.getListView()).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// Unpaid, the save item's icon is a LayerDrawable, and choosing the item opens the product
		// screen with the save_layout sku instead of a dialog.
		assertTrue(menu.findItem(R.id.menu_save_layout).getIcon() instanceof LayerDrawable);
		shadowOf(a).clickMenuItem(R.id.menu_save_layout);
		Intent iap = shadowOf(a).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), iap.getComponent().getClassName());
		assertEquals("solo.chords.save_layout", iap.getStringExtra("IAP_SKU"));

		BillingHelper.setTestPurchase("solo.chords.save_layout", true);
		a.onPrepareOptionsMenu(menu);
		// After the purchase and a fresh prepare, the icon is no longer a LayerDrawable.
		assertFalse(menu.findItem(R.id.menu_save_layout).getIcon() instanceof LayerDrawable);
		AlertDialog d = menuDialog(a, R.id.menu_save_layout);
		((EditText) d.findViewById(R.id.dialog_layoutname_edit)).setText("Test Set");
		// The positive button saves the slots as a file named after the typed text in the app's
		// files directory.
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Layout saved", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(app.getFilesDir(), "Test Set").exists());

		// Clearing first makes the load visibly bring Bm back to slot 1.
		shadowOf(a).clickMenuItem(R.id.menu_clear_layout);
		d = menuDialog(a, R.id.menu_load_layout);
		int i = 0;
		while (!"Test Set".equals(d.getListView().getAdapter().getItem(i).toString())) i++;
		shadowOf(d).clickOnItem(i);
		assertEquals("Bm", slot(a, 1));
		assertEquals("Bm", layoutTitle(1));

		d = menuDialog(a, R.id.menu_save_layout);
		((EditText) d.findViewById(R.id.dialog_layoutname_edit)).setText("Test Set");
		// In the save dialog the neutral button deletes the layout with the typed name.
		press(d, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Layout deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(app.getFilesDir(), "Test Set").exists());
	}

	@Test
	public void clearLayoutDisablesAllSlots() {
		LayoutEditorActivity a = open();
		shadowOf(a).clickMenuItem(R.id.menu_clear_layout);
		for (int i = 1; i <= 20; i++) {
			// Cleared slots show empty text while the database stores Disabled.
			assertEquals("", slot(a, i));
			assertEquals("Disabled", layoutTitle(i));
		}
	}

	ChordEditorActivity editor(LayoutEditorActivity a, int item) {
		shadowOf(a).clickMenuItem(item);
		// The editor is started with a plain startActivity, not for a result.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ChordEditorActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ChordEditorActivity.class, i).setup().get();
	}

	static void frets(Activity e, int... positions) {
		// Relies on the six string spinner ids being consecutive. Position 0 gives x and position
		// n gives fret n − 1, so 0, 4, 3, 1, 4, 1 becomes x32030.
		for (int i = 0; i < 6; i++) ((Spinner) e.findViewById(R.id.string_spinner_1 + i)).setSelection(positions[i]);
		idle();
	}

	@Test
	public void chordEditorAddsNewChordOncePaid() throws Exception {
		LayoutEditorActivity a = open();
		ChordEditorActivity e = editor(a, R.id.menu_chord_add_new);
		// The replace button is hidden when the editor opens for a new chord.
		assertEquals(View.GONE, e.findViewById(R.id.chord_edt_replace).getVisibility());
		((EditText) e.findViewById(R.id.chord_edt_name)).setText("Cadd9");
		((Spinner) e.findViewById(R.id.chord_edt_group)).setSelection(6); // C
		frets(e, 0, 4, 3, 1, 4, 1); // x,3,2,0,3,0
		assertEquals("x32030", field(e.findViewById(R.id.chordViewImg), "chord"));
		// Unpaid, save-as opens the product screen, shows the upgrade prompt and stores nothing.
		click(e, R.id.chord_edt_save_as);
		assertEquals(IAPActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertEquals(e.getString(R.string.cea_upgrade_prompt), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(db.queryChordByGroupAndTitle("C", "Cadd9")));

		BillingHelper.setTestPurchase("solo.chords.custom", true);
		// Once custom is purchased, the same click saves the chord and finishes the editor.
		click(e, R.id.chord_edt_save_as);
		assertTrue(e.isFinishing());
		assertEquals(1, count(db.queryChordByAllFields("C", "Cadd9", "x32030")));
	}

	@Test
	public void chordEditorEditsAndDeletesLibraryChord() throws Exception {
		LayoutEditorActivity a = open();
		click(a, R.id.chord_group_c);
		pick(a, "C7");
		ChordEditorActivity e = editor(a, R.id.menu_chord_edit);
		assertEquals("C7", ((EditText) e.findViewById(R.id.chord_edt_name)).getText().toString());
		assertEquals(View.VISIBLE, e.findViewById(R.id.chord_edt_replace).getVisibility());
		frets(e, 0, 4, 6, 4, 6, 4); // x,3,5,3,5,3
		click(e, R.id.chord_edt_replace); // locked: the product screen instead
		assertEquals(IAPActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, count(db.queryChordByAllFields("C", "C7", "x32310")));
		BillingHelper.setTestPurchase("solo.chords.custom", true);
		click(e, R.id.chord_edt_replace);
		assertTrue(e.isFinishing());
		// Replace edits in place: x35353 is stored and group C still holds exactly one C7.
		assertEquals(1, count(db.queryChordByAllFields("C", "C7", "x35353")));
		assertEquals(1, count(db.queryChordByGroupAndTitle("C", "C7")));

		// Deleting asks for confirmation first; the positive button removes the chord selected in
		// the list.
		AlertDialog d = menuDialog(a, R.id.menu_chord_del);
		assertEquals(a.getString(R.string.lea_confirm_delete), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count(db.queryChordByGroupAndTitle("C", "C7")));
	}

	@Test
	public void backupThenRestoreThroughStrumScreen() throws Exception {
		LayoutEditorActivity a = openFromStrum();
		// Backups go to Solo/Backup on external storage; saved is a user layout that restore must
		// bring back.
		File backup = new File(Environment.getExternalStorageDirectory(), "Solo/Backup"), saved = new File(app.getFilesDir(), "Test Set");
		// Exports the current slots as Test Set first, so the backup includes a user layout.
		db.exportLayout(app, "Test Set");
		shadowOf(a).clickMenuItem(R.id.menu_bak_backup);
		assertEquals("Backup saved to Solo/Backup", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(backup, "GuitarData").length() > 0);
		assertTrue(new File(backup, "Majors").exists());
		assertTrue(new File(backup, "Test Set").exists());
		// The backup copies GuitarData and the layout files, and the database is still open
		// afterwards.
		assertTrue(db.isOpen());
		// Deleting the user layout lets the restore show it was brought back.
		saved.delete();

		click(a, R.id.chord_group_c);
		pick(a, "C7"); // slot 1 becomes C7 after the backup
		assertEquals("C7", layoutTitle(1));
		AlertDialog d = menuDialog(a, R.id.menu_bak_restore);
		// Confirming restore finishes the chord book with result code 10.
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(10, shadowOf(a).getResultCode());
		// Delivering result 10 to the strum screen performs the restore: slot 1 returns to Bm on
		// screen and in the database, and the deleted file is back.
		shadowOf(strum).receiveResult(new Intent(strum, LayoutEditorActivity.class), 10, null);
		assertEquals("Chord layouts restored", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals("Bm", layoutTitle(1));
		assertEquals("Bm", ((TextView) strum.findViewById(R.id.chord_box_btn1)).getText().toString());
		assertTrue(saved.exists());

		// With the backup folder emptied and removed, the same result reports failure.
		for (File f : backup.listFiles()) f.delete();
		backup.delete();
		shadowOf(strum).receiveResult(new Intent(strum, LayoutEditorActivity.class), 10, null);
		assertEquals("Could not restore the chord layouts", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpDialog() {
		LayoutEditorActivity a = open();
		AlertDialog d = menuDialog(a, R.id.menu_help);
		assertTrue(d.isShowing());
		// The help text is the first child of the dialog's help_dialog_root view.
		assertEquals(a.getString(R.string.lea_help_text), ((TextView) ((android.view.ViewGroup) d.findViewById(R.id.help_dialog_root)).getChildAt(0)).getText().toString());
	}
}
