package com.brirobex.SoloTrial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import billing.inapp.store.helper.util.BillingHelper;
import com.android.internal.view.menu.MenuBuilder;
import com.brirobex.SoloTrial.ads.BannerRotator;
import com.getjar.sdk.response.PurchaseSucceededResponse;
import com.meldator.BoomCodesDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webstub.WebStub;

/** Issue 4: purchases, the product screen, upgrade sync, the code-redeem dialog and ads. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	// The strum screen's upgrade menu items and the SKU each one offers
	static final int[] PRO_ITEMS = { R.id.menu_pro_overlays, R.id.menu_pro_background_track, R.id.menu_pro_save_recordings,
			R.id.menu_pro_create_chords, R.id.menu_pro_save_layouts, R.id.menu_pro_more_frets, R.id.menu_pro_more_chords,
			R.id.menu_pro_no_ads, R.id.menu_pro_classic, R.id.menu_pro_electric_soft, R.id.menu_pro_electric_12string,
			R.id.menu_pro_electric_hard };
	/**
	 * Matched by index with PRO_ITEMS; the first eight are features and the last four are guitars,
	 * which the purchase test splits at i < 8.
	 */
	static final String[] PRO_SKUS = { "solo.lyrics.overlay", "solo.background_music", "solo.save_recordings",
			"solo.chords.custom", "solo.chords.save_layout", "solo.frets.more_frets", "solo.chords.more_buttons",
			"solo.no_ads", "solo.guitar.classic", "solo.guitar.electric.mellow", "solo.guitar.electric.12_string",
			"solo.guitar.electric.distorted" };
	Context ctx;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		// Clears the full version and every pro SKU, since test purchases are static and would
		// unlock menus in later tests.
		BillingHelper.setTestPurchase("solo.full_version", false);
		for (String sku : PRO_SKUS)
			BillingHelper.setTestPurchase(sku, false);
		// Static flag set by the splash; left true it would make the no-ads check meaningless.
		AdManager.postitialShown = false;
	}

	static void idle()
	{
		// Runs only tasks already due on the main looper, without moving its clock on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String startedSku(Activity a)
	{
		// getNextStartedActivity removes the intent it returns, so each call sees only activities
		// started since the previous call; null means none, or one that isn't the product screen.
		Intent next = shadowOf(a).getNextStartedActivity();
		if (next == null || !IAPActivity.class.getName().equals(next.getComponent().getClassName()))
			return null;
		return next.getStringExtra("IAP_SKU");
	}

	static Menu preparedMenu(StrumActivity strum)
	{
		// Create and then prepare, so that visibility reflects the current purchases.
		Menu menu = new MenuBuilder(strum);
		strum.onCreateOptionsMenu(menu);
		strum.onPrepareOptionsMenu(menu);
		return menu;
	}

	IAPActivity productScreen(String sku)
	{
		ActivityController<IAPActivity> c = Robolectric.buildActivity(IAPActivity.class, new Intent(ctx, IAPActivity.class).putExtra("IAP_SKU", sku));
		// as the splash screen does at start
		PurchaseManager.INSTANCE.init(c.get());
		return c.setup().get();
	}

	// Purchases: each upgrade item opens the product screen for its SKU while unpaid; once a test buys
	// the SKU its item goes and the feature's own item shows; the full version ends the upgrade menu.
	@Test
	public void lockedFeaturesOpenProductScreenUntilBought()
	{
		StrumActivity strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		for (int i = 0; i < PRO_ITEMS.length; i++)
		{
			shadowOf(strum).clickMenuItem(PRO_ITEMS[i]);
			assertEquals(PRO_SKUS[i], startedSku(strum));
		}
		// The plain classic guitar item also offers its SKU while unpaid, and is hidden in the
		// prepared menu.
		shadowOf(strum).clickMenuItem(R.id.menu_classic);
		assertEquals("solo.guitar.classic", startedSku(strum));
		Menu unpaid = preparedMenu(strum);
		assertTrue(unpaid.findItem(R.id.menu_pro_features).isVisible());
		assertFalse(unpaid.findItem(R.id.menu_classic).isVisible());

		int[] guitarItems = { R.id.menu_classic, R.id.menu_electric_soft, R.id.menu_electric_12string, R.id.menu_electric_hard };
		for (int i = 0; i < PRO_ITEMS.length; i++)
		{
			BillingHelper.setTestPurchase(PRO_SKUS[i], true);
			Menu menu = preparedMenu(strum);
			// A bought feature's upgrade item is hidden; a bought guitar instead makes its own
			// item visible, at index i - 8 in guitarItems.
			if (i < 8)
				assertFalse(PRO_SKUS[i], menu.findItem(PRO_ITEMS[i]).isVisible());
			else
				assertTrue(PRO_SKUS[i], menu.findItem(guitarItems[i - 8]).isVisible());
			// The upgrade submenu stays as long as only single SKUs are bought.
			assertTrue(menu.findItem(R.id.menu_pro_features).isVisible());
		}
		Menu menu = preparedMenu(strum);
		assertTrue(menu.findItem(R.id.menu_search_www).isVisible());
		assertTrue(menu.findItem(R.id.menu_play_music).isVisible());
		shadowOf(strum).clickMenuItem(R.id.menu_classic);
		assertNull(startedSku(strum));

		// Called mid-test to drop the single purchases, so only the full version decides the next
		// checks.
		tearDown();
		BillingHelper.setTestPurchase("solo.full_version", true);
		menu = preparedMenu(strum);
		assertFalse(menu.findItem(R.id.menu_pro_features).isVisible());
		assertTrue(menu.findItem(R.id.menu_electric_hard).isVisible());
		for (String sku : PRO_SKUS)
			assertFalse(sku, PurchaseManager.INSTANCE.isPurchasable(sku));
	}

	// Lock icon: a lock is layered (once) on a locked item's icon and taken off once the SKU is bought.
	@Test
	public void lockIconShowsWhileLocked()
	{
		FretboardActivity fret = Robolectric.buildActivity(FretboardActivity.class).setup().get();
		Menu menu = new MenuBuilder(fret);
		fret.onCreateOptionsMenu(menu);
		fret.onPrepareOptionsMenu(menu);
		// Preparing twice checks that the lock is layered once: layer 0 must be the plain icon,
		// not an earlier LayerDrawable.
		fret.onPrepareOptionsMenu(menu);
		Drawable icon = menu.findItem(R.id.menu_fret_range).getIcon();
		assertTrue(icon instanceof LayerDrawable);
		assertFalse(((LayerDrawable) icon).getDrawable(0) instanceof LayerDrawable);
		assertEquals(R.drawable.ic_menu_lock, shadowOf(((LayerDrawable) icon).getDrawable(1)).getCreatedFromResId());
		BillingHelper.setTestPurchase("solo.frets.more_frets", true);
		fret.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_fret_range).getIcon() instanceof LayerDrawable);
	}

	// Product screen: picture, title without "(...)", description, price label; Buy ends unpaid;
	// Sync shows the forced sync prompt; Close closes.
	@Test
	public void productScreenShowsProductAndBuyEndsUnpaid()
	{
		IAPActivity iap = productScreen("solo.guitar.electric.12_string");
		ImageView img = iap.findViewById(R.id.prod_img);
		assertEquals(R.drawable.feature_guitar_12string, shadowOf(img.getDrawable()).getCreatedFromResId());
		// The product title keeps the space that stood before the removed "(...)".
		assertEquals("Electric Guitar - 12 String ", ((TextView) iap.findViewById(R.id.iap_title)).getText().toString());
		assertEquals("Add a 12 string electric guitar", ((TextView) iap.findViewById(R.id.iap_description)).getText().toString());
		Button buy = iap.findViewById(R.id.buy_btn);
		assertEquals(PurchaseManager.INSTANCE.getInventory().getProductInfo("solo.guitar.electric.12_string").getPrice(), buy.getText().toString());

		buy.performClick();
		// The test has no billing service, so Buy fails with a toast and the SKU stays
		// purchasable.
		assertEquals("Purchase failed: Billing service unavailable", ShadowToast.getTextOfLatestToast());
		assertTrue(PurchaseManager.INSTANCE.isPurchasable("solo.guitar.electric.12_string"));

		iap.findViewById(R.id.sync_btn).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sync Features", shadowOf(prompt).getTitle().toString());
		// The sync button shows the forced prompt, which hides the neutral "Don't show this again"
		// button.
		assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Sign-in failed: upgrades were not synced.", ShadowToast.getTextOfLatestToast());

		iap.findViewById(R.id.close_btn).performClick();
		assertTrue(iap.isFinishing());
	}

	// Upgrade sync: init takes the mask from LocalBackup; "Don't show this again" stops the prompt;
	// a GetJar purchase result unlocks its bit in both preference files.
	@Test
	public void upgradeSyncLoadsMaskAndAppliesPurchaseResult()
	{
		// Mask 1 | 4 = 5: bits 1 and 4 become unlocked and bit 2 stays locked.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("LocalBackup", 1 | 4).commit();
		IAPActivity iap = productScreen("solo.guitar.classic");
		assertFalse(Features.isLocked(1 | 4));
		assertTrue(Features.isLocked(2));

		// false asks for the non-forced prompt, which offers the neutral button.
		Features.instance.promptSync(iap, false);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Don't show this again", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("UpgradesSynced", false));

		Bundle result = new Bundle();
		// A GetJar success for "2" adds bit 2, so the mask becomes 5 | 2 = 7 in both
		// RewardsFeatures' UnlockCode and LocalBackup, and a backup is requested.
		result.putSerializable("response", new PurchaseSucceededResponse("2"));
		new RewardsReceiver(Features.instance, ctx, new Handler()).send(0, result);
		idle();
		assertFalse(Features.isLocked(1 | 2 | 4));
		assertEquals(7, ctx.getSharedPreferences("RewardsFeatures", 0).getInt("UnlockCode", 0));
		assertEquals(7, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("LocalBackup", 0));
		assertTrue(shadowOf(new BackupManager(ctx)).isDataChanged());
		assertEquals("Electric Guitar - Mellow upgrade successful.", ShadowToast.getTextOfLatestToast());
	}

	static String sent(WebView web, String command)
	{
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "ab://" + command));
		return shadowOf(web).getLastLoadedUrl();
	}

	static String back(BoomCodesDialog dialog)
	{
		// Only the key down is sent; the result is the page the dialog loads in reply, or the
		// previous URL if it loads none.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return shadowOf(dialog.webView).getLastLoadedUrl();
	}

	// Code-redeem dialog: Support > code item opens it on the redeem page; input checks; sign-in first;
	// options and back; dismiss.
	@Test
	public void codeRedeemDialogChecksInputAndNavigates() throws Exception
	{
		StrumActivity strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		shadowOf(strum).clickMenuItem(R.id.menu_boom_code);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof BoomCodesDialog && d.isShowing());
		BoomCodesDialog dialog = (BoomCodesDialog) d;
		WebView web = dialog.webView;
		assertEquals("file:///android_asset/meldator/content/boomcodes.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(new java.util.Scanner(ctx.getAssets().open("meldator/content/boomcodes.html")).useDelimiter("\\A").next().contains("function showPage"));
		// onPageFinished is called by hand, as the shadow WebView loads nothing; it shows the page
		// and sends the signed-out profile.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("setProfile({'signed': 'false'"));

		// A code without the dashed pattern is rejected; a well-formed one asks for sign-in first,
		// since no one is signed in.
		assertEquals("javascript:showMessage('Invalid code', false, 'error', false);", sent(web, "redeem?code=ABC123"));
		assertEquals("javascript:showMessage('Invalid email', false, 'error', false);", sent(web, "emailCode?email=not-an-address"));
		assertEquals("javascript:showPage('signin');", sent(web, "redeem?code=abcd-efgh-ij"));
		assertEquals("javascript:showPage('redeem');", sent(web, "cancelSignIn"));

		assertEquals("javascript:showPage('options');", sent(web, "showOptions"));
		assertEquals("javascript:showPage('signin');", sent(web, "syncFeatures"));
		assertEquals("javascript:showMessage('Sign-in failed', false, 'error', false);", sent(web, "facebook"));
		// Back goes from sign-in to options and then to redeem.
		assertEquals("javascript:showPage('options');", back(dialog));
		assertEquals("javascript:showPage('redeem');", back(dialog));
		// on the redeem page back is left to the dialog: no page change
		assertEquals("javascript:showPage('redeem');", back(dialog));

		// The dismiss command closes the dialog from inside the page.
		sent(web, "dismiss");
		assertFalse(dialog.isShowing());
	}

	SplashActivity launchSplash() throws Exception
	{
		WebStub.start("", null);
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(ctx, SplashActivity.class.getName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, i).setup().get();
		// Idling 600 ms lets the splash's delayed steps start the strum screen.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		return splash;
	}

	// Ads: no ad is served, so the splash goes on to the strum screen with AdManager.requestCode and
	// postitial hooks on; the banner strip stays empty; the splash finishes when strum returns.
	// With no_ads bought there are no postitial hooks and no banner.
	@Test
	public void adsServeNothingAndSplashFinishesOnReturn() throws Exception
	{
		SplashActivity splash = launchSplash();
		// The strum screen is started for a result with AdManager.requestCode, so its return can
		// finish the splash.
		ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(StrumActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(AdManager.requestCode, next.requestCode);
		assertTrue(AdManager.postitialShown);

		StrumActivity strum = Robolectric.buildActivity(StrumActivity.class, next.intent).setup().get();
		assertTrue(BannerRotator.running);
		// The banner rotator runs, but with no ad served the ad layout has no children.
		assertEquals(0, ((ViewGroup) strum.findViewById(R.id.ad_layout)).getChildCount());
		// Delivering RESULT_OK for that request finishes the splash and stops the rotator.
		shadowOf(splash).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertTrue(splash.isFinishing());
		assertFalse(BannerRotator.running);

		// With no_ads bought, the splash sets no postitial hooks and the strum screen starts no
		// banner rotator.
		BillingHelper.setTestPurchase("solo.no_ads", true);
		launchSplash();
		assertFalse(AdManager.postitialShown);
		Robolectric.buildActivity(StrumActivity.class).setup();
		assertFalse(BannerRotator.running);
	}
}
