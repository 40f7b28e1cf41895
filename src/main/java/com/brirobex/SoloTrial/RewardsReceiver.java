package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.getjar.sdk.response.DeviceUnsupportedResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;
import com.pocketchange.android.PocketChange;

public class RewardsReceiver extends ResultReceiver
{
	private Context context;
	
	public RewardsReceiver(Features features, Context context, Handler handler)
	{
		super(handler);
		this.features = features;
		this.context = context;
	}
	
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		// Look for a purchase or device error response among the results
		for (String key : resultData.keySet())
		{
			Object value = resultData.get(key);
			if (value instanceof PurchaseSucceededResponse)
			{
				PurchaseSucceededResponse response = (PurchaseSucceededResponse)value;
				// The id arrives as the decimal string built in showProductPage. A non-numeric id
				// throws here.
				Integer productId = Integer.parseInt(response.getProductId());
				// Unlock runs first so the refreshed list sees the new flags.
				features.unlock(productId);
				if (features.listAdapter != null)
				{
					try
					{
						features.listAdapter.notifyDataSetChanged();
					}
					catch (Exception e)
					{
					}
				}
				Product product = Features.productsById.get(productId);
				Toast.makeText(context, product.name + " upgrade successful.", Toast.LENGTH_LONG).show();
				
				// Turn on the sync once flag
				SharedPreferences.Editor editor = features.backupPrefs.edit();
				// This is the same key as upgradesSyncedKey in Features. Once a purchase is made,
				// promptSync stops asking unless forced.
				editor.putBoolean("UpgradesSynced", true);
				editor.commit();
				
				// Issue a Pocket Change reward for the user
				if (FeatureGate.isPocketChangeEnabled())
					PocketChange.grantReward("users", 1);
				
				// Log apsalar event
				com.apsalar.sdk.c.a("m_GetJar_Upgrade_Success", "Feature", product.name);
				break;
			}
			else if (value instanceof DeviceUnsupportedResponse)
			{
				// Log this error to apsalar
				// Also display a message to the user so they know they need to contact GetJar support
				com.apsalar.sdk.c.a("e_GetJar_Error", "Error", "Device unsupported");
				Toast.makeText(context, "This device is currently not supported by GetJar.  Please contact GetJar support and try again later.", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	final Features features;
}
