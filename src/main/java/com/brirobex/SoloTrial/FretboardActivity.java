/*
 * Runs the single-note fretboard screen: it resets the shared ChordPlayer audio, attaches
 * per-string vibration feedback to the FretArea view, and keeps a fret window in the static
 * ChordPlayer.firstFret, lastFret and capo fields. The window comes from a fixed three-fret span
 * while "solo.frets.more_frets" is purchasable, and from saved preferences otherwise. It changes
 * through the range dialog or after CapoActivity returns. Each change goes through setFretRange,
 * which clamps the values and pushes them to both the seek bar and FretArea. Dialogs are managed
 * by id in onCreateDialog: ids 0 to 3 are built here, and the recording ids are delegated to the
 * Fretboard singleton.
 */
package com.brirobex.SoloTrial;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class FretboardActivity extends BaseActivity {
	
	/**
	 * Stays null when its constructor throws in onCreate, so every later use must allow for null.
	 */
	private VibrationManager vibrationManager;
	private FretArea fretArea;
	/**
	 * Built once per activity in onCreate and reused by the range dialog; setFretRange and
	 * updateRangeDialog also move its thumbs directly.
	 */
	private RangeSeekBar<Integer> rangeBar;
    /**
     * Shared singleton; isPurchasable("solo.frets.more_frets") returning true is treated
     * throughout as the wider fret range still being locked.
     */
    private PurchaseManager purchaseManager = PurchaseManager.INSTANCE;

    /**
     * zeroIndex is the first element of each vibration pattern and the capo threshold in the range
     * listener; threeIndex is the locked last fret.
     */
    private final int zeroIndex = 0;
    private final int oneIndex = 1;
    private final int twoIndex = 2;
    private final int threeIndex = 3;
    /**
     * Preference keys written by the range dialog's Done button (only when unlocked) and read back
     * in onCreate.
     */
    private final String firstFretKey = "FirstFret";
    private final String lastFretKey = "LastFret";

    // only called once for this instance of the activity
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.fretboard);

    	// Reset the chord player audio fresh
        ChordPlayer.instance.ready = false;
    	// Releasing before initialize drops any audio held from an earlier screen; ready stays
    	// false until onAfterResume sets it again.
    	ChordPlayer.instance.releaseAudio();
        ChordPlayer.instance.initialize(this);

        // use the key prefix of the last loaded instrument
        ChordPlayer.keyPrefix = SettingsActivity.AppSettings.instance.lastLoadedInstrument;
        
    	fretArea = (FretArea)findViewById(R.id.fretArea);
    	Integer minFret = 1;
    	Integer maxFret = 12;
    	// The 1..12 span of the seek bar matches the upper clamp of 12 in setFretRange.
    	rangeBar = new RangeSeekBar<Integer>(minFret, maxFret, getApplicationContext());

    	// Six {0, 25} patterns pair by index with the string names, sixth string first; any
    	// exception is only printed, leaving vibrationManager null, and that null is still handed
    	// to fretArea.
    	try {
    		// one pattern for each string
    		vibrationManager = new VibrationManager(getApplicationContext(), "effects",
                new long[][]{{zeroIndex, 25}, {zeroIndex, 25}, {zeroIndex, 25}, {zeroIndex, 25}, {zeroIndex, 25}, {zeroIndex, 25}},
                new String[]{"String6", "String5", "String4", "String3", "String2", "String1"});
    	}
        catch(Exception e) {
            e.printStackTrace();
        }
    	fretArea.setVibrationManager(vibrationManager, getApplicationContext());

        // Locked case: with capo 2 the window becomes frets 3 to 5; without a capo it is 1 to 3.
        if(purchaseManager.isPurchasable("solo.frets.more_frets")) {
            // without the upgrade the range is limited to 3 frets
            ChordPlayer.lastFret = threeIndex;
            setFretRange(ChordPlayer.capo + 1, ChordPlayer.capo + 3);
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            ChordPlayer.firstFret = prefs.getInt(firstFretKey, 1);
            // Defaults give frets 1 to 5 on first run; e.g. saved 2..6 with capo 3 is passed on as
            // 4..6, because the first fret is raised above the capo.
            ChordPlayer.lastFret = prefs.getInt(lastFretKey, 5);

            // the first fret is at least one above the capo
            setFretRange(Math.max(ChordPlayer.capo + 1, ChordPlayer.firstFret), ChordPlayer.lastFret);
        }

        // Sounds the chosen window once when the screen opens.
        ChordPlayer.instance.playRange(ChordPlayer.firstFret, ChordPlayer.lastFret);

        // Makes the hardware volume keys adjust the music stream that ChordPlayer plays through.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DeviceUtils.enableHomeButton(this);

        // Show the instructions for the fretboard
        DeviceUtils.showDialogDelayed(this, 0);
    }

    @Override
    public void onAfterResume() {
        // set the visibility of the recording drawer and panels
        View drawerView = findViewById(R.id.drawer_recording_pane);
        // setupView must run before the visibility check so the drawer is bound to this activity's
        // view.
        Fretboard.INSTANCE.setupView(this, drawerView);
        // The pane is hidden only when recording is enabled and the user setting asks for it;
        // otherwise its visibility is left to setupView.
        if(Fretboard.INSTANCE.isRecordingEnabled() && SettingsActivity.AppSettings.instance.hideRecordingPane) {
            drawerView.setVisibility(View.INVISIBLE);
        }

        // onCreate cleared ready before initializing the player. Every resume sets it back to
        // true.
        ChordPlayer.instance.ready = true;
    }

    @Override
    public void onBeforePause() {
        //  Handle the recording panel actions
        Fretboard.INSTANCE.stopAndDeactivate();
    }

    @Override
    public void onBeforeDestroy() {
    	// vibrationManager stays null when its construction threw in onCreate.
    	if (vibrationManager != null) vibrationManager.release();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // Adds the fretboard items to whatever the base class put in the menu.
        menuInflater.inflate(R.menu.fret_options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Work with the menu options to handle 'Full Verison' status updates when running lite
        purchaseManager.applyLockIcon(this, menu.findItem(R.id.menu_fret_range), "solo.frets.more_frets");
        // The record item is hidden whenever recording is disabled. applyLockIcon handles the
        // state of the fret range item.
        if(!Fretboard.INSTANCE.isRecordingEnabled()) {
            // hide the add record optione
            menu.findItem(R.id.menu_record).setVisible(false);
        }
        // Re-evaluated each time the menu opens, so a purchase or a recording change shows up
        // without recreating the activity.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_fret_range:
                // The numbers passed to showDialogDelayed are the dialog ids built in
                // onCreateDialog: 1 is the fret range, 2 the pluck method.
                DeviceUtils.showDialogDelayed(this, 1);
                break;
            case R.id.menu_pluck_method:
                DeviceUtils.showDialogDelayed(this, 2);
                break;
            case R.id.menu_strum_mode:
                // Strum mode is reached by closing this activity, not by starting a new one.
                finish();
                break;
            case R.id.menu_add_capo:
                // The menu item id doubles as the request code that onActivityResult matches to
                // recompute the range after a capo change.
                startActivityForResult(new Intent(this, CapoActivity.class), R.id.menu_add_capo);
                break;
            case R.id.menu_record:
                Fretboard.INSTANCE.toggleDrawer();
                break;
            default:
                handled = super.onMenuItemSelected(featureId, item);
                break;
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only builds a dialog when the base class returns none for this id.
        Dialog d = super.onCreateDialog(id);

        if(d == null) {
            switch (id) {
                case 0:
                    // Full-screen translucent help overlay; a tap anywhere on it closes it.
                    d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    d.setContentView(R.layout.fretboard_help);
                    final Dialog helpDialog = d;
                    d.findViewById(R.id.fretboard_help_overlay).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                helpDialog.dismiss();
                                // removeDialog discards the managed instance, so the next request
                                // for id 0 builds the overlay again.
                                removeDialog(0);
                            }
                        });
                    break;
                case 1:
                    LayoutInflater rangeInflater = LayoutInflater.from(this);
                    // rangeView is captured by the listener below to look up the capo hint.
                    final View rangeView = rangeInflater.inflate(R.layout.set_fret_range, (ViewGroup)findViewById(R.id.fret_range_root));
                    final TextView firstFretText = (TextView)rangeView.findViewById(R.id.firstFret);
                    final TextView lastFretText = (TextView)rangeView.findViewById(R.id.lastFret);

                    // Initialize the seek bar with tex fields and event handlers
                    rangeBar.setSelectedMinValue(Math.max(ChordPlayer.capo + 1, ChordPlayer.firstFret));
                    // The min thumb starts above the capo, matching the rule that setFretRange
                    // enforces.
                    rangeBar.setSelectedMaxValue(ChordPlayer.lastFret);
                    rangeBar.setNotifyWhileDragging(true);
                    // With notifyWhileDragging on, each drag step calls setFretRange, so the
                    // fretboard follows the thumbs live.
                    rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(Integer min, Integer max) {
                                if (ChordPlayer.capo > zeroIndex) {
                                    TextView capoHint = (TextView) rangeView.findViewById(R.id.capo_hint);
                                    capoHint.setText(getString(R.string.fba_range_restricted) + " " + String.valueOf(ChordPlayer.capo));
                                    capoHint.setVisibility(View.VISIBLE);
                                }
                                setFretRange(min, max);
                                // The labels show the ChordPlayer values after setFretRange has
                                // clamped them, not the raw thumb values; e.g. dragging min to 1
                                // with capo 2 shows first fret 3.
                                firstFretText.setText(getString(R.string.fba_first_fret) + " " + String.valueOf(ChordPlayer.firstFret));
                                lastFretText.setText(getString(R.string.fba_last_fret) + " " + String.valueOf(ChordPlayer.lastFret));
                            }
                        });

                    // Add itto the layout and create the dialog object
                    ViewGroup rangeLayout = (ViewGroup)rangeView.findViewById(R.id.fret_range_layout);
                    // The same rangeBar instance is placed into this freshly inflated layout each
                    // time dialog 1 is built.
                    rangeLayout.addView(rangeBar);
                    d = new Dialog(this, R.style.Translucent_Dialog);
                    d.setContentView(rangeView);
                    // Not cancelable, so the Done button is the only way out and always runs its
                    // play and save logic.
                    d.setCancelable(false);
                    final Dialog rangeDialog = d;
                    final Activity activity = this;
                    d.findViewById(R.id.fret_range_done).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Reset the range to 3 frets when the feature is locked
                                boolean needToUpgrade = purchaseManager.isPurchasable("solo.frets.more_frets");
                                // Locked case: the range is forced back to 1..3 and is not written
                                // to preferences.
                                if(needToUpgrade) {
                                    setFretRange(1, 3);
                                }

                                // play the range and remove the dialog
                                ChordPlayer.instance.playRange(ChordPlayer.firstFret, ChordPlayer.lastFret);
                                // Plays before dismissing, so the user hears the final window,
                                // including a forced 1..3.
                                rangeDialog.dismiss();
                                if (needToUpgrade) {
                                    // offer the upgrade
                                    purchaseManager.openIapScreen(activity, "solo.frets.more_frets");
                                    Toast notifyProOnly = Toast.makeText(activity, R.string.fba_full_version_only, Toast.LENGTH_LONG);
                                    notifyProOnly.show();
                                } else {
                                    // store the range into preferences
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(firstFretKey, ChordPlayer.firstFret);
                                    editor.putInt(lastFretKey, ChordPlayer.lastFret);
                                    // commit writes synchronously, so onCreate sees the new range
                                    // on the next launch.
                                    editor.commit();
                                    com.apsalar.sdk.c.a("g_Fret_Range", "Min_Fret", ChordPlayer.firstFret, "Max_Fret", ChordPlayer.lastFret);
                                }
                            }
                        });
                    // Syncs seek bar and labels with the current ChordPlayer values on first
                    // build; onPrepareDialog repeats this on later shows.
                    updateRangeDialog(d);
                    break;
                case 2:
                    LayoutInflater plInflater = LayoutInflater.from(this);
                    final View plView = plInflater.inflate(R.layout.pluck_mode, (ViewGroup)findViewById(R.id.dialog_root));
                    final ImageButton immediateBtn = (ImageButton)plView.findViewById(R.id.img_immediate);
                    final ImageButton authenticBtn = (ImageButton)plView.findViewById(R.id.img_authentic);
                    final Activity callerActivity = this;
                    class PluckModeListener implements View.OnClickListener {
                        @Override
                        public void onClick(View v) {
                            // One listener serves both buttons; the clicked view's id picks the
                            // mode.
                            boolean isImmediate = v.getId() == R.id.img_immediate;
                            com.apsalar.sdk.c.a("g_Set_Pluck_Mode", "Pluck_Mode", isImmediate ? "Immediate" : "Authentic");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(callerActivity);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves true for immediate, false for authentic, under
                            // "PluckImmediate".
                            editor.putBoolean("PluckImmediate", isImmediate);
                            editor.commit();
                            // dismissDialog, unlike removeDialog, keeps the managed dialog for
                            // reuse the next time id 2 is shown.
                            callerActivity.dismissDialog(2);
                        }
                    }

                    PluckModeListener listener = new PluckModeListener();
                    immediateBtn.setOnClickListener(listener);
                    authenticBtn.setOnClickListener(listener);

                    // set the listener to display the multi touch limitations popup
                    Button limitationsButton = (Button)plView.findViewById(R.id.btn_touch_screen_limitations);
                    limitationsButton.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens dialog 3 on top of the pluck dialog, which stays open.
                            DeviceUtils.showDialogDelayed(callerActivity, 3);
                        }
                    });

                    // build the dialog
                    d = new AlertDialog.Builder(this)
                            .setView(plView)
                            .setTitle(R.string.fba_play_method)
                            .create();
                    break;
                case 3:
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // View.setRotation needs API 11, hence the guarded local class below.
                    View limitsView = inflater.inflate(R.layout.multitouch_limitations, (ViewGroup)findViewById(R.id.limits_dialog_root));
                    // rotate the authentic image where the API supports it
                    if (DeviceUtils.isApiAtLeast(11)) {
                        // The local class carries @TargetApi(11) so the API-11 call sits only
                        // inside the version check.
                        class AuthenticRotator {
                            @TargetApi(11)
                            AuthenticRotator(View view) {
                                ImageView img = (ImageView) view.findViewById(R.id.img_authentic);
                                img.setRotation(90f);
                            }
                        }
                        new AuthenticRotator(limitsView);
                    }

                    // add some HTC specific hints for setting their gestures
                    TextView htcGesturesText = (TextView) limitsView.findViewById(R.id.txt_htc_gestures);
                    // Locale.US keeps the upper-casing independent of the device language before
                    // the manufacturer name is matched; the hint is hidden otherwise.
                    htcGesturesText.setVisibility(Build.MANUFACTURER.toUpperCase(Locale.US).contains("HTC") ?  View.VISIBLE : View.GONE);

                    // see if we can hyperlink to the download page for MultiTouchTester
                    TextView limitationsText = (TextView) limitsView.findViewById(R.id.txt_limitations);
                    // Only an installer source of 1 gets the anchored text; any other value gets
                    // the same two paragraphs without it.
                    if (DeviceUtils.getInstallerSource(this) != 1) {
                        limitationsText.setText(Html.fromHtml("<p>" + getString(R.string.fba_limits_msg1) + "</p><p>"
                            + getString(R.string.fba_limits_msg2)));
                    }
                    else {
                        limitationsText.setText(Html.fromHtml("<p>" + getString(R.string.fba_limits_msg1) +
                            "<a href=\"https://play.google.com/store/apps/details?id=com.the511plus.MultiTouchTester\"> (link) </a></p><p>" +
                            getString(R.string.fba_limits_msg2)));
                    }
                    // LinkMovementMethod makes the anchor produced by Html.fromHtml clickable.
                    limitationsText.setMovementMethod(LinkMovementMethod.getInstance());
                    d = new AlertDialog.Builder(this)
                            .setView(limitsView)
                            .setTitle(R.string.fba_limitations)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    break;
                // Ids 1000 to 1004 belong to the recording drawer; the Fretboard singleton builds
                // those dialogs against this activity.
                case 1000: // save recording
                    d = Fretboard.INSTANCE.createSaveDialog(this);
                    break;
                case 1001: // load recording
                    d = Fretboard.INSTANCE.createLoadDialog(this);
                    break;
                case 1003: // export recording
                    d = Fretboard.INSTANCE.createExportDialog(this);
                    break;
                case 1004: // recording options
                    d = Fretboard.INSTANCE.createSaveOptionsDialog(this);
                    break;
            }
        }

        // show the dialog full screen
        Window dw = d.getWindow();
        // The full-screen flag is applied to every dialog built here or returned by the base
        // class.
        dw.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs are created once but prepared on every show, so the range dialog is
        // refreshed from the current ChordPlayer state each time.
        switch (id) {
            case 1:
                updateRangeDialog(dialog);
                break;
        }
    }

    /**
     * Shows max(capo + 1, firstFret) as the first fret; e.g. capo 4 with a stored first fret of 2
     * displays and selects 5. The capo hint is shown for any capo above 0 and hidden otherwise.
     */
    public void updateRangeDialog(Dialog d) {
        // update the view for when it reappears or the user rotates the screen
        int min = Math.max(ChordPlayer.capo + 1, ChordPlayer.firstFret);
        rangeBar.setSelectedMinValue(min);
        rangeBar.setSelectedMaxValue(ChordPlayer.lastFret);
        TextView firstFretText = (TextView) d.findViewById(R.id.firstFret);
        TextView lastFretText = (TextView) d.findViewById(R.id.lastFret);
        firstFretText.setText(getString(R.string.fba_first_fret) + " " + String.valueOf(min));
        lastFretText.setText(getString(R.string.fba_last_fret) + " " + String.valueOf(ChordPlayer.lastFret));
        TextView capoHint = (TextView) d.findViewById(R.id.capo_hint);
        if (ChordPlayer.capo > 0) {
            capoHint.setText(getString(R.string.fba_range_restricted) + " " + String.valueOf(ChordPlayer.capo));
            capoHint.setVisibility(View.VISIBLE);
        }
        else {
            capoHint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Single place where the fret window is validated. Trace with capo 2, request (1, 5): first
     * rises to 3, stays under 10; last stays 5 within 2..12; 5 is at least 3 + 2, so the window is
     * 3..5 and the min thumb moves to 3. A request of (11, 12) becomes 10..12, and (4, 4) becomes
     * 4..6.
     */
    void setFretRange(int newFirst, int newLast) {
    	// See if we have anything to change
    	int oldFirst = ChordPlayer.firstFret;
    	int oldLast = ChordPlayer.lastFret;
    	// When both values equal the stored ones, nothing is clamped and FretArea is not updated.
    	if (newFirst != oldFirst || newLast != oldLast) {
            final int maxFirstFret = 10;
            int requestedFirst = newFirst;
            int requestedLast = newLast;
    		// Constrain the minimum to be at least one fret above the capo.
    		if (newFirst <= ChordPlayer.capo) {
    			newFirst = ChordPlayer.capo + 1;
    			rangeBar.setSelectedMinValue(newFirst);
    		}

    		// Constrain the fret values
    		newFirst = Math.min(newFirst, maxFirstFret);
    		// Last fret is held in 2..12; the first fret is capped at 10, so first + 2 never
    		// exceeds 12.
    		newLast = Math.max(newLast, 2);
    		newLast = Math.min(newLast, 12);

    		// keep at least three frets in the range
    		if (newLast < newFirst + 2) {
    			// Widening comes after the caps, keeping at least three frets without passing fret
    			// 12.
    			newLast = newFirst + 2;
    		}

    		// if we have to adjust the seek bar values then do it before saving
    		if (newFirst != requestedFirst) {
    			// The thumbs are corrected only where clamping changed the requested value, so a
    			// user drag within limits is left alone.
    			rangeBar.setSelectedMinValue(newFirst);
    		}
    		if (newLast != requestedLast) {
    			rangeBar.setSelectedMaxValue(newLast);
    		}

    		// save the new first and last values
    		ChordPlayer.firstFret = newFirst;
    		ChordPlayer.lastFret = newLast;
    		// FretArea receives the final clamped window, after the static fields are updated.
    		fretArea.setFretRange(ChordPlayer.firstFret, ChordPlayer.lastFret);
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Runs for any resultCode, using whatever ChordPlayer.capo holds after CapoActivity
        // returns.
        switch (requestCode) {
            case R.id.menu_add_capo:
                // determine the new range based on the current range
                if(purchaseManager.isPurchasable("solo.frets.more_frets")) {
                    // without the upgrade the range is limited to 3 frets
                    setFretRange(ChordPlayer.capo + 1, ChordPlayer.capo + 3);
                }
                else {
                    // Keeps the current span and moves it just above the capo; e.g. window 3..7
                    // (span 4) with a new capo 5 becomes 6..10, and setFretRange may then clamp
                    // it.
                    int oldSpan = ChordPlayer.lastFret - ChordPlayer.firstFret;
                    int newFirst = ChordPlayer.capo + 1;
                    int newLast = newFirst + oldSpan;
                    setFretRange(newFirst, newLast);
                }

                // play the range
                ChordPlayer.instance.playRange(ChordPlayer.firstFret, ChordPlayer.lastFret);
            break;
        }
    }
}
