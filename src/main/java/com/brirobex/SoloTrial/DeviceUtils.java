/*
 * Gathers static helpers used across the app: device and platform queries (installer, API level,
 * network, external storage, Android ID), dp-to-pixel conversion, stream reading, logging under
 * one tag, and small UI calls for newer API levels. The calls that need a newer framework sit in
 * private nested classes, and those classes are constructed only after an isApiAtLeast check
 * passes. The methods share no mutable state. The only field is the screen density, read once when
 * the class loads.
 */
package com.brirobex.SoloTrial;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class DeviceUtils {

	/**
	 * Read once from the system resources when the class loads, and final, so later display or
	 * configuration changes are not picked up.
	 */
	final static float density = Resources.getSystem().getDisplayMetrics().density;

	/**
	 * Returns 1 only when the recorded installer is the com.android.vending package. Any other
	 * installer, a null installer, or a failed lookup falls through: the installer name is logged
	 * and 0 is returned.
	 */
	public static int getInstallerSource(Context context){
		String installer = "Unknown";		
		try {
			PackageManager pm = context.getPackageManager();
			// If getApplicationInfo throws NameNotFoundException, installer keeps the value
			// "Unknown" for the log line. A null installer passes the equals check as false and is
			// logged as "null".
			installer = pm.getInstallerPackageName(pm.getApplicationInfo(context.getPackageName(), 0).packageName);
			if ("com.android.vending".equals(installer)){
				// Android Market
				return 1;
			}
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		}	
				
		logError("Unknown Installer - "+installer);
		return 0;
	}

	public static boolean isApiAtLeast(int targetApi)
	{
		return Build.VERSION.SDK_INT >= targetApi;
	}
	
	/**
	 * Adds 0.5 for rounding but returns a float, so callers must truncate to get whole pixels;
	 * e.g. 10dp at density 1.33 gives 13.8, which casts to 13.
	 */
	public static float dpToPx(float dp){
		return (dp * density + 0.5f);
	}
	
	/**
	 * True only when SplashActivity.getEdition() returns 10. isNotLiteEdition is its exact
	 * negation.
	 */
	public static boolean isLiteEdition(){
		return SplashActivity.getEdition() == 10;
	}


	public static boolean isNotLiteEdition(){
		return SplashActivity.getEdition() != 10;
	}

	/**
	 * Reads line by line and joins the lines with no separator, so line breaks are dropped; e.g.
	 * "a\nb" comes back as "ab". On an IOException the text read so far is returned. The stream is
	 * closed in every case, so callers must not reuse it.
	 */
	public static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);        
		// getActiveNetworkInfo is null when no network is active, which maps to false. Otherwise a
		// network that is still connecting also counts as available.
		return cm.getActiveNetworkInfo() == null 
				? false
				: cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public static String getAndroidId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), 
				Settings.Secure.ANDROID_ID); 
	}
	
	
	/**
	 * Hashes the ID's UTF-8 bytes with SHA-1 and writes each of the 20 digest bytes as two
	 * uppercase hex digits, giving a 40-character string. If any step throws, including a
	 * NullPointerException from a null ID, the error is logged and the raw ID is returned instead.
	 */
	public static String getAndroidIdHash(Context context){
		String id = getAndroidId(context);
		StringBuilder sb;
		try {
			byte[] bytes = id.getBytes("UTF-8");
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			bytes = digest.digest(bytes);
			sb = new StringBuilder();
			for (byte b : bytes) {
			    // %X formats a negative byte as unsigned, so (byte)0xAB prints as "AB", not as a
			    // sign-extended value.
			    sb.append(String.format("%02X", b));
			}			
			return sb.toString();
		} catch (Exception e) {
			logError("Error computing SHA1 hash!");
		}
		return id;
	}

	/**
	 * The new Handler binds to the calling thread's Looper, so this must be called from a thread
	 * that has one. The dialog id travels as msg.what, and showDialog runs on a later pass of that
	 * message loop instead of right away. The isFinishing check skips the dialog if the activity
	 * is closing by then.
	 */
	public static void showDialogDelayed(final Activity activity, int dialogId) {
		Message.obtain(new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (!activity.isFinishing()) {
					activity.showDialog(msg.what);
				}
			};
		}, dialogId).sendToTarget();
	}

	public static boolean isAvailable(Context context) {
		return true;
	}	

	/**
	 * Below API 14 this does nothing.
	 */
	public static void enableHomeButton(Activity activity) {
		if (isApiAtLeast(14)) {
			new HomeButtonEnabler(activity);
		}
	}

	/**
	 * getActionBar and setHomeButtonEnabled are reached only through this constructor, which
	 * enableHomeButton calls after its API check. getActionBar can be null when the activity has
	 * no action bar.
	 */
	@SuppressLint("NewApi")
	private static class HomeButtonEnabler {
		HomeButtonEnabler(Activity activity) {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
			}
		}
	}

	/**
	 * Below API 11 the menu is left as is, and any exception from invalidateOptionsMenu is
	 * swallowed.
	 */
	public static void invalidateMenu(final Activity activity) {
		try{
			if (isApiAtLeast(11)){
				new MenuInvalidator(activity);
			}
		} catch (Exception e) {
		}

	}

	@SuppressLint("NewApi")
	private static class MenuInvalidator {
		MenuInvalidator(Activity activity) {			
			activity.invalidateOptionsMenu();			
		}
	}

	/**
	 * Both log helpers use the tag SOLO, so their output can be filtered by one tag.
	 */
	public static void logError(String string) {
		Log.e("SOLO", string);
	}
	public static void logVerbose(String string) {
		Log.v("SOLO", string);
	}

	/**
	 * Storage counts as ready when it is mounted read-only as well as read-write, so true does not
	 * mean writes will succeed.
	 */
	public static boolean isExternalStorageReady() {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state) 
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			return false;
		}
		return true;
	}


	/**
	 * Each of six fixed strings is reversed character by character, and the results are joined in
	 * order.
	 */
	public static String buildPayloadA(){		
		return	new StringBuilder("2nyCC/mtufDka1dMVDdQC8uWDmw3uAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM").reverse().toString() +
				new StringBuilder("MTYykD2xq///4POEYzqyzwe6LvLOOnBNmkx3q0UgqaPCYFYDqJuZIWOT3nC0Wg1sf9fBrmZKk/").reverse().toString() +
				new StringBuilder("wWeT0Mtw5iodU9BqZPLXclskFdk8OZyVEQ89Uq5vPZjlHja08").reverse().toString() + 
				new StringBuilder("wVmweSEJLRU1JYVSHXK2z7qxF1PaBU8dbW3fHxO9xGDSII+49atB3dA4fCU/1xGBbpS6uP3JtT5IF9O").reverse().toString() +
				new StringBuilder("9DMquqtamMXwi36r6O1VYI/zXTyDS+1SqlUXqkoPVZi2uRg5FHLT2VatNMyidEd/W").reverse().toString() +  
				new StringBuilder("BAQADIQLrPcv5cSnJQsh9ewN2sCOnv4smnVMNdXzdKpsuAINhgIS").reverse().toString();
	}


	/**
	 * Uses the same six reversed pieces as buildPayloadA, joined in the order fourth, first,
	 * third, sixth, fifth, second. Any edit to a piece must be made in both methods.
	 */
	public static String buildPayloadB(){
		return new StringBuilder("wVmweSEJLRU1JYVSHXK2z7qxF1PaBU8dbW3fHxO9xGDSII+49atB3dA4fCU/1xGBbpS6uP3JtT5IF9O").reverse().toString() + 
				new StringBuilder("2nyCC/mtufDka1dMVDdQC8uWDmw3uAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM").reverse().toString() +
				new StringBuilder("wWeT0Mtw5iodU9BqZPLXclskFdk8OZyVEQ89Uq5vPZjlHja08").reverse().toString() + 
				new StringBuilder("BAQADIQLrPcv5cSnJQsh9ewN2sCOnv4smnVMNdXzdKpsuAINhgIS").reverse().toString() + 
				new StringBuilder("9DMquqtamMXwi36r6O1VYI/zXTyDS+1SqlUXqkoPVZi2uRg5FHLT2VatNMyidEd/W").reverse().toString() +
				new StringBuilder("MTYykD2xq///4POEYzqyzwe6LvLOOnBNmkx3q0UgqaPCYFYDqJuZIWOT3nC0Wg1sf9fBrmZKk/").reverse().toString();
	}
	
}
