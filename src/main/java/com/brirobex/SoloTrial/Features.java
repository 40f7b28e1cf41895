/*
 * Tracks which paid features are unlocked as an int bitmask and drives the GetJar flow that sells
 * them. init loads the mask from preferences and, unless everything is already unlocked, creates
 * the GetJar context, page, localization and licensing objects; isLocked and applyLockIcon then
 * test the mask. showFeatureWithButton records where to scroll and how the close button behaves,
 * and buildUpgradesDialog reads that state when it builds or reuses the upgrades list. When
 * RewardsReceiver reports a purchase it calls unlock, which merges the bits, saves them to two
 * preference stores and requests an Android backup.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.meldator.MeldaTorClient;
import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarManager;
import com.getjar.sdk.GetJarPage;
import com.getjar.sdk.License$LicenseScope;
import com.getjar.sdk.Licensing;
import com.getjar.sdk.Localization;
import com.getjar.sdk.Pricing;
import com.getjar.sdk.UserAuth;

import java.util.ArrayList;
import java.util.HashMap;

public final class Features
{
	public static Features instance = new Features();
	private GetJarContext getJarContext;
	private BackupHelper backupHelper;
	public static ArrayList<Product> products;
	public static HashMap<Integer, Product> productsById;
	/**
	 * Bitmask of unlocked products, set by init and only OR-ed into by unlock; -1 has every bit
	 * set and so stands for the full version.
	 */
	private static int unlockedFlags = 0;
	private RewardsReceiver rewardsReceiver;
	private SharedPreferences prefs;
	SharedPreferences backupPrefs;
	private final String unlockCodeKey = "UnlockCode";
	private final String upgradesSyncedKey = "UpgradesSynced";
	private Localization localization;
	GetJarPage getJarPage;
	Licensing licensing;
	/**
	 * Index into products of the row to scroll to, set by showFeatureWithButton; an id missing
	 * from productsById gives indexOf(null), which is -1.
	 */
	int scrollPosition;
	String closeLabel;
	View.OnClickListener closeListener;
	ArrayAdapter<Product> listAdapter;
	
	/**
	 * Each feature owns one distinct bit, and Full Version uses -1 so that unlocking it sets every
	 * bit; list order is the order shown in the upgrades dialog and the source of scrollPosition.
	 */
	static 
	{
		ArrayList<Product> list = new ArrayList<Product>();
		list.add(new Product(-1, "Full Version", "Get the full app containing all features, no ads", 180));
		list.add(new Product(1 << 10, "No Ads", "Ditch the advertisements", 30));
		list.add(new Product(1 << 12, "Save Recordings", "Record what you play and save ideas for later", 30));
		list.add(new Product(1, "Classical Guitar", "Add a nylon string classical guitar", 30));
		list.add(new Product(1 << 1, "Electric Guitar - Mellow", "Add an electric guitar with softer tones", 30));
		list.add(new Product(1 << 11, "Electric Guitar - 12 String", "Add a 12 string electric guitar", 30));
		list.add(new Product(1 << 2, "Electric Guitar - Distorted", "Add an electric guitar with more grunge", 30));
		list.add(new Product(1 << 3, "Background Music", "Play along to background tracks from your own music collection", 30));
		list.add(new Product(1 << 4, "Lyrics Overlay", "Search for song lyrics and chords on the web and overlay it on top the guitar for easy reference", 30));
		list.add(new Product(1 << 5, "Custom Chords", "Add your own chords and edit existing ones", 30));
		list.add(new Product(1 << 6, "Save Layouts", "Save your own chord layouts for different songs", 30));
		list.add(new Product(1 << 8, "More Frets", "Enables up to 12 frets to be played in fret mode", 30));
		list.add(new Product(1 << 9, "More Chords", "Adds additional chord buttons in strum mode", 30));
		products = list;
		HashMap<Integer, Product> productsById = new HashMap<Integer, Product>();
		for (int i = 0; i < list.size(); i++)
		{
			// Keyed by the same int that showProductPage sends to GetJar as the product id, so a
			// reported purchase maps back to its Product.
			productsById.put(new Integer(list.get(i).id), list.get(i));
		}
		Features.productsById = productsById;
	}
	
	public final void unlock(int productId)
	{
		// OR only adds bits, so a repeated purchase leaves the mask unchanged; e.g. mask 1024 plus
		// product 1 gives 1025. Needs init to have set prefs and backupPrefs first.
		unlockedFlags = unlockedFlags | productId;
		SharedPreferences.Editor editor = prefs.edit();
		// Update the local sharepreferences with the new code
		editor.putInt(unlockCodeKey, unlockedFlags);
		editor.commit();
        // Write to shared preferences so android can backup
		editor = backupPrefs.edit();
        // Update the backup preferences with the new code
		editor.putInt("LocalBackup", unlockedFlags);
		editor.commit();
        // Call dataChanged to trigger a backup
		if (backupHelper != null)
		{
			BackupHelper helper = backupHelper;
			try
			{
				// BackupManager is looked up by reflection since it may be missing on older platforms
				Class<?> managerClass = Class.forName("android.app.backup.BackupManager");
				// A missing class is ignored and any other failure only prints a stack trace, so
				// the unlock already written to preferences still stands.
				Object manager = managerClass.getConstructor(Context.class).newInstance(helper.context);
				managerClass.getMethod("dataChanged").invoke(manager);
			}
			catch (ClassNotFoundException e)
			{
			}
			catch (Throwable e)
			{
				String message = "Scheduling backup failed " + e;
				e.printStackTrace();
			}
		}
	}
	
	public Features()
	{
	}
	
	public final void init(Context context)
	{
		if (FeatureGate.isRewardsEnabled())
		{
			// Nothing is loaded when rewards are disabled, which leaves prefs null.
			prefs = context.getSharedPreferences("RewardsFeatures", 0);
			backupPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			unlockedFlags = prefs.getInt(unlockCodeKey, 0);
			// Use the code from the app settings if it is greater than the preferences code
			if (SettingsActivity.AppSettings.instance.localBackup > unlockedFlags)
				unlockedFlags = SettingsActivity.AppSettings.instance.localBackup;
			
			try
			{
				// A full mask of -1 skips all GetJar setup, leaving getJarPage, licensing and
				// getJarContext null; a setup exception is swallowed and leaves null whatever was
				// not yet assigned.
				if (unlockedFlags != -1)
				{
					rewardsReceiver = new RewardsReceiver(this, context, new Handler());
					getJarContext = GetJarManager.createContext("YOUR_GETJAR_APP_TOKEN", "YOUR_GETJAR_PUBLIC_KEY", context, rewardsReceiver);
					getJarPage = new GetJarPage(getJarContext);
					localization = new Localization(getJarContext);
					licensing = new Licensing(getJarContext);
					fetchRecommendedPrices();
				}
			}
			catch (Exception ex)
			{
			}
			
			// Created only on API 8 or later; while it stays null, unlock skips the backup
			// request.
			if (FeatureGate.isApiAtLeast(8))
			{
				backupHelper = new BackupHelper(this, context);
			}
		}
	}
	
	static boolean isLocked(int productCode)
	{
		boolean result = true;
		
		if (FeatureGate.isRewardsEnabled())
		{
			// Every bit of productCode must be set; e.g. mask 1025 unlocks code 1 (1025 & 1 == 1)
			// but not -1 (1025 & -1 == 1025).
			boolean hasFeature = (unlockedFlags & productCode) == productCode;
			result = !hasFeature;
		}
		else
		{
			// With rewards disabled every feature reports locked, whatever the mask holds.
			FeatureGate.notifyLocked();
			result = true;
		}
		
		return result;
	}
	
	void showProductPage(Integer productId)
	{
		Product product = productsById.get(productId);
		// The id goes out as its decimal string, which RewardsReceiver turns back into an int with
		// Integer.parseInt to unlock the same bits; getJarPage must have been created by init.
		getJarPage.setLicensableProduct(String.valueOf(productId), product.name, product.description, product.price, R.drawable.ab_favicon, License$LicenseScope.USER);
		getJarPage.showPage();
	}
	
	private void fetchRecommendedPrices()
	{
		// Add prices for the products that should be set by SKU
		// For GetJar, hi/low are dummy values
		Pricing featurePrice = new Pricing(30, 0.25f, 2.00f);
		// 30 and 180 match the Product prices of a single feature and of the full version; both
		// objects are handed to PricingCallback along with this instance.
		Pricing fullPrice = new Pricing(180, 0.25f, 2.00f);
		ArrayList<Pricing> priceList = new ArrayList<Pricing>();
		priceList.add(featurePrice);
		priceList.add(fullPrice);
		localization.getRecommendedPricesAsync(priceList, new PricingCallback(this, featurePrice, fullPrice));
	}
	
	public static boolean applyLockIcon(Context context, MenuItem item, int productCode)
	{
		boolean result = false;
		
		// A locked item gets a LayerDrawable with the lock drawn over its icon; otherwise layer 0
		// of an existing LayerDrawable is put back. Returns true only when the lock was applied.
		if (FeatureGate.isRewardsEnabled() && isLocked(productCode))
		{
			Drawable lockIcon = context.getResources().getDrawable(R.drawable.ic_menu_lock);
			Drawable[] layers = new Drawable[2];
			layers[0] = item.getIcon();
			layers[1] = lockIcon;
			LayerDrawable ld = new LayerDrawable(layers);
			item.setIcon(ld);
			result = true;
		}
		else
		{
			if (item.getIcon() instanceof LayerDrawable)
				item.setIcon(((LayerDrawable)item.getIcon()).getDrawable(0));
		}
		
		return result;
	}
	
	public final Dialog buildUpgradesDialog(final Activity activity, Dialog editDialog)
	{
		View v = null;
		Dialog d = editDialog;
		// With no existing dialog the layout is inflated and wired once; a dialog passed in is
		// reused, and only its adapter reference and scroll position are refreshed.
		if (d == null)
		{
			// Build feature list
			LayoutInflater inflater = LayoutInflater.from(activity);
			v = inflater.inflate(R.layout.upgrade_dialog, (ViewGroup)activity.findViewById(R.id.list_root));
			synchronized (products)
			{
				ListView list = (ListView)v.findViewById(android.R.id.list);
				listAdapter = new FeatureListAdapter(this, activity, products, activity);
				list.setAdapter(listAdapter);
				list.setOnItemClickListener(new ItemClickListener(this));
				list.setSelectionFromTop(this.scrollPosition, 50);
			}
			
			ImageButton closeIcon = (ImageButton)v.findViewById(R.id.close_button);
			closeIcon.setOnClickListener(new CloseIconListener(this, activity));
			if (ThemeHelper.isDarkTheme())
				closeIcon.setImageResource(R.drawable.ic_menu_close_dialog_dark);
			
			View syncButton = v.findViewById(R.id.sync_button);
			syncButton.setOnClickListener(new RestoreClickListener(this, activity));
			
			d = new AlertDialog.Builder(activity)
				.setView(v)
				.setTitle("Free Upgrades")
				.setOnCancelListener(new UpgradesCancelListener(this, v))
				.create();
		}
		else
		{
			v = d.findViewById(R.id.list_root);
			ListView list = (ListView)v.findViewById(android.R.id.list);
			// Re-reads the adapter so that listAdapter is the one actually shown, which
			// RewardsReceiver notifies after a purchase.
			this.listAdapter = (ArrayAdapter<Product>)list.getAdapter();
			list.setSelectionFromTop(this.scrollPosition, 50);
		}
		
		// The label falls back to "Close" when null or empty; a null closeListener is replaced by
		// a CloseButtonListener that is given this dialog.
		Button closeButton = (Button)v.findViewById(R.string.upgrades_close);
        closeButton.setText(closeLabel != null && closeLabel.length() > 0 ? closeLabel : "Close");
        closeButton.setOnClickListener(closeListener);
        if (closeListener == null)
        	closeButton.setOnClickListener(new CloseButtonListener(this, activity, d));

		return d;
	}
	
	public final void showFeature(Activity activity, Integer productId)
	{
		// A null listener makes buildUpgradesDialog install its default close behaviour.
		this.showFeatureWithButton(activity, productId, "Close", null);
	}
	
	public final void showFeatureWithButton(Activity activity, Integer productId, String closeLabel, final View.OnClickListener closeListener)
	{
		synchronized (products)
		{
			if (!FeatureGate.isRewardsEnabled())
				Toast.makeText(activity, "Feature only available in full version", Toast.LENGTH_SHORT).show();
			else
			{
				// buildUpgradesDialog reads these fields, so they apply the next time the upgrades
				// dialog is built or reused; prices are fetched again on each request.
				this.scrollPosition = products.indexOf(productsById.get(productId));
				this.closeLabel = closeLabel;
				this.closeListener = closeListener;
				this.fetchRecommendedPrices();
				FeatureGate.showDialog(activity, 10123);
			}
		}
	}
	
	public final void showBoomCodes(Activity activity)
	{
		MeldaTorClient.initialize(activity.getApplicationContext(), "YOUR_MELDATOR_APP_ID", "YOUR_MELDATOR_SECRET");
		MeldaTorClient.getInstance().showBoomCodes(activity, new BoomCodesDismissListener(this, activity));
	}
	
	public final void syncAccount(Activity activity)
	{
		// Uses getJarContext from init, which stays null when rewards are disabled or everything
		// is already unlocked.
		UserAuth auth = new UserAuth(getJarContext);
		auth.ensureUserAsync("Pick an account to sync your upgrades across devices", new AccountPickListener(this, activity));
	}
	
	public final void promptSync(Activity activity, boolean force)
	{
		boolean syncOnce = backupPrefs.getBoolean(this.upgradesSyncedKey, false);
		// Read as force || (!syncOnce && unlockedFlags > 0 && canSync), so force skips every other
		// check; the full-version mask of -1 is not > 0 and never brings up an unforced prompt.
		if (force || !syncOnce && unlockedFlags > 0 && FeatureGate.canSync((Context) activity))
		{
			SyncPromptListener listener = new SyncPromptListener(this, activity);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("Sync Features")
				.setIcon(R.drawable.ab_favicon)
				.setMessage("Previously upgraded features can now be linked to your Google account and made available across multiple devices.  Press the Sync button to link these features now.")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton("Sync", listener);
			if (!force)
				builder.setNeutralButton("Don't show this again", listener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
