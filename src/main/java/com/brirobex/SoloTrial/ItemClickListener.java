package com.brirobex.SoloTrial;

import android.view.View;
import android.widget.AdapterView;

/** Opens the GetJar page of a tapped upgrade that is still locked. */
public class ItemClickListener implements AdapterView.OnItemClickListener
{
	final Features features;

	public ItemClickListener(Features features)
	{
		this.features = features;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Product product = (Product)parent.getItemAtPosition(position);
		if (Features.isLocked(product.id))
			features.showProductPage(product.id);
	}
}
