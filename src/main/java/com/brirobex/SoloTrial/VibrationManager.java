/*
 * Loads haptic effects for the device and plays them by name. On API 7 and above, the constructor
 * does its setup in an AsyncTask: it gets the device objects, picks one of two effect files from
 * what two device queries report, reads that file into an IVTBuffer, and applies the stored
 * haptics delay. onPostExecute then sets the static hapticsEnabled flag and, on first launch with
 * haptics present, turns the vibration preferences on. playEffect and release work on the fields
 * that task fills in, so buffer stays null and playEffect does nothing until setup has finished.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.immersion.uhl.IVTBuffer;
import com.immersion.uhl.a_2;
import com.immersion.uhl.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class VibrationManager {	
	/**
	 * Static, so it reflects the most recently constructed manager. It stays false until the
	 * background setup finishes, and becomes true only if every step of that setup succeeded.
	 */
	public static boolean hapticsEnabled = false;
	public static VibrationManager instance = null;
	public static String hapticsDelayKey = "Haptics_Delay";
	
	private a_2 device = null;
	private a_2[] devices = null;
	private IVTBuffer buffer = null;
	private Context context = null;
	// Preferences hold their listeners weakly, so this one is kept here.
	private DelayPreferenceListener delayListener = new DelayPreferenceListener();
	
	/**
	 * True only once setup has set device and the string device.b(10) returns does not contain
	 * "emulator", ignoring case.
	 */
	public boolean hasHaptics(){
		return device != null && !device.b(10).toLowerCase().contains("emulator");
	}
	
	
	public VibrationManager(final Context context, final String filePath, long[][] soundsArray, String[] ivtSounds){
		if (DeviceUtils.isApiAtLeast(Build.VERSION_CODES.ECLAIR_MR1)) {
			
			this.context = context;
			
			new AsyncTask<Void, Void, Void>() {
				boolean success = false;
				
				@Override
				protected Void doInBackground(Void... params) {
					
					try {
						// If the one-argument a_2.a throws a RuntimeException, the form with index
						// 0 is tried. Any other failure in the outer block leaves success false.
						try {
							device = a_2.a(context);
						} catch (RuntimeException e) {
							 device = a_2.a(context, 0);
						}
						
						int deviceCount = c.a(context).a();
						devices = new a_2[deviceCount];
						for (int i = 0; i < deviceCount; i++)
							devices[i] = a_2.a(VibrationManager.this.context, i);
						
						// "-piezoerm.ivt" is chosen only when at least two devices are reported,
						// a(3) is 4 for index 0 and a(3) is 0 for index 1; otherwise
						// "-galaxy.ivt". For example, filePath "fx" usually becomes
						// "fx-galaxy.ivt".
						String suffix = c.a(context).a() >= 2 && a_2.a(context, 0).a(3) == 4
								&& a_2.a(context, 1).a(3) == 0 ? "-piezoerm.ivt" : "-galaxy.ivt";
									
						buffer = new IVTBuffer(readBytes(context, filePath+suffix));
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						
						// The listener is registered before the stored delay is applied. Both use
						// the default 60 when nothing is saved.
						prefs.registerOnSharedPreferenceChangeListener(delayListener);
						device.c(prefs.getInt(hapticsDelayKey, 60));

						success = true;
					} catch (Exception exp) {
					}

					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Runs on the main thread after the background work. The preferences are
					// forced on only on first launch, so a user's later choice is not overwritten.
					hapticsEnabled = success;
					if (hasHaptics() && SoloApp.isFirstLaunch()) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VibrationManager.this.context).edit();
						editor.putBoolean("EnableVibration", true);
						editor.putBoolean("Haptics_Enabled", true);
						editor.commit();
					}
				};
			}.execute();
		} else {
			VibrationManager.hapticsEnabled = false;
		}
  	}
	
	/**
	 * Each device object's a() is called and its slot cleared. Any throwable from these calls is
	 * ignored, so release never fails the caller; the device field itself is not cleared.
	 */
	public void release() {
		try {
			device.a();
			if (devices != null) {
				for (int i = 0; i < devices.length; i++) {
					if (devices[i] != null) {
						devices[i].a();
						devices[i] = null;
					}
				}
				devices = null;
			}
		} catch (Throwable t) { }
	}

	/**
	 * Uses the same key and default as setup, so a change to Haptics_Delay reaches the device at
	 * once.
	 */
	class DelayPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals(hapticsDelayKey))
				device.c(sharedPreferences.getInt(hapticsDelayKey, 60));
		}
	}
	
	public void playEffect(String effectName) {
		try {
			if (buffer != null) {
				// Which play call is used depends on whether device.b() is positive. An unknown
				// effect name or a playback failure is only logged.
				if (device.b() > 0) {
					device.b(buffer, buffer.a(effectName));
				} else {
					device.a(buffer, buffer.a(effectName));
				}
			}
		} catch (Throwable t) {
			logInfo(t.toString());
		}
	}
	
	private static File findFile(String path){
		File file = new File( path );
		if( file.exists() && file.canRead() ) {
			logInfo( "Found file " + file.getAbsolutePath());
		} else {
			logInfo( "File not found " + path );
			file = null;
		}
		return file;
	}

	/**
	 * Search order: an external-storage file named after the package plus the asset name, then the
	 * app's files directory, then the name as a path on its own. For example, package p and asset
	 * "fx.ivt" first tries <external>/p.fx.ivt. Null means none of these was readable.
	 */
	private static File findFileInContext(Context context, String assetName){
		File file = findFile(Environment.getExternalStorageDirectory().getAbsolutePath() + 
				File.separator + context.getPackageName() + "." + assetName);
		if (file == null || !file.exists()) {
			file = findFile(context.getFilesDir() + File.separator + assetName);
			if (file == null || !file.exists()) {
				file = findFile(assetName);
				if (file == null || !file.exists()) {
					file = null;
				}
			}
		}
		return file;
	}

	/**
	 * Falls back to the APK assets only when no readable file was found. Any failure, including a
	 * missing asset, gives null.
	 */
	private static InputStream openStream(Context context, String assetName){
		InputStream stream = null;

		try	{
			// Try extra file and asset
			File testFile = findFileInContext(context, assetName);
			if (testFile != null) {
				stream = new FileInputStream( testFile );
			} else {
				stream = context.getAssets().open(assetName);
				// Found files are already logged by findFile.
				logInfo((stream != null ? "Found asset " : "Asset not found ") +  assetName);
			}
		} catch (Throwable t) {
			stream = null;
		}

		return stream;
	}

	/**
	 * Sizes the array from available() and fills it with one read. Any failure, including a null
	 * stream from openStream, returns null, and try-with-resources closes whatever stream was
	 * opened.
	 */
	private static byte[] readBytes(Context context, String assetName){
		byte[] result = null;		
		try (InputStream stream =  openStream(context, assetName)) {
			result = new byte[ stream.available() ];
			stream.read(result);
		} catch (Throwable t) {
			result = null;
		}
		return result;
	}
	
	private static void logInfo(String str) {
		Log.i("VibrationManager", str);
	}
}
