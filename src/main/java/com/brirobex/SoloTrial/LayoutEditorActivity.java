/*
 * Lets the user assign chords from a chord library to twenty layout buttons, and manages saved
 * layouts and backups. Clicking a group toggle clicks the current accidental button, and that
 * click builds a group name such as "D#" and loads the chords of that group into the list through
 * showChordGroup. Clicking a layout button reads its stored chord, selects the matching group and
 * accidental, finds the chord in the list, and runs onListItemClick, which writes the chosen chord
 * into the selected button's slot and draws it. The listeners share selectedChordBox,
 * chordGroupButton, selectedAccidentalButton, selectedRowId and cursorAdapter, so each click
 * depends on the selection left by the one before. The options menu and numbered dialogs load,
 * save and clear layouts, open the chord editor, delete chords, back up data, and hand a restore
 * request back to the caller.
 */
package com.brirobex.SoloTrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.WelreNex.postitial.b_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list shows the chords of one group; the button grid above it holds the layout being edited.
 */
public class LayoutEditorActivity extends ListActivity
{
    /**
     * Only the first eight entries are one character long, and they follow the order of the eight
     * group toggles. The lookup in ChordButtonListener compares a single character, so only
     * indices 0 to 7 can match. For example, group "C#" gives "C", index 2, and the toggle at
     * chord_group_a + 2.
     */
    public static final String[] noteNames = {
        "A", "B", "C", "D", "E", "F", "G", "X",
        "Ab", "A#", "Bb", "C#", "Db", "D#", "Eb", "F#", "Gb", "G#"
    };

    /**
     * The group toggle that is currently on. Its text is the base of the group name that
     * AccidentalListener builds.
     */
    private ToggleButton        chordGroupButton;
    /**
     * The layout button being edited. onListItemClick writes into the slot of this button, and
     * null means onResume has not yet chosen a default.
     */
    private ChordBoxBtn         selectedChordBox;
    /**
     * The highlighted accidental button. Its id decides the "b" or "#" suffix of the group name.
     */
    private ImageButton         selectedAccidentalButton;
    /**
     * Null until showChordGroup runs for the first time, which is why onStart and onStop check it.
     */
    private SimpleCursorAdapter cursorAdapter;

    private TextView  chordTitleView;
    private ChordImage chordImageView;
    private ChordDatabase chordDb;

    /**
     * Row id of the library chord shown in the list. -1 means no library chord is selected, and
     * then the menu disables edit and delete.
     */
    private long selectedRowId = -1;

    /**
     * Static, but replaced in every onCreate. It is installed on each resume and removed on pause
     * and destroy.
     */
    private static CrashReporter crashReporter;

    private KillerReceiver closeAllReceiver;

    private PurchaseManager purchaseManager = PurchaseManager.INSTANCE;

    // =======================================================================

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The reporter is created before the layout is inflated, so failures later in onCreate
        // already reach it.
        crashReporter = new CrashReporter();
        crashReporter.install(this);

        closeAllReceiver = new KillerReceiver(this);
        // This registration is paired with the unregister call in onDestroy. From API 33 a runtime
        // receiver must say whether other apps may reach it.
        if (DeviceUtils.isApiAtLeast(33)) {
            registerReceiver(closeAllReceiver, new IntentFilter("com.brirobex.Solo.CloseAll"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeAllReceiver, new IntentFilter("com.brirobex.Solo.CloseAll"));
        }

        setContentView(R.layout.chord_layout);

        // The database is a shared single instance. It is opened with the application context only
        // if it is not open yet, so returning to this screen reuses the existing connection.
        chordDb = ChordDatabase.instance;

        if (!chordDb.isOpen()) {
            chordDb.open(getApplicationContext());
        }

        // The eight chord group buttons have consecutive ids.
        ChordGroupListener chordGroupListener = new ChordGroupListener();
        for (int i = 0; i < 8; ++i) {
            findViewById(R.id.chord_group_a + i)
                .setOnClickListener(chordGroupListener);
        }

        // The three accidental buttons have consecutive ids.
        AccidentalListener accidentalListener = new AccidentalListener();
        for (int i = 0; i < 3; ++i) {
            findViewById(R.id.btn_flat + i)
                .setOnClickListener(accidentalListener);
        }

        // Button ids are not assumed to be consecutive here; they come from chordButtonIds in slot
        // order.
        ChordButtonListener chordButtonListener = new ChordButtonListener();
        for (int i = 0; i < 20; ++i) {
            findViewById(chordButtonIds[i])
                .setOnClickListener(chordButtonListener);
        }

        ListView listview = getListView();
        // Single choice keeps one list row marked, matching the one chord that goes into the
        // selected button.
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        chordTitleView = (TextView) findViewById(R.id.chordViewText);
        chordImageView = (ChordImage) findViewById(R.id.chordViewImg);

        View v = findViewById(R.id.txtLeftHanded);
        // The left-handed label shows only when left-handed chord diagrams are on, the same
        // setting passed to setChord.
        v.setVisibility(SettingsActivity.AppSettings.instance.leftyChords ? View.VISIBLE : View.GONE);

        DeviceUtils.enableHomeButton(this);
    }
    
    // =======================================================================

    @Override
    public void onResume()
    {
        super.onResume();

        crashReporter.install(this);

        try {
            // Button labels are refreshed first, because the click below reads the same layout
            // rows and redraws the previous button from its label.
            refreshChordButtons();

            // On the first resume the defaults are slot 1, group C and natural. Later resumes keep
            // whatever the user last selected.
            if (selectedChordBox == null) {
                selectedChordBox = (ChordBoxBtn) findViewById(R.id.chord_layout_b1);
                chordGroupButton = (ToggleButton) findViewById(R.id.chord_group_c);
                selectedAccidentalButton = (ImageButton) findViewById(R.id.btn_natural);
            }

            // Re-running the button's click listener syncs the group, accidental, list and chord
            // preview with the stored slot, for example after the chord editor has changed the
            // library.
            selectedChordBox.performClick();

            final View vBottomBar = findViewById(R.id.btmLayout);
            vBottomBar.setVisibility(SettingsActivity.AppSettings.instance.enableBottomChordBar ? View.VISIBLE : View.GONE);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    	// The menu hint toast only shows on devices below API level 11, and only while the
    	// showMainMenuHint setting is on.
    	if (Build.VERSION.SDK_INT < 11) {
    	    if (SettingsActivity.AppSettings.instance.showMainMenuHint) {
            	Toast.makeText(this, R.string.press_menu_hint, Toast.LENGTH_LONG).show();
    	    }
    	}

        // Paired with markInBackground in onPause.
        SoloApp.markInForeground();
        
        if (AdManager.postitialShown) {
            final b_2 fuse = b_2.a(this);
            if (fuse != null) {
                fuse.b().a(this);
            }
        }
    }
    
    // =======================================================================

    @Override
    public void onPause()
    {
        super.onPause();

        crashReporter.uninstall();

        SoloApp.markInBackground();
        
        if (AdManager.postitialShown) {
            final b_2 fuse = b_2.a(this);
            if (fuse != null) {
                fuse.b().b(this);
            }
        }
    }

    // =======================================================================

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Undoes the registration made in onCreate. Without it the receiver would stay registered
        // against a destroyed activity.
        unregisterReceiver(closeAllReceiver);

        crashReporter.uninstall();
    }

    // =======================================================================

    @Override
    public void onStop()
    {
        super.onStop();

        // The adapter's cursor is released from activity management and closed while the screen is
        // not visible.
        if (cursorAdapter != null) {
            final Cursor cursor = cursorAdapter.getCursor();
            stopManagingCursor(cursor);
            cursor.close();
        }
    }

    // =======================================================================

    @Override
    public void onStart()
    {
        super.onStart();

        // The adapter's cursor is handed back to activity management when the screen becomes
        // visible again.
        if (cursorAdapter != null) {
            final Cursor cursor = cursorAdapter.getCursor();
            startManagingCursor(cursor);
        }
    }

    // =======================================================================

	@Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu resource.
        getMenuInflater().inflate(R.menu.chord_chart_menu, menu);

        return true;
    }

    // ======================================================================
    
	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
	    switch(item.getItemId()) {
        case android.R.id.home: {
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing StrumActivity in the task and
            // finishes the activities above it, instead of stacking a new copy.
            final Intent upIntent = new Intent(this, StrumActivity.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            return true;
        }
        }
	    
	    return super.onOptionsItemSelected(item);
    }
    
    // =======================================================================

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item)
    {
        // The numbers passed to showDialogDelayed are the dialog ids handled in onCreateDialog: 0
        // load, 1 save, 2 help, 3 delete and 4 restore.
        switch (item.getItemId()) {
        case R.id.menu_load_layout:
            DeviceUtils.showDialogDelayed(this, 0);
            break;

        case R.id.menu_save_layout:
            // While the save feature is still purchasable, the purchase screen opens instead of
            // the save dialog.
            if (purchaseManager.isPurchasable("solo.chords.save_layout")) {
                purchaseManager.openIapScreen(this, "solo.chords.save_layout");
                break;
            }
            
            DeviceUtils.showDialogDelayed(this, 1);
            break;

        case R.id.menu_clear_layout: {
            // After the stored layout is reset, the labels are rebuilt from the database so the
            // grid matches it.
            chordDb.resetLayout();
            refreshChordButtons();
            break;
        }

        case R.id.menu_chord_add_new: {
            final Intent intent = new Intent(this, ChordEditorActivity.class);
            intent.putExtra("Activity Type", R.id.menu_chord_add_new);
            startActivity(intent);
            break;
        }

        case R.id.menu_chord_edit: {
            com.apsalar.sdk.c.a("g_Open_Chord_Editor");
            final Intent intent = new Intent(this, ChordEditorActivity.class);
            intent.putExtra("Activity Type", R.id.menu_chord_edit);
            // Row columns used here and elsewhere: 1 is the group, 2 the title and 3 the
            // signature. This path relies on onPrepareOptionsMenu having disabled edit when
            // selectedRowId is -1.
            final Cursor cursor = chordDb.queryChordById(selectedRowId);
            intent.putExtra("RowId", selectedRowId);
            intent.putExtra("Signature", cursor.getString(3));
            intent.putExtra("Group", cursor.getString(1));
            intent.putExtra("ChordName", cursor.getString(2));
            cursor.close();
            startActivity(intent);
            break;
        }

        case R.id.menu_chord_del:
            DeviceUtils.showDialogDelayed(this, 3);
            break;

        case R.id.menu_bak_backup:
            backupData();
            break;

        case R.id.menu_bak_restore:
            DeviceUtils.showDialogDelayed(this, 4);
            break;
            
        case R.id.menu_help:
            com.apsalar.sdk.c.a("g_Chord_Book_Help");
        	DeviceUtils.showDialogDelayed(this, 2);
            break;

        default:
            return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }

    // =======================================================================

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Edit and delete both need a library chord selected. A -1 row id leaves the "(Chord
        // Deleted)" title in the menu entries.
        boolean deletable = selectedRowId != -1;

        // Enable or disable the edit/delete options based on current selection.

        String title = "(Chord Deleted)";
        if (deletable) {
            final Cursor cursor = chordDb.queryChordById(selectedRowId);
            title = cursor.getString(2);
            cursor.close();
        }

        // A chord whose title equals the marker string that setChordButtonLabel treats as an empty
        // slot cannot be edited or deleted either.
        if (title.equals(getString(R.string.lea_disabled_strings))) {
            deletable = false;
        }

        final MenuItem chordEditorOption = menu.findItem(R.id.menu_chord_editor);

        // Both submenu entries carry the current chord's title, for example "Edit Am" and "Delete
        // Am", with the words coming from string resources.
        chordEditorOption.getSubMenu()
            .findItem(R.id.menu_chord_edit)
            .setEnabled(deletable)
            .setTitle(getString(R.string.edit) + " " + title);

        chordEditorOption.getSubMenu()
            .findItem(R.id.menu_chord_del)
            .setEnabled(deletable)
            .setTitle(getString(R.string.delete) + " " + title);

        // The stored preference is set to false the first time this menu is prepared while the
        // hint flag is on.
        if (SettingsActivity.AppSettings.instance.showChordsMenuHint) {
            final Context context = getApplicationContext();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("ShowChordsMenuHint", false);
            edit.commit();
        }
        
        // Both the save entry and the chord editor submenu get a lock icon for their own purchase
        // keys.
        purchaseManager.applyLockIcon(this, menu.findItem(R.id.menu_save_layout), "solo.chords.save_layout");
        purchaseManager.applyLockIcon(this, chordEditorOption, "solo.chords.custom");

        return true;
    }

    // =======================================================================

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        // Dialogs are created once per id and then reused, so any text that changes per chord is
        // set in onPrepareDialog.
        switch (id) {
        case 0: // load layout
            dialog = createLoadLayoutDialog();
            break;

        case 1: // save layout
            dialog = createSaveLayoutDialog();
            break;

        // After the delete, the row id is cleared and the selected button is clicked again, which
        // reloads the list and redraws the preview without the deleted row.
        case 3: // confirm delete
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.delete)
            .setMessage(R.string.lea_confirm_delete)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    try {
                        chordDb.deleteChord(selectedRowId);
                        selectedRowId = -1;
                        selectedChordBox.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
            break;

        // This activity does not restore anything itself. It returns result code 10 to the
        // activity that started it and then finishes.
        case 4: // confirm restore
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.restore)
            .setMessage(R.string.lea_confirm_restore)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton)
                {
                    setResult(10);
                    finish();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
            break;

        case 2: { // chords help
            final LayoutInflater inflater = LayoutInflater.from(this);
            final View layout = inflater.inflate(R.layout.help_chords,
                    (ViewGroup) findViewById(R.id.help_dialog_root));

            dialog = new AlertDialog.Builder(this)
            .setView(layout)
            .setTitle(R.string.lea_chord_library_help)
            .setPositiveButton(android.R.string.ok, null)
            .create();

            break;
        }
        
        case 1234567890: // crash report
            dialog = crashReporter.createCrashDialog();
            break;

        default:
            dialog = null;
        }

        // The fullscreen flag is applied to each dialog window so it matches a fullscreen
        // activity.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    // =======================================================================

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // The delete dialog is reused, so its title is rebuilt each time it shows with the name of
        // the chord currently selected.
        if (id == 3) {
            String title;
            final Cursor cursor = chordDb.queryChordById(selectedRowId);
            title = cursor.getString(2);
            cursor.close();
            ((AlertDialog) dialog).setTitle(getString(R.string.delete) + " " + title);
            ((AlertDialog) dialog).setMessage(getString(R.string.lea_confirm_delete));
        }
    }

    // =======================================================================

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id)
    {
        // Clicking a list row stores that chord into the selected button's slot, relabels the
        // button and draws the chord.
        super.onListItemClick(listView, view, position, id);

        selectedRowId = id;

        final Cursor cursor = chordDb.queryChordById(id);

        final String title = cursor.getString(2);
        final String signature = cursor.getString(3);
        final String group = cursor.getString(1);
        cursor.close();

        // Buttons 1-10 and 11-20 lie in two separate id ranges.
        final int layoutId;
        final int buttonId = selectedChordBox.getId();
        // The lower range maps by subtracting its base, so an id of R.id.chord_layout_b1 gives
        // slot 1. The upper range starts at slot 11, so R.id.chord_layout_b11 gives 11. The result
        // is a 1-based slot number.
        if (buttonId < R.id.chord_layout_b11) {
            layoutId = (buttonId + 1) - R.id.chord_layout_b1;
        } else {
            layoutId = (buttonId - R.id.chord_layout_b11) + 11;
        }

        // The layout row is written before the label changes, so a later refreshChordButtons shows
        // the same chord.
        chordDb.updateLayout(layoutId, group, title, signature);

        // The 1-based slot goes back to a 0-based index: slot 11 becomes index 10, which is
        // chord_layout_b11.
        setChordButtonLabel(chordButtonIds[layoutId - 1], title);

        chordTitleView.setText(title);
        chordImageView.setChord(signature, false, SettingsActivity.AppSettings.instance.leftyChords);
    }

    // =======================================================================

    private void showChordGroup(final String groupName)
    {
        // showChordGroup queries the database for the group's chords and installs a new adapter
        // over the result.
        Cursor cursor = null;
        if (cursorAdapter != null) {
            cursor = cursorAdapter.getCursor();
        }

        // A fresh cursor is queried on every call. The old one is released and closed only when
        // the query returned a different object, so an identical cursor is not closed while it is
        // still in use.
        final Cursor newCursor = chordDb.queryChordsByGroup(groupName);

        if (!newCursor.equals(cursor)) {
            if (cursor != null) {
                stopManagingCursor(cursor);
                cursor.close();
            }

            startManagingCursor(newCursor);
        }

        final String[] from = new String[] { "Title", "Signature" };

        final int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

        // A new adapter is built on every call. It binds the Title and Signature columns to the
        // two text lines of each row.
        cursorAdapter = new SimpleCursorAdapter(this, R.layout.list_item_selected_chord, newCursor, from, to);
        setListAdapter(cursorAdapter);
    }

    // =======================================================================

    /**
     * Fills the chord buttons from the current layout.
     * @return True if a button beyond the 10th is assigned and extra buttons are not locked.
     */
    private boolean refreshChordButtons()
    {
        // refreshChordButtons relabels the buttons from the layout rows, and its result tells
        // whether one of buttons 11 to 20 holds a chord.
        boolean moreButtonsUsed = false;

        // The layout rows are read in order, one per button, matching the order of chordButtonIds.
        // Column 2 holds the chord title.
        final Cursor cursor = chordDb.queryLayout();
        
        final boolean extraButtonsLocked = purchaseManager.isPurchasable("solo.chords.more_buttons");

        cursor.moveToFirst();
        for (int i = 0, size = chordButtonIds.length; i < size; ++i) {
            final String chord = cursor.getString(2);

            setChordButtonLabel(chordButtonIds[i], chord);

            // Only buttons 11 to 20 are checked, and only until the first assigned one is found.
            // After that, moreButtonsUsed skips the check.
            if (i >= 10 && !moreButtonsUsed) {
                final boolean buttonAssigned = !chord.equals(getString(R.string.lea_disabled_strings));
                
                if (buttonAssigned) {
                    // If the extra buttons are still locked, labelling stops at the first assigned
                    // extra button and the method returns false. For example, with slot 12
                    // assigned, buttons 1 to 11 are relabelled and the loop ends at index 11.
                    if (extraButtonsLocked) {
                        break;
                    }
                    
                    moreButtonsUsed = true;
                }
            }

            cursor.moveToNext();
        }

        cursor.close();

        return moreButtonsUsed;
    }

    // =======================================================================

    private void setChordButtonLabel(final int id, final String text)
    {
        // setChordButtonLabel sets a button's text and picks its background from that text.
        final ChordBoxBtn chordButton = ((ChordBoxBtn) findViewById(id));

        // The marker string stands for an empty slot. Such a button shows no text, and its
        // background follows its checked state, so an empty button stays visibly selected.
        final boolean removed = text.equals(getString(R.string.lea_disabled_strings));
        // A button labelled "Next" gets its own background. Any other chord gets the normal one.
        final boolean isNext = text.equals("Next \u25B6");

        chordButton.setAllText(removed ? "" : text);
        
        final int resId;
        
        if (removed) {
            resId = chordButton.isChecked() ? R.drawable.btn_chordtoggle : R.drawable.btn_chordtoggle_off;
        } else if (isNext) {
            resId = R.drawable.btn_chordtoggle_next;
        } else {
            resId = R.drawable.btn_chordtoggle;
        }

        chordButton.setBackgroundResource(resId);
    }

    // =======================================================================

    private Dialog createLoadLayoutDialog()
    {
        // createLoadLayoutDialog lists the saved layout names. Choosing one imports it and
        // refreshes the grid.
        final CharSequence[] saved = chordDb.listDataFiles();

        TextView text = null;

        // If there are no saved layouts, a short message view takes the place of the empty list.
        final boolean empty = saved == null || saved.length == 0;

        if (empty) {
            text = new TextView(this);
            text.setText(R.string.lea_no_layouts_saved);
            text.setPadding(5, 5, 5, 5);
        }

        return new AlertDialog.Builder(LayoutEditorActivity.this)
        .setIcon(android.R.drawable.ic_menu_set_as)
        .setTitle(R.string.lea_menu_load_layout)
        .setItems(saved, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                chordDb.importLayout(getApplicationContext(), saved[which].toString(), false);
                // The grid is relabelled after the import, and the result shows whether the
                // imported layout uses buttons beyond the tenth.
                final boolean usingMoreButtons = refreshChordButtons();

                final SettingsActivity.AppSettings settings = SettingsActivity.AppSettings.instance;
                
                // If the imported layout uses the extra buttons while the bottom bar is off, the
                // bar setting is stored as on and the bar is shown, so those buttons can be
                // reached.
                if (!settings.enableBottomChordBar && usingMoreButtons) {
                    final Context context = getApplicationContext();
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("EnableBottomChordBar", true);
                    edit.commit();
                    final View vBottomBar = findViewById(R.id.btmLayout);
                    vBottomBar.setVisibility(View.VISIBLE);
                }

                final CharSequence msg = getString(R.string.lea_layout_loaded);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                // Clicking the selected button again syncs the list and preview with the chord the
                // import put in that slot.
                selectedChordBox.performClick();
            }
        })
        .setView(text)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    }

    // =======================================================================

    private Dialog createSaveLayoutDialog()
    {
        // createSaveLayoutDialog lets the user pick an existing name or type a new one. Save
        // exports the current layout under that name, and Delete removes the named file.
        final CharSequence[] saved = chordDb.listDataFiles();

        final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View view = inflater.inflate(R.layout.save_layout_dialog,
                (ViewGroup) findViewById(R.id.dialog_save_layout_root));

        final EditText nameEdit = (EditText) view.findViewById(R.id.dialog_layoutname_edit);

        return new AlertDialog.Builder(LayoutEditorActivity.this)
        .setIcon(android.R.drawable.ic_menu_save)
        .setTitle(R.string.lea_menu_save_layout)
        .setSingleChoiceItems(saved, -1, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which)
            {
                // Fill in name
                nameEdit.setText(saved[which]);
            }
        })
        .setView(view)
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton)
            {
                boolean status = false;
                final EditText nameEdit = (EditText) view.findViewById(R.id.dialog_layoutname_edit);
                final String name = nameEdit.getText().toString().trim();

                // A name that is blank after trimming skips the export. status then stays false,
                // and the long "not saved" toast is shown.
                if (name.length() > 0) {
                    status = chordDb.exportLayout(getApplicationContext(), name);

                    // Both layout dialogs are dropped so their next showing is rebuilt with the
                    // updated list of names.
                    removeDialog(1);
                    removeDialog(0);
                }

                final Context context = getApplicationContext();
                int msgId;
                int length;
                if (status) {
                    msgId = R.string.lea_layout_saved;
                    length = Toast.LENGTH_SHORT;
                } else {
                    msgId = R.string.lea_layout_not_saved;
                    length = Toast.LENGTH_LONG;
                }
                final String msg = getString(msgId);
                Toast.makeText(context, msg, length).show();
            }
        })
        .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton)
            {
                try {
                    final EditText nameEdit = (EditText) view.findViewById(R.id.dialog_layoutname_edit);
                    final File file = new File(getFilesDir(), nameEdit.getText().toString());
                    // Only an existing regular file in the app's files folder is deleted. Any
                    // other name gives the "not deleted" toast.
                    if (file.exists() && file.isFile()) {
                        file.delete();

                        removeDialog(1);
                        removeDialog(0);

                        final CharSequence msg = getString(R.string.lea_layout_deleted);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        final CharSequence msg = getString(R.string.lea_layout_not_deleted);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    }

    // =======================================================================

    private class ChordButtonListener implements View.OnClickListener
    {
        /**
         * Clicking a layout button selects it and brings the library list and preview to the chord
         * stored in that slot.
         */
        @Override
        public void onClick(final View v)
        {
            // Buttons 1-10 and 11-20 lie in two separate id ranges.
            final int layoutId;
            final int buttonId = v.getId();
            if (buttonId < R.id.chord_layout_b11) {
                layoutId = (buttonId + 1) - R.id.chord_layout_b1;
            } else {
                layoutId = (buttonId - R.id.chord_layout_b11) + 11;
            }

            // The slot number comes from the same two-range mapping as in onListItemClick; for
            // example, chord_layout_b13 gives slot 13.
            final Cursor chordNameCursor = chordDb.queryLayoutById(layoutId);

            final String title = chordNameCursor.getString(2);

            // The previous button is unchecked, and it goes back to the off background if it has
            // no text.
            selectedChordBox.setChecked(false);
            final boolean emptyBtn = selectedChordBox.getTextOn().toString().equals("");
            selectedChordBox.setBackgroundResource(emptyBtn ? R.drawable.btn_chordtoggle_off : R.drawable.btn_chordtoggle);

            selectedChordBox = (ChordBoxBtn) v;

            selectedChordBox.setBackgroundResource(R.drawable.btn_chordtoggle);
            selectedChordBox.setChecked(true);
            selectedChordBox.setChecked(true);

            final String groupName = chordNameCursor.getString(1);
            // The first character of the group name picks the group toggle. A second character of
            // '#' picks sharp, and any other second character picks flat.
            final String noteName = "" + groupName.charAt(0);
            for (int i = 0, size = noteNames.length; i < size; ++i) {
                if (noteNames[i].equals(noteName)) {
                    selectedAccidentalButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

                    final int accidentalButtonId;
                    if (groupName.length() == 1) {
                        accidentalButtonId = R.id.btn_natural;
                    } else {
                        accidentalButtonId = groupName.charAt(1) == '#' ? R.id.btn_sharp : R.id.btn_flat;
                    }
                    // The accidental is reassigned before the group click below. The resulting
                    // accidental click then sees no change, so AccidentalListener only reloads the
                    // list and skips its title rewrite.
                    selectedAccidentalButton = (ImageButton) findViewById(accidentalButtonId);

                    final int groupButtonId = R.id.chord_group_a + i;
                    // This click runs ChordGroupListener, which clicks the accidental, which calls
                    // showChordGroup, so the list holds this group before the lookup below.
                    findViewById(groupButtonId).performClick();
                    break;
                }
            }

            final String signature = chordNameCursor.getString(3);

            // The chord is looked up by group, title and signature together.
            final Cursor cursor = chordDb.queryChordByAllFields(groupName, title, signature);

            if (cursor.getCount() > 0) {
                // Column 4 holds a 1-based list position. A stored 3 becomes list index 2, which
                // is scrolled to 110 pixels below the top.
                final int position = cursor.getInt(4) - 1;
                final int rowId = cursor.getInt(0);
                final ListView lv = getListView();
                lv.setSelectionFromTop(position, 110);

                // A row view is built only to fill onListItemClick's parameters. That call also
                // writes the same chord back into this slot.
                final View selectedRow = cursorAdapter.getView(position, null, null);
                onListItemClick(lv, selectedRow, position, rowId);
            } else {
                // The chord is not in the library; show what the button has stored.
                final Cursor buttonCursor = chordDb.queryLayoutById(layoutId);
                chordTitleView.setText(buttonCursor.getString(2));
                chordImageView.setChord(buttonCursor.getString(3), true, SettingsActivity.AppSettings.instance.leftyChords);
                // With no library row matched, the row id is cleared so edit and delete are
                // disabled.
                selectedRowId = -1;

                buttonCursor.close();
            }

            cursor.close();
            chordNameCursor.close();
        }
    }

    // =======================================================================

    private class ChordGroupListener implements View.OnClickListener
    {
        /**
         * Clicking a group toggle switches the group and reloads the list with the current
         * accidental.
         */
        @Override
        public void onClick(final View v)
        {
            final ToggleButton thisButton = (ToggleButton) v;
            final ToggleButton lastButton = chordGroupButton;

            // use this to keep chordGroupButton on, when it is clicked.
            lastButton.setChecked(lastButton == thisButton);

            // A different toggle becomes the current one and is turned on. Clicking the current
            // toggle again leaves it on.
            if (lastButton != thisButton) {
                chordGroupButton = thisButton;
                thisButton.setChecked(true);
            }

            // Clicking the accidental rebuilds the group name from the new toggle and reloads the
            // list.
            selectedAccidentalButton.performClick();
        }
    }

    // =======================================================================

    private class AccidentalListener implements View.OnClickListener
    {
        /**
         * Clicking an accidental moves the highlight, reloads the list for the new group name, and
         * tries to move the shown chord to the same chord with the new accidental.
         */
        @Override
        public void onClick(final View v)
        {
            final ImageButton thisButton = (ImageButton) v;
            final ImageButton lastButton = selectedAccidentalButton;

            // The old button is tinted black and the new one green. When both are the same button,
            // it ends up green.
            lastButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            thisButton.setColorFilter(Color.argb(255, 24, 167, 48), PorterDuff.Mode.SRC_ATOP);

            selectedAccidentalButton = thisButton;

            // The group name is the toggle text plus a suffix: "D" with sharp gives "D#", and "D"
            // with flat gives "Db". The "X" group never takes a suffix.
            String buttonText = chordGroupButton.getText().toString();
            if (!buttonText.equals("X")) {
                switch (v.getId()) {
                case R.id.btn_flat:
                    buttonText += "b";
                    break;

                case R.id.btn_sharp:
                    buttonText += "#";
                    break;
                }
            }

            showChordGroup(buttonText);

            // Only do the rest if the accidental actually changed
            if (thisButton != lastButton) {
                String title = chordTitleView.getText().toString();

                // Coming from natural, a sharp or flat sign is inserted after the letter. For
                // example, "Cm" with flat becomes "C", then the flat sign, then "m".
                if (lastButton.getId() == R.id.btn_natural) {
                    String letter = "" + title.charAt(0);
                    letter += thisButton.getId() == R.id.btn_sharp ? "\u266F" : "\u266D";
                    title = letter + title.substring(1);
                } else {
                    boolean fail = false;
                    String accidental = "";

                    switch (thisButton.getId()) {
                    case R.id.btn_flat:
                        accidental = "\u266D";
                        break;

                    case R.id.btn_sharp:
                        accidental = "\u266F";
                        break;
                    }

                    // Coming from sharp or flat, the sign in position 2 is swapped for the new
                    // one. The natural target has an empty sign, so it removes the sign: "C♯7"
                    // becomes "C♭7" with flat and "C7" with natural.
                    if (title.length() > 1) {
                        final String secondChar = title.substring(1, 2);
                        if (secondChar.equals("\u266D") || secondChar.equals("\u266F")) {
                            title = title.charAt(0) + accidental + title.substring(2);
                            fail = false;
                        } else {
                            fail = true;
                        }
                    } else {
                        fail = true;
                    }

                    // If the title had no sign in position 2, one is inserted as in the natural
                    // case.
                    if (fail) {
                        String letter = "" + title.charAt(0);
                        letter += thisButton.getId() == R.id.btn_sharp ? "\u266F" : "\u266D";
                        title = letter + title.substring(1);
                    }
                }

                // The rewritten title is looked up in the new group. A match is selected as in
                // ChordButtonListener, and no match leaves the list selection and preview as they
                // were.
                final Cursor cursor = chordDb.queryChordByGroupAndTitle(buttonText, title);

                if (cursor.getCount() > 0) {
                    final int position = cursor.getInt(4) - 1;
                    final int rowId = cursor.getInt(0);
                    final ListView lv = getListView();
                    lv.setSelectionFromTop(position, 110);

                    final View selectedRow = cursorAdapter.getView(position, null, null);
                    onListItemClick(lv, selectedRow, position, rowId);
                }

                cursor.close();
            }
        }
    }

    // =======================================================================

    public void backupData()
    {
        // backupData copies the layout files and the chord database to a Solo/Backup folder on
        // external storage and reports the result in a toast.
        com.apsalar.sdk.c.a("g_Do_Backup");

        final File sdCard = Environment.getExternalStorageDirectory();
        boolean succeed = false;

        try {
            // Nothing is copied unless external storage is writable. In that case succeed stays
            // false and the failure toast shows.
            if (sdCard.canWrite()) {
                // Close the database before copying it.
                chordDb.close();

                // Build target path
                String outDir = sdCard.getAbsolutePath();
                outDir += "/Solo/Backup/";

                final File folder = new File(outDir);

                // An existing backup folder is emptied first, so it then holds only the files of
                // this backup.
                if (folder.exists()) {
                    for (final File child : folder.listFiles()) {
                        child.delete();
                    }
                } else {
                    folder.mkdirs();
                }

                // The database name is added after the layout names, so it is always the last
                // entry. The index test below relies on that order.
                final List<CharSequence> files = new ArrayList<CharSequence>(Arrays.asList(chordDb.listDataFiles()));
                files.add("GuitarData");

                // Layouts come from files/, the last entry (the database) from databases/.

                for (int i = 0, size = files.size(); i < size; ++i) {
                    String sourcePath;
                    if (i < size - 1) {
                        sourcePath = getFilesDir() + "/";
                    } else {
                        sourcePath = getDatabasePath("GuitarData").getParent() + "/";
                    }
                    sourcePath += files.get(i);

                    final File sourceFile = new File(sourcePath);

                    final File targetFile = new File(outDir + files.get(i));

                    // Each file is copied whole through channels, and both channels are closed in
                    // the finally block whether or not the copy completes.
                    final FileChannel src = new FileInputStream(sourceFile).getChannel();
                    FileChannel dst = null;

                    try {
                        dst = new FileOutputStream(targetFile).getChannel();
                        src.transferTo(0, src.size(), dst);
                    }
                    finally {
                        if (src != null) {
                            src.close();
                        }
                        if (dst != null) {
                            dst.close();
                        }
                    }
                }

                // This line is reached only after every copy finished without an exception. The
                // list always holds at least the database entry.
                succeed = files.size() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The database is reopened whether or not the backup worked.
        chordDb.open(getApplicationContext());

        final int msgId = succeed ? R.string.lea_backup_successful : R.string.lea_backup_failed;
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    // =======================================================================

    public static CharSequence[] listBackups()
    {
        // Build target path

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // listBackups returns the backup file names that contain no dot, sorted alphabetically.
        path += "/Solo/Backup/";

        final File folder = new File(path);

        final String[] children = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename)
            {
                // Names with a dot are left out, so only extensionless layout and database files
                // are listed.
                return !filename.contains(".");
            }
        });

        Arrays.sort(children);

        return children;
    }

    // =======================================================================

    public static boolean restoreBackup(final Context context)
    {
        // restoreBackup is static and uses the context it is given for the target folders, so code
        // outside this activity can call it.
        com.apsalar.sdk.c.a("g_Do_Restore");

        final File sdCard = Environment.getExternalStorageDirectory();

        try {
            if (sdCard.canRead()) {
                // Build target path

                String backDir = sdCard.getAbsolutePath();
                backDir += "/Solo/Backup/";

                final File folder = new File(backDir);

                if (folder.exists()) {
                    final List<CharSequence> files = new ArrayList<CharSequence>(Arrays.asList(listBackups()));

                    for (int i = 0, size = files.size(); i < size; ++i) {
                        final CharSequence file = files.get(i);
                        final File sourceFile = new File(backDir + file);

                        String targetPath;
                        // The entry named like the database goes to the databases folder, and
                        // every other entry goes to the files folder, mirroring backupData.
                        if (file.equals("GuitarData")) {
                            targetPath = context.getDatabasePath("GuitarData").getParent() + "/";
                        } else {
                            targetPath = context.getFilesDir() + "/";
                        }
                        targetPath += file;

                        final File targetFile = new File(targetPath);

                        final FileChannel src = new FileInputStream(sourceFile).getChannel();
                        FileChannel dst = null;

                        try {
                            dst = new FileOutputStream(targetFile).getChannel();
                            src.transferTo(0, src.size(), dst);
                        }
                        finally {
                            if (src != null) {
                                src.close();
                            }
                            if (dst != null) {
                                dst.close();
                            }
                        }
                    }

                    // True means every listed file was copied. Unreadable storage, a missing
                    // folder or any exception gives false, and files copied before an exception
                    // stay in place.
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    
    // =======================================================================
    
    // Resource Ids
    public static final int[] chordButtonIds = {
        R.id.chord_layout_b1,
        R.id.chord_layout_b2,
        R.id.chord_layout_b3,
        R.id.chord_layout_b4,
        R.id.chord_layout_b5,
        R.id.chord_layout_b6,
        R.id.chord_layout_b7,
        R.id.chord_layout_b8,
        R.id.chord_layout_b9,
        R.id.chord_layout_b10,
        R.id.chord_layout_b11,
        R.id.chord_layout_b12,
        R.id.chord_layout_b13,
        R.id.chord_layout_b14,
        R.id.chord_layout_b15,
        R.id.chord_layout_b16,
        R.id.chord_layout_b17,
        R.id.chord_layout_b18,
        R.id.chord_layout_b19,
        R.id.chord_layout_b20
    };
}
