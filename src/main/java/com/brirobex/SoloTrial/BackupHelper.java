package com.brirobex.SoloTrial;

import android.content.Context;

/** Holds the context Features needs to ask the backup manager for a backup. */
public class BackupHelper
{
	final Features features;
	final Context context;

	public BackupHelper(Features features, Context context)
	{
		this.features = features;
		this.context = context;
	}
}
