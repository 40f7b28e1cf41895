/*
 * Turns accelerometer shakes into chord replays through one shared instance. start records in the
 * default preferences whether an accelerometer exists, applies the current strum setting, and
 * registers a listener so that later changes to StrumOnAccelerometer switch sensor listening on or
 * off. Each sensor event computes total acceleration in units of gravity. Above a threshold raised
 * by the shake sensitivity setting, it asks ChordPlayer to replay, at most once per 100 ms.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import java.util.List;

public class StrumSensor implements SensorEventListener
{
	public static StrumSensor instance = new StrumSensor();
	
	private SensorManager sensorManager;	
	private Sensor accelerometer;
	private long lastStrumTime;
	private Context context;
	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly; a listener referenced
	 * only locally could be collected.
	 */
	StrumPreferenceListener preferenceListener;
	
	public void start(Context context)
	{
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		// The availability flag is committed before setListening runs. setListening returns early
		// when no accelerometer was found.
		if (sensors.size() > 0){
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			editor.putBoolean("StrumOnAccelerometerAvailable", true);
		} else {
			accelerometer = null;
			editor.putBoolean("StrumOnAccelerometerAvailable", false);
		}
		
		editor.commit();
		setListening(SettingsActivity.AppSettings.instance.strumOnAccelerometer);
		
		preferenceListener = new StrumPreferenceListener();
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	@Override
	public void finalize(){
		sensorManager.unregisterListener(this);
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}
	public void setListening(boolean isListening){
		// Until start has run, both fields are null and this call has no effect.
		if (accelerometer == null || sensorManager == null){
			return;
		}
		if (isListening){
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		} else {
			sensorManager.unregisterListener(this);
		}		
	}
	

	class StrumPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Reads the new value straight from the preferences, treating a missing value as off.
			if (key.equals("StrumOnAccelerometer")){
				setListening(sharedPreferences.getBoolean("StrumOnAccelerometer", false));
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		
		x /= SensorManager.GRAVITY_EARTH;
		y /= SensorManager.GRAVITY_EARTH;
		z /= SensorManager.GRAVITY_EARTH;
		
		// A phone lying still reads about 1, since only gravity is measured. With shakeSensitivity
		// 20 the threshold is 1.3 + 0.2 = 1.5, so a reading of (0, 0, 1.6 g) triggers and (0, 0,
		// 1.0 g) does not.
		float gForce = x*x+y*y+z*z;
		gForce = (float) Math.sqrt(gForce);
		
		if (gForce > 1.3f + SettingsActivity.AppSettings.instance.shakeSensitivity/100f){			
			long now = System.currentTimeMillis();
			// The 100 ms gap keeps one shake, which spans several events at the game rate, from
			// replaying the chord many times.
			if (lastStrumTime + 100 <= now ){
				lastStrumTime = now;
				ChordPlayer.instance.replayChord();
			}
		}
	}
}
