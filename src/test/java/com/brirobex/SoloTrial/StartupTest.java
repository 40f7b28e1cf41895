/*
 * Covers startup and update behaviour: the splash screen, the web notice, crash dump reporting,
 * the update check, the self-update download, the add-on install and the shared behaviour of base
 * screens. WebStub answers notice and update requests and records the last request and download.
 * setUp starts it with an empty notice and no update reply, and tests restart it with their own
 * replies. Helpers build the splash with a launcher intent, pop the next started activity and find
 * the latest showing AlertDialog. tearDown restores the default uncaught exception handler, since
 * the crash tests rely on activities installing their own.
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
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import billing.inapp.store.helper.util.BillingHelper;
import webstub.WebStub;

/** Issue 3: splash, web notice, crash report, update check, self-update, add-on install, base screens. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	/**
	 * Update reply: version code 2430, then 0 for optional (the mandatory test swaps in 1), then
	 * the download path, and after the newline the HTML shown in the update dialog. The app
	 * reports 2420, so 2430 counts as newer.
	 */
	static final String NEWER = "2430,0,http://www.solo-downloads.example/download/Solo-2.4.3.apk\n<p>Solo 2.4.3: faster strums</p>";
	Context ctx;
	Thread.UncaughtExceptionHandler savedHandler;

	@Before
	public void setUp() throws Exception
	{
		ctx = RuntimeEnvironment.getApplication();
		// Saved so tearDown can put it back after screens replace it.
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The first argument is the notice reply. A null update reply gives "no newer version", as
		// noNewerVersionDisablesUpdate shows.
		WebStub.start("", null);
		// Each strum screen queues a five-second update check on the shared serial executor.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@After
	public void tearDown()
	{
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
	}

	SplashActivity launch(int extra)
	{
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(ctx, SplashActivity.class.getName());
		// The extra is added only when it is non-zero, so launch(0) behaves like a plain launcher
		// start.
		if (extra != 0)
			i.putExtra(IntentExtras.extraKey, extra);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, i).setup().get();
		idle(600);
		return splash;
	}

	static boolean started(Activity a, Class<?> cls)
	{
		// getNextStartedActivity removes the intent from the queue, so a second call checks the
		// next started activity, not the same one.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next != null && cls.getName().equals(next.getComponent().getClassName());
	}

	static AlertDialog latestDialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	void storeNotice(String msg)
	{
		// Stores the notice directly in the WebSettings preferences, where the launch stores the
		// reply.
		ctx.getSharedPreferences("WebSettings", 0).edit().putString("PrefWebMessage", msg).commit();
	}

	SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	void crashOnAThread() throws Exception
	{
		// An exception on a separate thread reaches the default uncaught handler; join waits until
		// that handler has finished.
		Thread t = new Thread(() -> { throw new IllegalStateException("boom-42"); });
		t.start();
		t.join();
	}

	// Job 1: version and copyright, close-all spares the splash, then the app starts.
	@Test
	public void splashShowsVersionClosesOtherScreensAndStartsApp()
	{
		// Another screen is opened first so the test can check that the splash closes it.
		InstallAddOnActivity other = Robolectric.buildActivity(InstallAddOnActivity.class).setup().get();
		SplashActivity splash = launch(0);
		String text = ((TextView) splash.findViewById(R.id.smallprint)).getText().toString();
		assertTrue(text, text.startsWith("Version 2.4.2\nCopyright \u00A9 2010-"));
		assertTrue(other.isFinishing());
		assertFalse(splash.isFinishing());
		assertTrue(started(splash, StrumActivity.class));
	}

	// Job 1: with a crash dump, nothing starts by itself; the Start button shows.
	@Test
	public void splashWithCrashDumpShowsStartButton() throws Exception
	{
		// A dump file in the app's private files folder makes the splash wait for the Start
		// button.
		FileOutputStream out = ctx.openFileOutput("CrashDump.txt", 0);
		out.write("trace".getBytes());
		out.close();
		SplashActivity splash = launch(0);
		View start = splash.findViewById(R.id.start_button);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertFalse(started(splash, StrumActivity.class));
		start.performClick();
		assertTrue(started(splash, StrumActivity.class));
	}

	// Job 2: a launch posts edition, version and dismissed number and stores the reply.
	@Test
	public void launchFetchesAndStoresNotice() throws Exception
	{
		// The leading "*<3>" numbers the notice as 3.
		WebStub.start("*<3> Strings on sale", null);
		prefs().edit().putInt("DismissedNoticeNo", 2).commit();
		launch(0);
		await(() -> "*<3> Strings on sale".equals(ctx.getSharedPreferences("WebSettings", 0).getString("PrefWebMessage", null)));
		// The notice request body is the edition, the version code 2420 and the dismissed number 2
		// set above.
		assertEquals("SL,2420,2", WebStub.lastRequest("notice"));
	}

	// Job 2: a stored notice above the dismissed number shows; "Don't show again" + Start stores n and starts.
	@Test
	public void storedNoticeShowsAndDontShowAgainStoresItsNumber()
	{
		// Number 3 is above the default dismissed number 0, so the notice shows.
		storeNotice("*<3> Strings on sale");
		SplashActivity splash = launch(0);
		AlertDialog dlg = latestDialog();
		assertNotNull(dlg);
		// The "*<3> " prefix is stripped from the text shown.
		assertEquals("Strings on sale", ((TextView) dlg.findViewById(R.id.notice_web_msg)).getText().toString());
		assertFalse(started(splash, StrumActivity.class));
		((CheckBox) dlg.findViewById(R.id.dont_show_again)).setChecked(true);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// Ticking "Don't show again" stores the notice's own number, 3.
		assertEquals(3, prefs().getInt("DismissedNoticeNo", 0));
		assertTrue(started(splash, StrumActivity.class));
	}

	// Job 2: Exit finishes; the dismissed number stays unless ticked.
	@Test
	public void noticeExitFinishes()
	{
		storeNotice("*<3> Strings on sale");
		SplashActivity splash = launch(0);
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertTrue(splash.isFinishing());
		// Without the tick, the dismissed number stays at its default of 0.
		assertEquals(0, prefs().getInt("DismissedNoticeNo", 0));
	}

	// Job 2: the click-through extra and an unnumbered message both skip the notice.
	@Test
	public void clickThroughOrUnnumberedMessageSkipsNotice()
	{
		storeNotice("*<3> Strings on sale");
		// The requestCodeSecond extra skips the notice even when one is stored.
		SplashActivity splash = launch(IntentExtras.requestCodeSecond);
		assertNull(latestDialog());
		assertTrue(started(splash, StrumActivity.class));

		// A message without the "*<n>" prefix has no number and is never shown.
		storeNotice("Strings on sale");
		splash = launch(0);
		assertNull(latestDialog());
		assertTrue(started(splash, StrumActivity.class));
	}

	// Job 3: a crash writes the dump; the next launch shows it and Send mails it to the crash address.
	@Test
	public void crashIsReportedOnNextLaunch() throws Exception
	{
		// A screen is running when the crash happens, so its crash handler is in place.
		ActivityController<InstallAddOnActivity> screen = Robolectric.buildActivity(InstallAddOnActivity.class).setup();
		crashOnAThread();
		assertTrue(ctx.getFileStreamPath("CrashDump.txt").exists());
		screen.pause().stop().destroy();

		SplashActivity splash = launch(0);
		AlertDialog dlg = latestDialog();
		assertNotNull(dlg);
		String shown = shadowOf(dlg).getMessage().toString();
		// The report shows the exception text along with device details.
		assertTrue(shown, shown.contains("boom-42") && shown.contains("Device Model"));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		Intent chooser = shadowOf(splash).getNextStartedActivity();
		// Send opens a chooser whose EXTRA_INTENT is the mail intent with the dump in its text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("crash-reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom-42"));
		// The dump is deleted once it has been sent.
		assertFalse(ctx.getFileStreamPath("CrashDump.txt").exists());
	}

	// Job 3 rests on the reporter of the screen in front: a closed child screen must not remove it.
	@Test
	public void crashAfterChildScreenClosesIsStillReported() throws Exception
	{
		// Order matters: the parent is paused, a child opens on top, the parent resumes, and only
		// then is the child destroyed. The child's teardown must leave the parent's handler in
		// place.
		ActivityController<InstallAddOnActivity> parent = Robolectric.buildActivity(InstallAddOnActivity.class).setup();
		parent.pause();
		ActivityController<InstallAddOnActivity> child = Robolectric.buildActivity(InstallAddOnActivity.class).setup();
		child.pause();
		parent.resume();
		child.stop().destroy();
		crashOnAThread();
		assertTrue(ctx.getFileStreamPath("CrashDump.txt").exists());
	}

	// Job 4: five seconds after the strum screen opens, a newer optional version gives the toast.
	@Test
	public void optionalUpdateShowsToast() throws Exception
	{
		WebStub.start("", NEWER);
		// The optional-update toast appears only with AutoUpdate switched on.
		prefs().edit().putBoolean("AutoUpdate", true).commit();
		StrumActivity strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		// The check runs about five seconds after start on the thread pool executor, so the test
		// polls for the toast.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.str_update_available), ShadowToast.getTextOfLatestToast());
		// The update request sends only the edition and version code.
		assertEquals("SL,2420", WebStub.lastRequest("update"));
		assertFalse(strum.isFinishing());
	}

	// Job 4: a mandatory one opens the self-update screen and finishes the strum screen.
	@Test
	public void mandatoryUpdateOpensUpdateScreen() throws Exception
	{
		WebStub.start("", NEWER.replace("2430,0", "2430,1"));
		StrumActivity strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		// A method reference used as the polling condition.
		await(strum::isFinishing);
		assertTrue(started(strum, AutoUpdateActivity.class));
	}

	// Job 5: the dialog shows the reply's HTML; Update downloads with GET and hands the APK to the installer;
	// coming back deletes it and closes the screen.
	@Test
	public void selfUpdateDownloadsAndInstalls() throws Exception
	{
		WebStub.start("", NEWER);
		AutoUpdateActivity upd = Robolectric.buildActivity(AutoUpdateActivity.class).setup().get();
		await(() -> latestDialog() != null);
		AlertDialog dlg = latestDialog();
		WebView content = dlg.findViewById(R.id.update_content);
		// The HTML after the reply's newline is loaded into the WebView.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Solo 2.4.3"));
		assertTrue(dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);

		ShadowActivity sa = shadowOf(upd);
		// The download runs in the background; the test waits until the installer intent has been
		// started for a result.
		await(() -> sa.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult install = sa.getNextStartedActivityForResult();
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		assertEquals("GET /download/Solo-2.4.3.apk", WebStub.lastDownload());
		File apk = new File(install.intent.getData().getPath());
		// The downloaded file has exactly the size WebStub served.
		assertEquals(WebStub.APK_SIZE, apk.length());
		// Returning from the installer deletes the APK and closes the screen.
		sa.receiveResult(install.intent, Activity.RESULT_OK, null);
		assertFalse(apk.exists());
		assertTrue(upd.isFinishing());
	}

	// Job 5: hiding the progress dialog cancels the download and deletes the part file.
	@Test
	public void cancelledDownloadDeletesPartFile() throws Exception
	{
		WebStub.start("", NEWER);
		AutoUpdateActivity upd = Robolectric.buildActivity(AutoUpdateActivity.class).setup().get();
		await(() -> latestDialog() != null);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs one task at a time until the progress dialog appears, so the cancel lands while the
		// download is still running.
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog))
			shadowOf(Looper.getMainLooper()).runOneTask();
		ShadowDialog.getLatestDialog().cancel();
		await(upd::isFinishing);
		assertEquals(ctx.getString(R.string.apk_cancelled), ShadowToast.getTextOfLatestToast());
		// The partial download file is gone after the cancel.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Solo/data.idl").exists());
		// No installer was started.
		assertNull(shadowOf(upd).getNextStartedActivityForResult());
	}

	// Job 5: with no newer version, Update stays disabled.
	@Test
	public void noNewerVersionDisablesUpdate() throws Exception
	{
		Robolectric.buildActivity(AutoUpdateActivity.class).setup();
		await(() -> latestDialog() != null);
		// With no newer version, Update stays disabled.
		assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
	}

	// Job 6: the lyrics menu of a store-installed copy without the add-on opens the install screen;
	// Install downloads the add-on and hands it to the installer; Cancel closes.
	@Test
	public void addOnInstallDownloadsAndOpensInstaller() throws Exception
	{
		BillingHelper.setTestPurchase("solo.lyrics.overlay", true);
		try
		{
			launch(0);
			// Setting the installer package makes this copy count as store-installed for the
			// lyrics menu.
			ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.android.vending");
			StrumActivity strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
			// Selects the lyrics menu item directly with a RoboMenuItem.
			strum.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_search_www));
			assertTrue(started(strum, InstallAddOnActivity.class));
		}
		finally
		{
			// Resets the purchase and launches the splash again even if an assertion failed.
			BillingHelper.setTestPurchase("solo.lyrics.overlay", false);
			launch(0);
			// Clears queued starts so the started-activity checks below only see the install
			// screen's own.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		}

		InstallAddOnActivity inst = Robolectric.buildActivity(InstallAddOnActivity.class).setup().get();
		inst.findViewById(R.id.overlay_install_btn).performClick();
		// The screen closes once the download is done and the installer intent has been started.
		await(inst::isFinishing);
		Intent install = shadowOf(inst).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("GET /download/SoloOverlay.apk", WebStub.lastDownload());
		assertEquals(WebStub.APK_SIZE, new File(install.getData().getPath()).length());

		InstallAddOnActivity cancel = Robolectric.buildActivity(InstallAddOnActivity.class).setup().get();
		cancel.findViewById(R.id.overlay_cancel_btn).performClick();
		assertTrue(cancel.isFinishing());
		assertNull(shadowOf(cancel).getNextStartedActivity());
	}

	// Job 7: MAIN start of a non-splash screen finishes; Home goes to the strum screen; music stream and focus.
	@Test
	public void baseScreenBehaviour()
	{
		Intent main = new Intent(Intent.ACTION_MAIN).setClassName(ctx, InstallAddOnActivity.class.getName());
		// create() alone is enough: a MAIN intent aimed at any screen other than the splash
		// finishes it at once, settings included.
		assertTrue(Robolectric.buildActivity(InstallAddOnActivity.class, main).create().get().isFinishing());
		Intent mainPref = new Intent(Intent.ACTION_MAIN).setClassName(ctx, SettingsActivity.class.getName());
		assertTrue(Robolectric.buildActivity(SettingsActivity.class, mainPref).create().get().isFinishing());

		InstallAddOnActivity a = Robolectric.buildActivity(InstallAddOnActivity.class).setup().get();
		assertFalse(a.isFinishing());
		// Base screens route the volume keys to the music stream and request lasting audio focus
		// on it.
		assertEquals(AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(am).getLastAudioFocusRequest().streamType);

		// Home is handled (returns true) and opens the strum screen with CLEAR_TOP, so the screens
		// above it are closed.
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(StrumActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
