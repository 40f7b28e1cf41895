/*
 * Sends each settings change to com.apsalar.sdk.c.a under one fixed event name with its key and
 * value; booleans go as "On" or "Off".
 */
package com.brirobex.SoloTrial;

public class SettingsTracker {
    static void trackBooleanSetting(String key, boolean value) {
    	String event = value ? "On" : "Off";
        com.apsalar.sdk.c.a("g_Settings_Changed", key, event);
    }
    
    static void trackIntegerSetting(String key, Integer value) {
    	com.apsalar.sdk.c.a("g_Settings_Changed", key, value);
    }
}
