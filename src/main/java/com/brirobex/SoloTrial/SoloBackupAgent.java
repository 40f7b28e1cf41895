package com.brirobex.SoloTrial;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class SoloBackupAgent extends BackupAgentHelper {

// A key to uniquely identify the set of backup data
static final String FEATURES_DATA = "FeaturesData";

// Allocate a helper and add it to the backup agent
@Override
public void onCreate() {
	// Backs up only the "RewardsFeatures" preferences file, under the key FeaturesData.
	SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "RewardsFeatures");
	addHelper(FEATURES_DATA, helper);
}
}
