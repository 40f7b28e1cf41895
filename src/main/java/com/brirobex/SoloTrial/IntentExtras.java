/*
 * Shared constants: two activity request codes and an intent extra key.
 */
package com.brirobex.SoloTrial;

public class IntentExtras {
	public static int requestCodeFirst = 1234;
	public static int requestCodeSecond = 1235;
	
	public static String extraKey = "com.brirobex.Solo.extra";
}
