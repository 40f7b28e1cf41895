/*
 * A preference dialog with two seek bars for music and guitar volume, on a 0 to 100 scale. Opening
 * it loads the current settings into the bars, and closing it with the positive button writes both
 * values to default preferences as fractions. Cancelling leaves the stored values unchanged.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class VolumePreferences extends DialogPreference 
{
	Context appContext;
	SeekBar musicSeekBar;
	SeekBar guitarSeekBar;
	AudioManager audioManager;
	
	public VolumePreferences(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
    	appContext = context.getApplicationContext();
    	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public VolumePreferences(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
    	appContext = context.getApplicationContext();
    	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

    @Override 
    protected View onCreateDialogView() 
    {
	    // References are kept for onClick and onDialogClosed; the dialog view is built when
	    // super.onClick shows the dialog.
	    View view = super.onCreateDialogView();
	    musicSeekBar = (SeekBar)view.findViewById(R.id.volume_music);
	    guitarSeekBar = (SeekBar)view.findViewById(R.id.volume_guitar);
	    return view;
    }

    @Override
    protected void onClick() 
    {
	    super.onClick();
	    // Example: a stored volume of 0.75 shows as progress 75.
	    musicSeekBar.setProgress((int)(SettingsActivity.AppSettings.instance.musicVolume * 100));
	    guitarSeekBar.setProgress((int)(SettingsActivity.AppSettings.instance.guitarVolume * 100));
    }

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = settings.edit();
			// Only the preferences are written here; the in-memory settings are not updated by
			// this class.
			editor.putFloat("MusicVolume", musicSeekBar.getProgress() / 100f);
			editor.putFloat("GuitarVolume", guitarSeekBar.getProgress() / 100f);
	    	editor.commit();
		}
	}
}
