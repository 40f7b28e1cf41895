/*
 * Binds each upgrade Product to a two-line row: its name, then its description with either its
 * gold price or Unlocked.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** Rows of the upgrades list: name, then description with the price or "Unlocked". */
public class FeatureListAdapter extends ArrayAdapter<Product>
{
	final Features features;

	public FeatureListAdapter(Features features, Activity context, ArrayList<Product> products, Activity activity)
	{
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, products);
		this.features = features;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The base adapter fills text1 from the item's toString and reuses convertView when one is
		// given; both lines are then set again below.
		View row = super.getView(position, convertView, parent);
		Product product = getItem(position);
		((TextView)row.findViewById(android.R.id.text1)).setText(product.name);
		// A locked product priced 80 reads "Description (80 gold)"; an unlocked one reads
		// "Description (Unlocked)".
		String state = Features.isLocked(product.id) ? product.price + " gold" : "Unlocked";
		((TextView)row.findViewById(android.R.id.text2)).setText(product.description + " (" + state + ")");
		return row;
	}
}
