package com.brirobex.SoloTrial;

public class ThemeHelper
{
	// The app's theme (Theme.DeviceDefault) is dark.
	public static boolean isDarkTheme()
	{
		return true;
	}
}
