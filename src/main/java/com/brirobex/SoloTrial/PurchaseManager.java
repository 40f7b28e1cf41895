/*
 * Wraps the billing helper in one shared instance. init queries the store for every SKU and stores
 * the inventory. setInventory fills in details, taken from the feature list, for any SKU the store
 * did not describe. isPurchasable and applyLockIcon read that inventory. purchase launches the
 * billing flow and queries the inventory again on success, so later checks see the new purchase.
 * getInventory builds an empty, filled-in inventory when none is stored yet, so it never returns
 * null.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;
import android.widget.Toast;

import billing.inapp.store.helper.util.BillingHelper;
import billing.inapp.store.helper.util.Inventory;
import billing.inapp.store.helper.util.ProductInfo;

import java.util.Arrays;
import java.util.List;

/**
 * The app's purchase facade over the Play billing helper. A SKU is purchasable in edition 10
 * while neither it nor the full version is owned.
 */
public final class PurchaseManager
{
	public static final PurchaseManager INSTANCE = new PurchaseManager();
	static final String FULL_VERSION = "solo.full_version";
	static final int RC_PURCHASE = 10001;
	// The SKUs in the order of their legacy unlock bits in BITS
	static final List<String> SKUS = Arrays.asList("solo.full_version", "solo.no_ads", "solo.save_recordings",
			"solo.guitar.classic", "solo.guitar.electric.mellow", "solo.guitar.electric.12_string",
			"solo.guitar.electric.distorted", "solo.background_music", "solo.lyrics.overlay",
			"solo.chords.custom", "solo.chords.save_layout", "solo.frets.more_frets", "solo.chords.more_buttons");
	/**
	 * Runs parallel to SKUS by index. -1 marks the full version and the others are single bits;
	 * for example index 1, solo.no_ads, maps to 1 << 10 = 1024.
	 */
	static final int[] BITS = { -1, 1 << 10, 1 << 12, 1, 1 << 1, 1 << 11, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 8, 1 << 9 };
	private BillingHelper billingHelper;
	private Inventory inventory;

	private PurchaseManager()
	{
	}

	public void init(Activity activity)
	{
		billingHelper = new BillingHelper(activity.getApplicationContext(), "YOUR_PLAY_LICENSE_KEY");
		setInventory(billingHelper.queryInventory(SKUS));
		Features.instance.init(activity.getApplicationContext());
	}

	// Products the store gave no details for are described from the feature list.
	private void setInventory(Inventory inv)
	{
		for (int i = 0; i < SKUS.size(); i++)
		{
			if (inv.getProductInfo(SKUS.get(i)) == null)
			{
				// The product is looked up by the SKU's bit, so SKUS and BITS must stay aligned.
				// For example, solo.guitar.classic at index 3 uses bit 1.
				Product p = Features.productsById.get(BITS[i]);
				inv.addProductInfo(new ProductInfo(SKUS.get(i), p.name + " (Solo)", p.description, "Buy"));
			}
		}
		inventory = inv;
	}

	public Inventory getInventory()
	{
		// Falls back to an empty inventory, completed from the feature list, when init has not
		// stored one.
		if (inventory == null)
			setInventory(new Inventory());
		return inventory;
	}

	public BillingHelper getBillingHelper()
	{
		return billingHelper;
	}

	public boolean isPurchasable(String sku)
	{
		Inventory inv = getInventory();
		// Purchasable only in edition 10, and only while neither this SKU nor the full version is
		// owned. Owning the full version makes every SKU unpurchasable.
		return SplashActivity.getEdition() == 10 && !inv.hasPurchase(sku) && !inv.hasPurchase(FULL_VERSION);
	}

	public void openIapScreen(Activity activity, String sku)
	{
		Intent intent = new Intent(activity, IAPActivity.class);
		intent.putExtra("IAP_SKU", sku);
		activity.startActivity(intent);
	}

	public void purchase(final Activity activity, String sku)
	{
		billingHelper.launchPurchaseFlow(activity, sku, RC_PURCHASE, new BillingHelper.PurchaseListener() {
			@Override
			public void onPurchaseFinished(boolean success, String sku, String message)
			{
				if (success)
					setInventory(billingHelper.queryInventory(SKUS));
				else
					Toast.makeText(activity, "Purchase failed: " + message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Layers a lock on the item's icon while sku is locked, and takes it off once it is owned. */
	public boolean applyLockIcon(Activity activity, MenuItem item, String sku)
	{
		boolean locked = isPurchasable(sku);
		Drawable icon = item.getIcon();
		// The LayerDrawable check keeps the lock from being layered twice. Layer 0 is the original
		// icon, which is restored once the SKU is no longer purchasable.
		if (locked && icon != null && !(icon instanceof LayerDrawable))
			item.setIcon(new LayerDrawable(new Drawable[] { icon, activity.getResources().getDrawable(R.drawable.ic_menu_lock) }));
		else if (!locked && icon instanceof LayerDrawable)
			item.setIcon(((LayerDrawable)icon).getDrawable(0));
		return locked;
	}

	public void showBoomCodeDialog(Activity activity)
	{
		Features.instance.showBoomCodes(activity);
	}

	public void syncGetJarFeatures(Activity activity)
	{
		Features.instance.promptSync(activity, true);
	}
}
