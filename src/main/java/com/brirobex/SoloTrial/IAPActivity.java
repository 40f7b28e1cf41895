/*
 * Shows one in-app product and lets the user buy it. onNewIntent reads the IAP_SKU extra and
 * showProduct fills the image, title, description and buy button from PurchaseManager's inventory.
 * The buy button starts a purchase of that SKU, and the sync button calls PurchaseManager's sync
 * method. Activity results go to the billing helper first. Every close that goes through finish
 * calls the static close listener.
 */
package com.brirobex.SoloTrial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import billing.inapp.store.helper.util.ProductInfo;

public class IAPActivity extends BaseActivity {

    /**
     * Static, so a listener set before the screen opens is seen by it, and it stays set for later
     * instances until it is replaced.
     */
    private static PurchaseCloseListener finishListener = null;
    private PurchaseManager purchaseManager = PurchaseManager.INSTANCE;
    private String sku;

    public interface PurchaseCloseListener {
        public void onClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iap_product);

        // wire up close button
        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               finish();
           }
        });

        View syncBtn = findViewById(R.id.sync_btn);
        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseManager.syncGetJarFeatures(IAPActivity.this);
            }
        });

        // The launch intent goes through onNewIntent, so the first launch and any later intent for
        // this activity share one path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return the newest intent instead of the launch
        // one.
        setIntent(intent);

        // get SKU for product to display
        sku = intent.getStringExtra("IAP_SKU");
        showProduct(sku);
    }

    public void showProduct(final String sku) {
        ProductInfo product = purchaseManager.getInventory().getProductInfo(sku);

        ImageView prodImage = (ImageView) findViewById(R.id.prod_img);
        // An unlisted SKU leaves the image the layout already shows. The two electric SKUs share
        // one image, and the full version reuses the classical one.
        if(sku.equals("solo.guitar.classic"))
            prodImage.setImageResource(R.drawable.feature_guitar_classical);
        else if(sku.equals("solo.guitar.electric.mellow"))
            prodImage.setImageResource(R.drawable.feature_guitar_electric);
        else if(sku.equals("solo.guitar.electric.distorted"))
            prodImage.setImageResource(R.drawable.feature_guitar_electric);
        else if(sku.equals("solo.background_music"))
            prodImage.setImageResource(R.drawable.feature_background_track);
        else if(sku.equals("solo.lyrics.overlay"))
            prodImage.setImageResource(R.drawable.feature_overlay);
        else if(sku.equals("solo.chords.custom"))
            prodImage.setImageResource(R.drawable.feature_chord_editor);
        else if(sku.equals("solo.chords.save_layout"))
            prodImage.setImageResource(R.drawable.feature_chord_book);
        else if(sku.equals("solo.frets.more_frets"))
            prodImage.setImageResource(R.drawable.feature_more_frets);
        else if(sku.equals("solo.chords.more_buttons"))
            prodImage.setImageResource(R.drawable.feature_more_chords);
        else if(sku.equals("solo.no_ads"))
            prodImage.setImageResource(R.drawable.feature_no_ads);
        else if(sku.equals("solo.guitar.electric.12_string"))
            prodImage.setImageResource(R.drawable.feature_guitar_12string);
        else if(sku.equals("solo.save_recordings"))
            prodImage.setImageResource(R.drawable.feature_recording);
        else if(sku.equals("solo.full_version"))
            prodImage.setImageResource(R.drawable.feature_guitar_classical);


        TextView title = (TextView) findViewById(R.id.iap_title);
        String fluff = product.getTitle();
        // Removes the first parenthesised part of the store title. "Classic Guitar (Solo)" gives
        // indices 15 and 20 and is shown as "Classic Guitar " with its trailing space. A title
        // with no "(" after index 0, or no ")", leaves the text view unchanged.
        int leftBound = fluff.indexOf("(");
        int rightBound = fluff.indexOf(")");
        if(leftBound > 0 && rightBound > 0) {
            String cutOut = fluff.substring(leftBound, rightBound + 1);
            title.setText(fluff.replace(cutOut, ""));
        }

        TextView desc = (TextView) findViewById(R.id.iap_description);
        desc.setText(product.getDescription());

        Button buyBtn = (Button) findViewById(R.id.buy_btn);
        // The button label is the store's price string.
        buyBtn.setText(product.getPrice());
        // The click handler is replaced on each showProduct call and uses that call's sku.
        buyBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                purchaseManager.purchase(IAPActivity.this, sku);
           }
        });
    }

    @Override
    public void finish() {
        // The listener runs before the activity finishes.
        if(finishListener != null)
            finishListener.onClose();

        super.finish();
    }

    public static void setCloseListener(PurchaseCloseListener closeListener) {
        finishListener = closeListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Pass on the activity result to the helper for handling
        if (!purchaseManager.getBillingHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
