/*
 * Runs the main strumming screen: it loads a 20-slot chord layout from the chord database into
 * chord buttons, plays the selected chord through the shared ChordPlayer, and handles instrument
 * switching, the optional lyrics web overlay, a background music track and purchase-gated menu
 * items. Setup happens in onCreate, and onAfterResume applies any pending preference effects,
 * rebuilds chords when chordsDirty is set and marks the player ready. A SharedPreferences
 * listener, menu handlers and activity results only set chordsDirty or multiTouchPending, and
 * reloadChords or the next resume acts on them. The overlay and track state are copied into
 * savedState so that onSaveInstanceState can hand them back to onRestoreInstanceState.
 */
package com.brirobex.SoloTrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirobex.SoloTrial.ads.BannerRotator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StrumActivity extends BaseActivity {
    
	/**
	 * Inflated lazily from a ViewStub by setNowPlaying, so it stays null until a track has been
	 * picked.
	 */
	private NowPlaying nowPlaying;
	/**
	 * Inflated lazily by showOverlay; the overlay menu items stay disabled until it exists and has
	 * a URL.
	 */
	private WebActivity.MyWebView overlayWebView;
    private boolean overlayVisible;
    /**
     * True while the overlay is in adjust mode. In that mode the web view can be navigated, Back
     * steps through its history, and the multi-touch controller is hidden.
     */
    private boolean overlayAdjust;
    /**
     * Set by the MultiTouch preference; onAfterResume then shows, creates or hides the multi-touch
     * controller and clears this flag.
     */
    private boolean multiTouchPending;
    /**
     * True for 500 ms after a first Back release when double-back-to-exit is on; a second release
     * in that window finishes the activity.
     */
    private boolean backPressedOnce;
	/**
	 * Holds only the overlay bundle, the overlay URL and the track URI. onSaveInstanceState copies
	 * it into the outgoing bundle, and onRestoreInstanceState reads the same keys back.
	 */
	private Bundle savedState = new Bundle();

	private ChordPlayer chordPlayer = ChordPlayer.instance;
	private ChordDatabase chordDb;

	private StrumArea strumArea;
	private StrumSensor strumSensor = StrumSensor.instance;

	private Menu optionsMenu;
	private Animation fadeIn;
	
	/**
	 * Starts true so the first resume builds the chord buttons; reloadChords does nothing while
	 * this is false.
	 */
	private boolean chordsDirty = true;
	/**
	 * One flag per layout slot; a slot is disabled when its signature is "xxxxxx". The array is
	 * replaced on each reload.
	 */
	private boolean[] chordEnabled;
	private ChordBoxBtn selectedButton;
	private String selectedChord;	

	/**
	 * Slot index to view id. Slots 0-4 map to the odd buttons 1-9 and slots 5-9 to the even
	 * buttons 2-10. Slots 10-19 repeat that pattern for buttons 11-20, which is why reloadChords
	 * pairs slot i with slot i±5.
	 */
	private static final int [] chordBoxIds = {R.id.chord_box_btn1,R.id.chord_box_btn3,R.id.chord_box_btn5,R.id.chord_box_btn7,R.id.chord_box_btn9,R.id.chord_box_btn2,R.id.chord_box_btn4,R.id.chord_box_btn6,R.id.chord_box_btn8,R.id.chord_box_btn10,
						 R.id.chord_box_btn11,R.id.chord_box_btn13,R.id.chord_box_btn15,R.id.chord_box_btn17,R.id.chord_box_btn19,R.id.chord_box_btn12,R.id.chord_box_btn14,R.id.chord_box_btn16,R.id.chord_box_btn18,R.id.chord_box_btn20,};
	/**
	 * Filled lazily by setupChordLayout, so entries for slots whose layout was never inflated stay
	 * null.
	 */
	private ChordBoxBtn[] chordButtons;
	private MultiTouchController multiTouchController;
	private BannerRotator bannerRotator;
	
	private PurchaseManager purchaseManager = PurchaseManager.INSTANCE;
	private VibrationManager vibrationManager; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The player is marked not ready and its audio is released and re-initialized before
        // anything else. onAfterResume sets ready back to true as its last step.
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// release existing audio resources, if any
		final ChordPlayer player = ChordPlayer.instance;
		player.ready = false;
		player.releaseAudio();
		player.initialize(this);

		// restore the last loaded instrument
		ChordPlayer.keyPrefix = SettingsActivity.AppSettings.instance.lastLoadedInstrument;

        // Must run before strumArea is set up below, because that step passes vibrationManager to
        // the strum area.
        initEffects();

		// copy bundled asset files to the files directory
		copyAssetsToFiles();

		// The database is a shared instance that onBeforeDestroy closes, so it is reopened here
		// only if it is not already open.
		chordDb = ChordDatabase.instance;
		if (!chordDb.isOpen()) {
			chordDb.open(getApplicationContext());
		}

		try {
			StrumActivity.this.getApplicationContext().getPackageManager().getApplicationInfo("com.brirobex.SoloTrial", 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE;
		} catch (Exception e) {
			// ignore
		}

		strumSensor.start(this.getApplicationContext());

		// setup UI elements
		strumArea = (StrumArea) findViewById(R.id.strumArea);
		strumArea.setVibrationManager(vibrationManager);
		strumSensor.setListening(SettingsActivity.AppSettings.instance.strumOnAccelerometer);

		// Runs in the background and, after a 5-second delay, may show an update toast or replace
		// this screen with the update activity.
		new UpdateCheckTask().execute();

		chordButtons = new ChordBoxBtn[20];
		chordEnabled = new boolean[20];

		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		// re-size chord buttons when preference is changed
		prefListener = new PrefsChangeListener();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		// Calls the listener by hand once, so the top and bottom bars get their initial height and
		// chordsDirty is set.
		prefListener.onSharedPreferenceChanged(prefs, "ChordBtnSize");

		// Ad banners are created only for the lite edition while the no-ads item is still
		// purchasable; otherwise bannerRotator stays null and every later banner call is skipped.
		if(!DeviceUtils.isNotLiteEdition() && purchaseManager.isPurchasable("solo.no_ads")) {
			ViewGroup adLayout = (ViewGroup) findViewById(R.id.ad_layout);
	        bannerRotator = new BannerRotator();
			bannerRotator.start(this, adLayout);
		}
	}

	@Override
	public void onBeforeDestroy() {
        // vibrationManager is not checked for null here, so this step depends on initEffects
        // having built it.
        vibrationManager.release();
		if (chordDb != null && chordDb.isOpen()) {
			chordDb.close();
		}

		// Audio is released only when the activity is really finishing and the app is not in the
		// foreground. A destroy caused by a configuration change keeps the shared player's audio
		// loaded.
		if (isFinishing() && !SoloApp.isInForeground()) {
			// release audio if we are not running in foreground
			Log.v("SOLO", "Cleaning up audio resources");
			ChordPlayer.instance.releaseAudio();
		}

		if (bannerRotator != null) {
			bannerRotator.destroyAll();
		}

		// The background track's player belongs to this screen's view, so it is released with it.
		if (nowPlaying != null) {
			nowPlaying.finalize();
		}
	}

	@Override
	public void onBeforePause() {
		// stop playback of background music, if running
		if (nowPlaying != null) {
			nowPlaying.pausePlayback();
		}

		// Accelerometer strumming is switched off while paused; onAfterResume switches it back on
		// from the setting.
		strumSensor.setListening(false);
		Fretboard.INSTANCE.stopAndDeactivate();
		BannerRotator.paused = true;

		if (bannerRotator != null) {
			bannerRotator.pauseAll();
		}
	}

	@Override
	public void onAfterResume() {
		// The chord database may have been closed by onBeforeDestroy of an earlier instance that
		// shares it, so it is reopened if needed.
		if (chordDb != null && !chordDb.isOpen()) {
			chordDb.open(getApplicationContext());
		}

		if (multiTouchPending) {
			// The controller is inflated from its stub the first time it is needed and attached to
			// the strum area. Later toggles of the preference only change its visibility.
			if (SettingsActivity.AppSettings.instance.multiTouch && MultiTouch.isLegacyMultiTouch()) {
				if (multiTouchController == null) {
					ViewStub stub = (ViewStub) findViewById(R.id.stub_multi_touch_contoller);
					multiTouchController = (MultiTouchController) stub.inflate();
					multiTouchController.attachStrumArea(strumArea);
				} 
				multiTouchController.setVisibility(View.VISIBLE);
			} else {
				if (multiTouchController != null) {
					multiTouchController.setVisibility(View.GONE);
				}
			}
			// The bar heights and the controller's top and bottom offsets are recomputed, because
			// showing or hiding the controller changes which offsets apply.
			prefListener.refreshLayout();
			multiTouchPending = false;
		}

		// When applyOrientation has just requested a different orientation, the chord reload,
		// sensor and instrument steps are skipped on this resume. A true result means a new
		// orientation request was issued.
		if (!applyOrientation()) {
			reloadChords();
			strumSensor.setListening(SettingsActivity.AppSettings.instance.strumOnAccelerometer);
			loadInstrument(ChordPlayer.keyPrefix);
		}

		TextView capoPos = (TextView) findViewById(R.id.capoPos);
		// The capo label is shown only for a positive capo. For example, capo 3 shows the capo
		// string followed by ": 3".
		if (ChordPlayer.capo > 0) {
			capoPos.setText(getString(R.string.capo) + ": " + ChordPlayer.capo);
			capoPos.setVisibility(View.VISIBLE);
		} else {
			capoPos.setVisibility(View.GONE);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && SettingsActivity.AppSettings.instance.showMainMenuHint) {
			Toast.makeText(this, R.string.press_menu_hint, Toast.LENGTH_LONG).show();
		}
				
		if(bannerRotator != null) {
			// The purchase state may have changed since onCreate. Banners resume only if the
			// no-ads item is still purchasable; otherwise the rotator is released.
			if(!DeviceUtils.isNotLiteEdition() && purchaseManager.isPurchasable("solo.no_ads")) {
				BannerRotator.paused = false;
				bannerRotator.rotate(this);
				bannerRotator.resumeAll();
			} else {
				bannerRotator.release();
			}
		}
		
        View recordingPane = findViewById(R.id.drawer_recording_pane);
		Fretboard.INSTANCE.setupView(this, recordingPane);
        // The recording pane is set up every resume and then made invisible, not gone, when
        // recording is enabled but the user chose to hide it.
        if(Fretboard.INSTANCE.isRecordingEnabled() && SettingsActivity.AppSettings.instance.hideRecordingPane) {
        	recordingPane.setVisibility(View.INVISIBLE);
        }

		// Last step of resume; pairs with the ready = false set in onCreate.
		chordPlayer.ready = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// savedState is added before the superclass call, so the superclass's own entries are
		// written on top of it.
		outState.putAll(savedState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			/*
			 * Reload previous overlay / background track data
			 */
			Bundle overlay = savedInstanceState.getBundle("com.brirobex.Solo.Overlay");
			if (overlay != null) {
				// The URL is read from the top-level bundle, not from the nested overlay bundle,
				// matching how showOverlay stores the two keys in savedState.
				showOverlay(overlay, savedInstanceState.getString("com.brirobex.Solo.OverlayURL"));
			}

			String track = savedInstanceState.getString("com.brirobex.Solo.NowPlayingURI");
			if (track != null) {
				setNowPlaying(Uri.parse(track));
			}
		}
	}

	/*
	 * Options Menu 
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_options_menu, menu);
		optionsMenu = menu;
		
	    return true;
	}

	public void openOverlayAddOn() {
		// Looks for an external activity that handles the overlay action. If none resolves, the
		// add-on install screen opens instead.
		Intent i = new Intent("com.brirobex.Solo.action.OVERLAY");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(i, 0);
		if (activities.size() > 0) {
			if (overlayWebView != null) {
				// When an overlay already exists, its web view state is saved to a bundle and to a
				// cache file so the add-on can resume the same page. The button size is sent as
				// 100 plus the setting, the same base in dp that refreshLayout uses.
				File file = new File(getCacheDir(), "overlay");

				Bundle bundle = new Bundle();
				overlayWebView.saveState(bundle);
				overlayWebView.saveStateToFile(bundle, file);

				i.putExtra("com.brirobex.Solo.Overlay", bundle);
				i.putExtra("com.brirobex.Solo.OverlayURL", overlayWebView.getUrl());
				i.putExtra("com.brirobex.Solo.InLandscapeMode", SettingsActivity.AppSettings.instance.landscapeMode);
				i.putExtra("com.brirobex.Solo.ChordBtnSizes", SettingsActivity.AppSettings.instance.chordBtnSize + 100);
			}
			// Uses the search menu id as request code, so onActivityResult routes the returned
			// bundle and URL to showOverlay.
			startActivityForResult(i, R.id.menu_search_www);
		} else {
			startActivity(new Intent(this, InstallAddOnActivity.class));
		}
	}

	public void openWebOverlay() {
		// Built-in fallback for the add-on: it sends the same extras to the in-app WebActivity and
		// uses the same request code.
		Intent i = new Intent(this, WebActivity.class);
		if (overlayWebView != null) {
			File file = new File(getCacheDir(), "overlay");

			Bundle bundle = new Bundle();
			overlayWebView.saveState(bundle);
			overlayWebView.saveStateToFile(bundle, file);

			i.putExtra("com.brirobex.Solo.Overlay", bundle);
			i.putExtra("com.brirobex.Solo.OverlayURL", overlayWebView.getUrl());
			i.putExtra("com.brirobex.Solo.InLandscapeMode", SettingsActivity.AppSettings.instance.landscapeMode);
			i.putExtra("com.brirobex.Solo.ChordBtnSizes", SettingsActivity.AppSettings.instance.chordBtnSize + 100);
		}
		startActivityForResult(i, R.id.menu_search_www);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_record: {
		        Fretboard.INSTANCE.toggleDrawer();		        
				break;
			}
			case R.id.menu_add_capo: {
	        	// The chord layout is marked dirty before the capo screen opens, so the buttons
	        	// are rebuilt on return or on the next resume.
	        	chordsDirty = true;
				Intent intent = new Intent(this, CapoActivity.class);
				startActivityForResult(intent, R.id.menu_add_capo);
				break;
			}
			case R.id.menu_chord_layout: {
				com.apsalar.sdk.c.a("g_Open_Chord_Book");
	        	chordsDirty = true;
				Intent i = new Intent(this, LayoutEditorActivity.class);
				startActivityForResult(i, R.id.menu_chord_layout);
				break;
			}
			case R.id.menu_fretboard: {
				com.apsalar.sdk.c.a("g_Fret_Mode");
				// Fretboard mode needs API 8 (Froyo) or later; older devices only get an error
				// toast.
				if (DeviceUtils.isApiAtLeast(Build.VERSION_CODES.FROYO)) {
					Intent i = new Intent(this, FretboardActivity.class);
					startActivityForResult(i, R.id.menu_fretboard);
				} else {
					Toast.makeText(this, R.string.str_android_version_error_2_2, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.menu_classic:
			// For each paid guitar, a still-purchasable item opens the purchase screen; an owned
			// one loads the instrument by its key prefix.
			if(purchaseManager.isPurchasable("solo.guitar.classic")) {
				purchaseManager.openIapScreen(this, "solo.guitar.classic");
			} else {
				loadInstrument('c');
			}
			break;
			case R.id.menu_acoustic:
			loadInstrument('t');
			break;
			case R.id.menu_electric_soft:
			if(purchaseManager.isPurchasable("solo.guitar.electric.mellow")) {
				purchaseManager.openIapScreen(this, "solo.guitar.electric.mellow");
			} else {
				loadInstrument('f');
			}
			break;
			case R.id.menu_electric_12string: {
				if(purchaseManager.isPurchasable("solo.guitar.electric.12_string")) {
					purchaseManager.openIapScreen(this, "solo.guitar.electric.12_string");
				} else {
					loadInstrument('r');
				}
				break;
			}
			case R.id.menu_electric_hard:
			if(purchaseManager.isPurchasable("solo.guitar.electric.distorted")) {
				purchaseManager.openIapScreen(this, "solo.guitar.electric.distorted");
			} else {
				loadInstrument('v');
			}
			break;

			case R.id.menu_more_guitars_redirect:
			case R.id.menu_more_guitars_redirect2:
			// The more-guitars submenu is opened 100 ms later from the strum area's message queue
			// instead of inside this callback. optionsMenu was stored in onCreateOptionsMenu.
			strumArea.postDelayed(new Runnable() {
				@Override
				public void run() {
					optionsMenu.performIdentifierAction(R.id.menu_more_guitars, 0);
				}
			}, 100);
			break;
			case R.id.menu_play_music:
			if(purchaseManager.isPurchasable("solo.background_music")) {
				purchaseManager.openIapScreen(this, "solo.background_music");
			} else {
				try {
					// The picker browses external audio when external storage is ready and
					// internal audio otherwise. A failure to start the picker shows an error
					// toast.
					Uri media = DeviceUtils.isExternalStorageReady() ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
					Intent i = new Intent(Intent.ACTION_PICK, media);
					startActivityForResult(i, R.id.menu_play_music);
				} catch (Exception e) {
					Toast.makeText(this, R.string.str_list_songs_error, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.menu_search_www:
			if(purchaseManager.isPurchasable("solo.lyrics.overlay")) {
				purchaseManager.openIapScreen(this, "solo.lyrics.overlay");
			} else if (DeviceUtils.getInstallerSource(StrumActivity.this) == 1) {
				openOverlayAddOn();
			} else {
				openWebOverlay();
			}
			break;
			case R.id.menu_overlay_show_hide:
			setOverlayVisible(!overlayVisible);
			break;
			case R.id.menu_overlay_adjust: 
			setOverlayAdjust(!overlayAdjust);
			break;
		case R.id.menu_help:
			com.apsalar.sdk.c.a("g_Help");
			DeviceUtils.showDialogDelayed(this, R.layout.help_main);
			break;

		case R.id.menu_settings: {
			startActivityForResult(new Intent(this, SettingsActivity.class), R.id.menu_settings);
			break;
		}
		case R.id.menu_email_dev: {
			sendFeedbackEmail();
			break;
		}
		case R.id.menu_changelog: {
			DeviceUtils.showDialogDelayed(this, R.id.menu_changelog);
			break;
		}
		case R.id.menu_boom_code: {
			purchaseManager.showBoomCodeDialog(this);
			break;
		}
		case R.id.menu_update: {
			startActivity(new Intent(this, AutoUpdateActivity.class));
			break;
		}
		case R.id.menu_pro_overlays: {
			purchaseManager.openIapScreen(this, "solo.lyrics.overlay");
			break;
		}
		case R.id.menu_pro_background_track: {
			purchaseManager.openIapScreen(this, "solo.background_music");
			break;
		}
		case R.id.menu_pro_save_recordings: {
			purchaseManager.openIapScreen(this, "solo.save_recordings");
			break;
		}
		case R.id.menu_pro_create_chords: {
			purchaseManager.openIapScreen(this, "solo.chords.custom");
			break;
		}
		case R.id.menu_pro_save_layouts: {			
			purchaseManager.openIapScreen(this, "solo.chords.save_layout");
			break;
		}
		case R.id.menu_pro_more_frets: {
			purchaseManager.openIapScreen(this, "solo.frets.more_frets");
			break;
		}
		case R.id.menu_pro_more_chords: {
			purchaseManager.openIapScreen(this, "solo.chords.more_buttons");
			break;
		}
		case R.id.menu_pro_no_ads: {
			purchaseManager.openIapScreen(this, "solo.no_ads");
			break;
		}
		
		case R.id.menu_pro_classic: {
			purchaseManager.openIapScreen(this, "solo.guitar.classic");
			break;
		}
		case R.id.menu_pro_electric_soft: {
			purchaseManager.openIapScreen(this, "solo.guitar.electric.mellow");
			break;
		}
		case R.id.menu_pro_electric_12string: {
			purchaseManager.openIapScreen(this, "solo.guitar.electric.12_string");
			break;
		}
		case R.id.menu_pro_electric_hard: {
			purchaseManager.openIapScreen(this, "solo.guitar.electric.distorted");
			break;
		}
		default: {
			// Only ids not handled above reach the superclass; for every handled id the result
			// stays true.
			result = super.onMenuItemSelected(featureId, item);
		}
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final MenuItem lyrics = menu.findItem(R.id.menu_music_lyrics);
		// The show/hide and adjust items are enabled only when an overlay web view exists and has
		// loaded a URL. Their titles flip with the current state.
		boolean canOverlay = overlayWebView != null && overlayWebView.getUrl() != null;
		lyrics.getSubMenu().findItem(R.id.menu_overlay_show_hide)
		  .setTitle(overlayVisible ? R.string.str_menu_hide_overlay : R.string.str_menu_show_overlay)
		  .setEnabled(canOverlay);

		lyrics.getSubMenu().findItem(R.id.menu_overlay_adjust)
		  .setTitle(overlayAdjust ? R.string.str_menu_fix_overlay : R.string.str_menu_adjust_overlay)
		  .setEnabled(canOverlay);

		final MenuItem help = menu.findItem(R.id.menu_support);
		help.getSubMenu().findItem(R.id.menu_update).setVisible(false);

		// Opening the menu once turns off the pre-Honeycomb menu hint toast for later resumes by
		// writing the preference.
		if (SettingsActivity.AppSettings.instance.showMainMenuHint) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ShowMainMenuHint", false);
			editor.commit();
		}
		
		// True when at least one paid guitar is still purchasable; it controls the more-guitars
		// redirect entries.
		boolean guitars = purchaseManager.isPurchasable("solo.guitar.classic") ||
				purchaseManager.isPurchasable("solo.guitar.electric.mellow") ||
				purchaseManager.isPurchasable("solo.guitar.electric.12_string") ||
				purchaseManager.isPurchasable("solo.guitar.electric.distorted");
		
		// Owned guitars appear directly in the menu; purchasable ones appear only through the
		// more-guitars entries.
		menu.findItem(R.id.menu_classic).setVisible(!purchaseManager.isPurchasable("solo.guitar.classic"));
		menu.findItem(R.id.menu_electric_soft).setVisible(!purchaseManager.isPurchasable("solo.guitar.electric.mellow"));
		menu.findItem(R.id.menu_electric_hard).setVisible(!purchaseManager.isPurchasable("solo.guitar.electric.distorted"));
		menu.findItem(R.id.menu_electric_12string).setVisible(!purchaseManager.isPurchasable("solo.guitar.electric.12_string"));	
		menu.findItem(R.id.menu_more_guitars_redirect).setVisible(guitars);

		boolean overlay = !purchaseManager.isPurchasable("solo.lyrics.overlay");
		boolean playbackTrack = !purchaseManager.isPurchasable("solo.background_music");
		
		menu.findItem(R.id.menu_search_www).setVisible(overlay);
		menu.findItem(R.id.menu_overlay_show_hide).setVisible(overlay);
		menu.findItem(R.id.menu_overlay_adjust).setVisible(overlay);
		menu.findItem(R.id.menu_play_music).setVisible(playbackTrack);
		menu.findItem(R.id.menu_music_lyrics).setVisible(overlay || playbackTrack);
		

		boolean canBuyPro = false;
		
		// The whole pro-features submenu is shown only in the lite edition while the full version
		// is still purchasable. Inside it, each entry is visible only while its own item can still
		// be bought.
		if(!DeviceUtils.isNotLiteEdition()
				&& purchaseManager.isPurchasable("solo.full_version")) {
			canBuyPro = true;
		}
		
		MenuItem upgrade = menu.findItem(R.id.menu_pro_features).setVisible(canBuyPro);

		if (canBuyPro) {
			SubMenu submenu = upgrade.getSubMenu();
			
			submenu.findItem(R.id.menu_more_guitars_redirect2).setVisible(guitars);
			submenu.findItem(R.id.menu_pro_overlays).setVisible(purchaseManager.isPurchasable("solo.lyrics.overlay"));
			submenu.findItem(R.id.menu_pro_background_track).setVisible(purchaseManager.isPurchasable("solo.background_music"));
			submenu.findItem(R.id.menu_pro_save_recordings).setVisible(purchaseManager.isPurchasable("solo.save_recordings"));
			submenu.findItem(R.id.menu_pro_create_chords).setVisible(purchaseManager.isPurchasable("solo.chords.custom"));
			submenu.findItem(R.id.menu_pro_save_layouts).setVisible(purchaseManager.isPurchasable("solo.chords.save_layout"));
			submenu.findItem(R.id.menu_pro_more_frets).setVisible(purchaseManager.isPurchasable("solo.frets.more_frets"));
			submenu.findItem(R.id.menu_pro_more_chords).setVisible(purchaseManager.isPurchasable("solo.chords.more_buttons"));
			submenu.findItem(R.id.menu_pro_no_ads).setVisible(purchaseManager.isPurchasable("solo.no_ads"));
						
			if (guitars) {
				SubMenu moreGuitarsSubmenu = menu.findItem(R.id.menu_more_guitars).getSubMenu();
				moreGuitarsSubmenu.findItem(R.id.menu_pro_classic).setVisible(purchaseManager.isPurchasable("solo.guitar.classic"));
				moreGuitarsSubmenu.findItem(R.id.menu_pro_electric_soft).setVisible(purchaseManager.isPurchasable("solo.guitar.electric.mellow"));
				moreGuitarsSubmenu.findItem(R.id.menu_pro_electric_12string).setVisible(purchaseManager.isPurchasable("solo.guitar.electric.12_string"));
				moreGuitarsSubmenu.findItem(R.id.menu_pro_electric_hard).setVisible(purchaseManager.isPurchasable("solo.guitar.electric.distorted"));			
			}
		}	
		
		// The code entry in the support submenu is hidden whenever the pro submenu is hidden.
		if(!canBuyPro) {
			help.getSubMenu().findItem(R.id.menu_boom_code).setVisible(false);
		}
		
		if(!Fretboard.INSTANCE.isRecordingEnabled()) {
			menu.findItem(R.id.menu_record).setVisible(false);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {	
		super.onActivityResult(requestCode, resultCode, result);

		switch (requestCode) {
			case R.id.menu_play_music: {
				// A null result intent, for example when the picker is cancelled, leaves the
				// current track and overlay unchanged.
				if (result != null) {
					setNowPlaying(result.getData());
					com.apsalar.sdk.c.a("g_Load_Track");
				}
				break;
			}
			case R.id.menu_search_www: {
				if (result != null) {
					showOverlay(result.getBundleExtra("com.brirobex.Solo.Overlay"), result.getStringExtra("com.brirobex.Solo.OverlayURL"));
					com.apsalar.sdk.c.a("g_Show_Overlay");
				} 
				break;
			}
			case R.id.menu_chord_layout: {
				// Result code 10 from the layout editor asks for a backup restore. The database is
				// closed around LayoutEditorActivity.restoreBackup and then reopened, and the
				// selected button is clicked again before the toast reports the outcome.
				if (resultCode == 10) {
					chordDb.close();
					boolean success = LayoutEditorActivity.restoreBackup(this);
					chordDb.open(getApplicationContext());

					selectedButton.performClick();
					Toast.makeText(this, success ? R.string.lea_restore_successful : R.string.lea_restore_failed, Toast.LENGTH_SHORT).show();
				}
				// The layout editor case does not set chordsDirty itself; the menu handler already
				// set it before launching the editor.
				reloadChords();
				break;
			}
			case R.id.menu_add_capo: {
				chordsDirty = true;
				reloadChords();
				break;
			}
			case R.id.menu_fretboard: {
				chordsDirty = true;
				reloadChords();
				break;
			}
			case R.id.menu_settings: {
				// A changed landscape setting takes effect right away when settings return; the
				// chords reload only if something marked them dirty.
				applyOrientation();
				reloadChords();
				break;
			}			
		}
	}

	public void setNowPlaying(Uri uri) {
		// The now-playing view is inflated once; later calls only load a new track into the same
		// view.
		if (nowPlaying == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_now_playing);
			nowPlaying = (NowPlaying) stub.inflate();
			nowPlaying.initController(this);
		}
		nowPlaying.loadTrack(uri, this);

		// The track view is registered with the multi-touch controller and the bottom bar is
		// recomputed, so the bar gets its 30 dp height when no bottom chord row is visible.
		if (multiTouchController != null) {
			multiTouchController.addTargetView(false, nowPlaying);
		}
		prefListener.refreshLayout();

		// The URI is kept in savedState so onRestoreInstanceState can reload the same track.
		savedState.putString("com.brirobex.Solo.NowPlayingURI", uri.toString());
	}

	public void showOverlay(Bundle bundle, String url) {
		try {
			if (overlayWebView == null) {
				ViewStub stub = (ViewStub) findViewById(R.id.stub_webview_frame);
				View view = stub.inflate();
				
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        // The first inflation re-runs the ChordBtnSize handler so the new web view frame
		        // gets its top padding right away.
		        prefListener.onSharedPreferenceChanged(prefs, "ChordBtnSize");

				overlayWebView = (WebActivity.MyWebView) view.findViewById(R.id.webview);
				overlayWebView.setProgressBar((ProgressBar) view.findViewById(R.id.webview_progress));
				// The overlay starts not navigable; setOverlayAdjust switches navigation on.
				overlayWebView.setNavigable(false);
			}
			overlayWebView.loadUrl(url);

			// Errors while restoring the saved history are only logged, so the page loaded by
			// loadUrl still appears. Any other error in this method shows the overlay error toast
			// instead.
			try {
				overlayWebView.restoreState(bundle);
	
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Solo/overlay");
				overlayWebView.restoreStateFromFile(bundle, file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setOverlayVisible(true);

			// Stored only after a successful load, so a failed overlay is not restored after
			// recreation.
			savedState.putBundle("com.brirobex.Solo.Overlay", bundle);
			savedState.putString("com.brirobex.Solo.OverlayURL", url);

		} catch (Exception e) {
			Toast.makeText(this, R.string.str_overlay_error, Toast.LENGTH_SHORT).show();
		}
	}

	PrefsChangeListener prefListener;
	class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public void refreshLayout() {
			// The bar height is 100 dp plus the size setting, both converted to pixels. For
			// example, a setting of 20 gives 120 dp.
			int chordBtnHeight = (int) (DeviceUtils.dpToPx(100) +  DeviceUtils.dpToPx(SettingsActivity.AppSettings.instance.chordBtnSize));

			// set top controls height
			View layout = findViewById(R.id.topLayout);
			// The top bar takes the chord height only while visible. The multi-touch controller's
			// top offset follows it, falling back to 0 when the bar is hidden or missing.
			if (layout != null && layout.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
				params.height = chordBtnHeight;
				layout.requestLayout();

				if (multiTouchController != null) {
					multiTouchController.setTopOffset(chordBtnHeight);
				}
			} else {
				if (multiTouchController != null) {
					multiTouchController.setTopOffset(0);
				}
			}

			// set bottom controls height
			layout = findViewById(R.id.btmControls);
			if (layout != null) {
				View btmLayout = layout.findViewById(R.id.btmLayout);
				// The bottom bar's height is chosen in order: the chord height if the bottom chord
				// row is visible, else 30 dp if a track view exists, else 0. At 0 the bar is set
				// to GONE and the controller's bottom offset becomes 0.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
				params.height = 0;
				if (btmLayout != null && btmLayout.getVisibility() == View.VISIBLE) {
					params.height = chordBtnHeight;
				} else if (nowPlaying != null) {
					params.height = (int) DeviceUtils.dpToPx(30f);
				}
				layout.requestLayout();
				layout.setVisibility(params.height > 0 ? View.VISIBLE : View.GONE);

				if (multiTouchController != null) {
					multiTouchController.setBottomOffset(params.height);
				}
			} else {
				if (multiTouchController != null) {
					multiTouchController.setBottomOffset(0);
				}
			}

			// set padding for web view frame
			layout = findViewById(R.id.webview_frame);
			if (layout != null) {
				// The overlay frame is padded by the top bar height so the web page starts below
				// the chord buttons.
				layout.setPadding(0, chordBtnHeight, 0, 0);
				layout.requestLayout();
			}

		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Each handled key only sets flags or resets audio; the chord buttons are rebuilt
			// later by reloadChords.
			if (key.equals("ChordBtnSize")) {
				refreshLayout();
				chordsDirty = true;
			} else if (key.equals("MuteStrings") || key.equals("EnableBottomChordBar")) {
				chordsDirty = true;
			} else if (key.equals("MultiTouch")) {
				multiTouchPending = true;
				chordsDirty = true;
			} else if (key.equals("AudioProcessing") || key.equals("AudioEngineV3")) {
				// release audio resources, if any
				final ChordPlayer player = ChordPlayer.instance;
				// Changing the audio engine settings re-creates the shared player's audio, and the
				// chords are marked dirty so they get loaded into the new engine.
				player.releaseAudio();
				player.initialize(getApplicationContext());
				chordsDirty = true;
			}
		}
	}

	public boolean applyOrientation() {
		// Returns true only when it requested an orientation. An orientation that is neither plain
		// portrait nor plain landscape is never changed here and gives false.
		boolean changed = true;
		int o = getRequestedOrientation();
		if (SettingsActivity.AppSettings.instance.landscapeMode && o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (!SettingsActivity.AppSettings.instance.landscapeMode && o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			changed = false;
		}
		return changed;
	}

	public void setOverlayVisible(boolean visible) {
		if (visible) {
			overlayVisible = true;
			// When the overlay is shown, the strum image is dimmed to alpha 100 of 255. Hiding the
			// overlay restores full opacity and brings back the multi-touch controller if that
			// setting is on.
			strumArea.setAlpha(100);
		} else {
			overlayVisible = false;
			strumArea.setVisibility(View.VISIBLE);
			strumArea.setAlpha(255);
			if (multiTouchController != null && SettingsActivity.AppSettings.instance.multiTouch) {
				multiTouchController.setVisibility(View.VISIBLE);
			}
		}

		// Hiding the overlay also ends adjust mode; showing it keeps the current adjust state.
		overlayAdjust = visible ? overlayAdjust : false;
		if (overlayWebView != null) {
			overlayWebView.setVisibility(overlayVisible ? View.VISIBLE : View.INVISIBLE);
		}
		if (overlayAdjust && multiTouchController != null) {
			multiTouchController.setVisibility(View.GONE);
		}
	}

	public void setOverlayAdjust(boolean adjust) {
		// In adjust mode the strum area fades out fully; otherwise it fades to 0.4.
		strumArea.fadeTo(adjust ? 0f : 0.4f);

		overlayAdjust = adjust;
		// Entering adjust mode always makes the overlay visible; leaving it keeps the previous
		// visibility.
		overlayVisible = adjust ? true : overlayVisible;

		if (overlayWebView != null) {
			overlayWebView.setNavigable(adjust);
			if (overlayVisible) {
				overlayWebView.setVisibility(View.VISIBLE);
			}
		}
		if (multiTouchController != null && SettingsActivity.AppSettings.instance.multiTouch) {
			multiTouchController.setVisibility(adjust ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Set when Back goes down in overlay adjust mode with page history, and cleared by onKeyUp. If
	 * it is still set after one second, the activity finishes, so holding Back for a second exits.
	 */
	private boolean backPending;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;

		if (overlayWebView != null && overlayAdjust && keyCode == KeyEvent.KEYCODE_BACK && overlayWebView.canGoBack()) {
			backPending = true;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						if (backPending) {
							StrumActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			}).start();
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK && SettingsActivity.AppSettings.instance.doubleBackToExit) {
			// consumed here; double-back to exit is handled in onKeyUp
			
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retval = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In adjust mode, releasing Back steps the overlay back one page instead of leaving.
			// It also clears backPending so the one-second timer in onKeyDown does not finish the
			// activity.
			if (overlayWebView != null && overlayAdjust) {
				if (overlayWebView.canGoBack()) {
					overlayWebView.goBack();
				}
				backPending = false;
			} else if (SettingsActivity.AppSettings.instance.doubleBackToExit) {
				// handle double-back to exit app preference
				if (backPressedOnce) {
					backPressedOnce = false;
					finish();
				} else {
					final Context context = getApplicationContext();
					backPressedOnce = true;

					// If no second Back release arrives within 500 ms, the flag is cleared and the
					// press-again toast is shown.
					strumArea.postDelayed(new Runnable () {
						public void run() {
							if (backPressedOnce) {
								backPressedOnce = false;
								Toast.makeText(context, R.string.str_double_press_back, Toast.LENGTH_SHORT).show();
							}
						}
					}, 500);
					// The first press is still passed to the superclass; what the superclass does
					// with it decides whether the screen stays.
					retval = super.onKeyUp(keyCode, event);
				}
			} else {
				retval = super.onKeyUp(keyCode, event);
			}
		} else {
			retval = super.onKeyUp(keyCode, event);
		}
		return retval;
	}

	/**
	 * Returns the next usable button after the selected one, wrapping around the 20 slots. A slot
	 * is skipped if it is disabled, has no view or is itself a next-button (">>>>>>"). Example:
	 * with the selection in slot 3 and slot 4 disabled, slot 5 is returned if it is usable. If
	 * nothing qualifies after a full cycle, or the current button is not in the array, the current
	 * button is returned.
	 */
	public ChordBoxBtn nextChordButton() {
		int nextId;
		int elapsed = 0;
		ChordBoxBtn current = selectedButton;
		ChordBoxBtn[] buttons = this.chordButtons;
		boolean[] enabled = this.chordEnabled;

		for (int i = 0; i < buttons.length; i++) {
			if (current == buttons[i]) {
				// ++i also moves the loop counter, but the break below ends the loop, so this only
				// sets the starting slot.
				nextId = ++i % buttons.length;
				do {
					if (enabled[nextId] && buttons[nextId] != null && !buttons[nextId].chordSignature.equals(">>>>>>")) {
						return buttons[nextId];
					} else {
						nextId = (nextId + 1) % buttons.length;
						elapsed++;
					}
				} while (elapsed <= buttons.length);

				break;
			}
		}
		return current;
	}

	public void reloadChords() {
		// The loading panel is shown and both chord bars are hidden right away. The actual rebuild
		// runs 250 ms later on the strum area's queue.
		if (chordsDirty) {
			final View loadingPanel = findViewById(R.id.loading_chords);
			loadingPanel.setVisibility(View.VISIBLE);

			View topLayout = findViewById(R.id.topLayout);
			if (topLayout != null) {
				topLayout.setVisibility(View.GONE);
			}

			View btmLayout = findViewById(R.id.btmLayout);
			if (btmLayout != null) {
				btmLayout.setVisibility(View.GONE);
			}

			final Context appContext = getApplicationContext(); 
			strumArea.postDelayed(new Runnable() {
				@Override
				public void run() {
					// If the database was closed in the meantime, it is reopened and reloadChords
					// is called again. Since chordsDirty is still true, this posts another delayed
					// rebuild and abandons the current one.
					if (!chordDb.isOpen()) {
						chordDb.open(appContext);
						reloadChords();
						return;
					}

					Cursor c = chordDb.queryLayout();
					ArrayList<String> signatures = new ArrayList<String>();
					ArrayList<String> names = new ArrayList<String>();
					ArrayList<Integer> disabled = new ArrayList<Integer>();
					boolean[] enabled = chordEnabled = new boolean[20];
					
					int i;

				    // parse chord signatures and update enabled state for each chord button
					c.moveToFirst();
					// The layout query must return at least 20 rows: column 3 holds the signature
					// and column 2 the display name. Each name is also registered under its
					// signature.
					for (i = 0; i < enabled.length; i++) {
				    	String signature = c.getString(3);
				    	signatures.add(signature);
				    	enabled[i] = !signature.equals("xxxxxx");
				    	String name = c.getString(2);
				    	names.add(name);
				    	
				    	ChordNameRegistry.INSTANCE.putChordName(signature, name);
				    	
				    	c.moveToNext();
				    }

					// adjust for missing rows of chords
					boolean hideTopLayout = true;
					boolean hideBtmLayout = true;
					for (i = 0; i < enabled.length; i++) {
						int j;

						// Pairs each slot with its partner in the same group of ten, for example 2
						// with 7 and 12 with 17. When both are disabled, both indices are added to
						// the disabled list; the list can contain duplicates, because each pair is
						// seen from both sides.
						if (i < 5) {
							j = i + 5;
						} else if (i < 10) {
							j = i - 5;
						} else if (i < 15) {
							j = i + 5;
						} else if (i < 20) {
							j = i - 5;
						} else {
							j = 0;
						}

						boolean emptyRow = !enabled[i] && !enabled[j];
						if (emptyRow) {
							disabled.add(i);
							disabled.add(j);
						}

						// The top bar stays hidden only if every slot 0-9 belongs to an empty
						// pair; the first non-empty pair makes it false for good. Slots 10-19
						// decide the bottom bar the same way.
						if (hideTopLayout && i < 10) {
							hideTopLayout = emptyRow;
						}
						
						if (hideBtmLayout&& i >= 10) {
							hideBtmLayout = emptyRow;
						}
					}

					// clear control lists
					if (multiTouchController != null) {
						// The controller's target lists are rebuilt from scratch, and the track
						// view is re-added first, because setupChordLayout registers the buttons
						// again.
						multiTouchController.clearViewLists();
						if (nowPlaying != null) {
							multiTouchController.addTargetView(false, nowPlaying);
						}
					}

					// setup top layout
					View topLayout = findViewById(R.id.topLayout);
					setupChordLayout(topLayout, R.id.topLayout_stub, hideTopLayout, 10, signatures, names, disabled, enabled);

					// setup bottom layout
					if(!purchaseManager.isPurchasable("solo.chords.more_buttons")) { 
						View btmLayout = findViewById(R.id.btmLayout);
						boolean enableBottomLayout = SettingsActivity.AppSettings.instance.enableBottomChordBar;
						hideBtmLayout = hideBtmLayout || !enableBottomLayout;
						
						setupChordLayout(btmLayout, R.id.btmLayout_stub, hideBtmLayout, 20, signatures, names, disabled, enabled);
					}

					// load selected chords
					chordPlayer.loadChords(signatures);
					updateSelection();
					prefListener.refreshLayout();

					// clean up resources
					chordsDirty = false;
					c.close();

					loadingPanel.setVisibility(View.INVISIBLE);
				}

			}, 250);
		}
	}

	final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			ChordBoxBtn p;
			// Only ACTION_DOWN selects a chord, and a null event counts as a press. The listener
			// always returns true, so every touch on a chord button is consumed.
			boolean consumed = event != null ? event.getAction() == MotionEvent.ACTION_DOWN : true;
			if (consumed) {
				ChordBoxBtn b = (ChordBoxBtn) view;

				// deselect currently checked button
				p = selectedButton;
				if (p != null) {
					// The previous button is unchecked unless it is the one pressed again.
					p.setChecked(p == b);
				}

				// set chord to play
				if (b.chordSignature.equals(">>>>>>")) {
					b = StrumActivity.this.nextChordButton(); 
				} 
				selectedButton = b;
				b.setChecked(true);
				selectedChord = b.chordSignature;
				
				// The player's chord changes only when the selection moved. Strumming on selection
				// plays it even when the same button is pressed again.
				if (p != b) { 
					chordPlayer.setChord(b.chordSignature);
				}
				if (SettingsActivity.AppSettings.instance.strumOnChordSelection) {
					chordPlayer.playChordAsync(b.chordSignature, true);
				}
			}
			return true;
		}
	};
	
	/**
	 * Sets up ten slots: limit 10 covers slots 0-9 and limit 20 covers 10-19. The stub is inflated
	 * only the first time the row is shown. The unused parameter receives reloadChords' disabled
	 * list, and slots in it are hidden with their container.
	 */
	void setupChordLayout(View layout, int stubId, boolean disabled, int limit, ArrayList<String> signatures, ArrayList<String> names, ArrayList<Integer> unused, boolean[] enabled) {
		final int[] ids = chordBoxIds;
		final ChordBoxBtn[] buttons = chordButtons;
		final Animation anim = fadeIn;

		if (!disabled && layout == null) {
    		ViewStub stub = (ViewStub) findViewById(stubId);
			layout = stub.inflate();
			layout.setVisibility(View.VISIBLE);
    	} else if (layout != null) {
    		layout.setVisibility(disabled ? View.GONE : View.VISIBLE);
    	}

		if (!disabled) {
			for (int i = limit - 10; i < limit; i++) {
				ChordBoxBtn b = buttons[i];
				// A slot absent from the list is used. A used slot gets its button view looked up
				// once, then its name, signature, next-button look and touch listener are
				// refreshed.
				boolean used = unused.indexOf(i) == -1;
				
				if (used) {
					if (b == null) {
						b = buttons[i] = (ChordBoxBtn) layout.findViewById(ids[i]);
					}

					// define button signature
					b.setAllText(names.get(i));
					b.setChecked(false);
					b.chordSignature = signatures.get(i);
					b.setNextButton(b.chordSignature.equals(">>>>>>"));
					
					b.setOnTouchListener(touchListener);
					if (multiTouchController != null) { 
						// Top-row buttons are registered with areaTouch true and bottom-row
						// buttons with false.
						boolean areaTouch = i < 10;
						multiTouchController.addTargetView(areaTouch, b);
					}
				}

				if (b != null) {
					// show / hide button container
					((View) b.getParent()).setVisibility(used ? View.VISIBLE : View.GONE);

					// show / hide individual button
					b.setVisibility(enabled[i] ? View.VISIBLE : View.GONE);
					if (enabled[i]) {
						b.startAnimation(anim);
					}
				}
			}
		}
	}

	void loadInstrument(char keyPrefix) {
		// Loading runs only when the prefix differs from the current one; the same prefix just
		// refreshes the image. A progress dialog covers the background reload.
		if (keyPrefix != ChordPlayer.keyPrefix) {
			final char newPrefix = keyPrefix;
			class InstrumentLoadTask extends AsyncTask<Character, Void, Void> {
				ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(StrumActivity.this, getString(R.string.str_loading), getString(R.string.str_loading_instrument), true);
				}
				@Override
				protected Void doInBackground(Character... arg0) {
					// Reads the same 20 layout rows as reloadChords and loads them with the new
					// prefix set first, so the player picks up the new instrument's sounds for the
					// current layout.
					Cursor c = chordDb.queryLayout();
					ArrayList<String> signatures = new ArrayList<String>();

			    	// parse chord signatures
					c.moveToFirst();
					for (int i = 0; i < 20; i++) {
				    	signatures.add(c.getString(3));
				    	c.moveToNext();
				    }
					ChordPlayer.keyPrefix = newPrefix;
					chordPlayer.loadChords(signatures);

					c.close();

		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StrumActivity.this);
		            SharedPreferences.Editor editor = prefs.edit();
		            // The prefix is persisted as LastLoadedInstrument; onCreate reads it back
		            // through the settings to pick the startup instrument.
		            editor.putString("LastLoadedInstrument", "" + keyPrefix);
		            editor.commit();

					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					try {
						// The chord selected before the load is set again on the player after the
						// reload.
						if (selectedChord != null) {
							chordPlayer.setChord(selectedChord);
						}
						// show image for selected instrument
						setInstrumentImage(StrumActivity.this, keyPrefix);
						progressDialog.dismiss();
						
						String type = "Unknown";
						// Maps each prefix to a label sent with the selection event; any other
						// prefix is reported as "Unknown".
						switch (keyPrefix) {
							case 'c': type = "Classical"; break;
							case 'v': type = "Electric - Distorted"; break;
							case 'f': type = "Electric - Mellow"; break;
							case 'r': type = "Electric - 12 String"; break;
							case 't': type = "Acoustic"; break;
						}
						com.apsalar.sdk.c.a("g_Select_Guitar", "Type", type);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			new InstrumentLoadTask().execute(keyPrefix);
		} else {
			// show image for selected instrument
			setInstrumentImage(StrumActivity.this, keyPrefix);
		}
	}

	public void setInstrumentImage(Context context, char keyPrefix) {
		int resId;
		// Both electric variants 'v' and 'f' share one image, and any unknown prefix falls back to
		// the acoustic image.
		switch (keyPrefix) {
			case 'c': resId = R.drawable.classical; break;
			case 'v': resId = R.drawable.electric; break;
			case 'f': resId = R.drawable.electric; break;
			case 'r': resId = R.drawable.electric12; break;
			case 't': resId = R.drawable.acoustic; break;
			default: resId = R.drawable.acoustic;
		}
		try {
			((BitmapDrawable) strumArea.getDrawable()).getBitmap().recycle();
						
			// The old bitmap is recycled before the new one is decoded. Any failure in these steps
			// is only logged, so the strum area may keep whatever image it has.
			Bitmap src = BitmapFactory.decodeResource(getResources(), resId);
			// Lefty mode mirrors the image horizontally with a scale of -1 on x, and the unflipped
			// source is recycled.
			if (SettingsActivity.AppSettings.instance.leftyMode) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f);
				Bitmap flipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
				src.recycle();
				src = flipped;
			}
			strumArea.setImageBitmap(src);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the selection on a visible button with the same signature if one exists; otherwise it
	 * selects the first visible button. With no visible buttons, the selection is cleared and
	 * "000000" is sent to the player.
	 */
	void updateSelection() {
		ChordBoxBtn[] boxes = chordButtons;
		ChordBoxBtn first = null;

		String current = selectedChord;
		String target = "000000";
		String signature;

		for (int i = 0; i < 20; i++) {
			ChordBoxBtn box = boxes[i];
			if (box != null) {
				signature = box.chordSignature;
				if (box.getVisibility() == View.VISIBLE) {

					if (first == null) {
						first = box;
						target = signature;
					}
					if (current != null && current.equals(signature)) {
						selectedButton = box;
						selectedChord = signature;
						box.setChecked(true);
						target = signature;
						break;
					}
				}
			}
		}
		if (first == null) {
			selectedButton = null;
			selectedChord = null;
		} else if (target == first.chordSignature) {
			first.setChecked(true);
			selectedButton = first;
			selectedChord = first.chordSignature;
		}
		ChordPlayer.instance.setChord(target);
	}

	public void clearSelection() {
		if (selectedButton != null) {
			selectedButton.setChecked(false);
			selectedButton = null;
			selectedChord = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The superclass gets the first chance; only ids it does not handle are built here.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			switch (id) {
				// The help and changelog ids come from DeviceUtils.showDialogDelayed in the menu
				// handler. A changelog dialog that cannot be built is replaced by an error dialog.
				case R.layout.help_main: {
					LayoutInflater inflater = LayoutInflater.from(this);
					View layout = inflater.inflate(R.layout.help_main, (ViewGroup) findViewById(R.id.help_dialog_root));
	
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setView(layout).setTitle(R.string.str_solo_help).setPositiveButton(android.R.string.ok, null);
					dialog = builder.create();
					break;
				}
				case R.id.menu_changelog: {
					dialog = WhatsNewDialog.createWhatsNewDialog(this);
					if (dialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.str_whats_new).setMessage(R.string.str_changelog_error).setPositiveButton(android.R.string.ok, null);
						dialog = builder.create();
					}
					break;
				}
				// Ids 1000, 1001, 1003 and 1004 are built by Fretboard's dialog factories.
				case 1000: {
					dialog = Fretboard.INSTANCE.createSaveDialog(this);
					break;
				}
				case 1001: {
					dialog = Fretboard.INSTANCE.createLoadDialog(this);
					break;
				}
				case 1003: {
					dialog = Fretboard.INSTANCE.createExportDialog(this);
					break;
				}
				case 1004: {
					dialog = Fretboard.INSTANCE.createSaveOptionsDialog(this);
					break;
				}
			}
		}

		// hide status
		 dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 
		return dialog;
	}
	
	public void copyAssetsToFiles()
	{
		// These names serve both as asset paths and as file names in the app's files directory.
		final String[] fileNames = { "Majors", "Minors", "Basic Chords", "Hotel California", "Hallelujah", 
				"A Major Triads", "A Minor Triads", "B Major Triads", "B Minor Triads",
				"C Major Triads", "C Minor Triads", "D Major Triads", "D Minor Triads",
				"E Major Triads", "E Minor Triads", "F Major Triads", "F Minor Triads",
				"G Major Triads", "G Minor Triads"};
      
		// Copies on a background thread. A file that already exists is never overwritten, and the
		// first exception stops copying of the remaining files.
		Thread t = new Thread(new Runnable() { 

			@Override
			public void run() {
				try
		        {
		            File dataDir = getFilesDir();
		            if(!dataDir.exists())
		            {
		                dataDir.mkdirs();
		            }
		
		            for(int i=0; i < fileNames.length; i++)
		            {
		                 String filename = new File(dataDir, fileNames[i]).getPath();
		                
		                 boolean fileExists = (new File(filename)).exists();
		                 if(!fileExists)
		                 {
		                    InputStream in = getAssets().open(fileNames[i]);
		                    OutputStream out = new FileOutputStream(filename);
		                
		                    // Transfer bytes from in to out
		                    byte[] buf = new byte[1024];
		                    int len;
		                    // Copies in 1 KB chunks until read returns 0 or -1.
		                    while ((len = in.read(buf)) > 0)
		                    {
		                        out.write(buf, 0, len);
		                    }

		                    out.flush();
		                    out.close();
		                    in.close();
		                }
		            }
		        } catch (Exception e)
		        {
		            e.printStackTrace();
		        }				
			}
			
		});
		t.start();
	}
	
	void sendFeedbackEmail() {
		String[] recipients = new String[]{"developer@mail.example"};
		String subject = "";
		// The subject is the app label plus " v" and the version name, with " (Freemium)" added
		// for the lite edition. If the package lookup fails, the subject stays empty.
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.brirobex.SoloTrial", 0);		
			subject = getPackageManager().getApplicationLabel(info.applicationInfo) + " v" + info.versionName;
			if (DeviceUtils.isLiteEdition()) {
				subject += " (Freemium)";
			}
		} catch (Exception e) {
			// ignore
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, recipients);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message/rfc822 type limits the chooser to apps that handle email.
		i.setType("message/rfc822");
		startActivity(Intent.createChooser(i, getString(R.string.ch_email_chooser)));
	}

	void initEffects() {
		
        String[] strings;
		try {
			Context context = getApplicationContext();

	        // One 25 ms pattern per string, in the order String6 to String1. If setup throws,
	        // vibrationManager stays unset.
	        long[][] patterns = new long[][] {
					{ 0L, 25L },
					{ 0L, 25L },
					{ 0L, 25L },
					{ 0L, 25L },
					{ 0L, 25L },
					{ 0L, 25L }
			};
	        
			strings =  new String[] { "String6", "String5", "String4", "String3", "String2", "String1" };
			vibrationManager = new VibrationManager(context, "effects", patterns, strings);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	class UpdateCheckTask extends AsyncTask<Void, Void, Void> {
        UpdateChecker.UpdateInfo updateResult;

        @Override
		protected Void doInBackground(Void... params) {
			try {
				// The check starts 5 seconds after launch. Any failure is only logged and leaves
				// updateResult null, so onPostExecute does nothing.
				Thread.sleep(5000);
				updateResult = new UpdateChecker().checkForUpdate(StrumActivity.this.getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
        
		@Override
		protected void onPostExecute(Void result) {
			if (updateResult != null) {
				// The update toast depends on the auto-update setting and applies only to optional
				// updates. A mandatory update opens the update screen and finishes this one,
				// whatever that setting is.
				if (SettingsActivity.AppSettings.instance.autoUpdate) {
					if (updateResult.updateAvailable && !updateResult.mandatory) {
						Toast.makeText(StrumActivity.this.getApplicationContext(), R.string.str_update_available, Toast.LENGTH_LONG).show();
					}
				}
				if (updateResult.mandatory) {	
					Intent intent = new Intent(StrumActivity.this.getApplicationContext(), AutoUpdateActivity.class);
					startActivity(intent);
					
					finish();
				}
			}
		}
    }
}
