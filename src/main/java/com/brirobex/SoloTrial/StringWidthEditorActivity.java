/*
 * Lets the user widen or narrow the dead zone between the strum area's string bins with a seek
 * bar. The bins are shown on screen, and each change redraws them at once. The chosen factor is
 * saved to preferences on pause. On resume, the guitar image matching the current key prefix is
 * loaded, mirrored in lefty mode.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

public class StringWidthEditorActivity extends BaseActivity
{
	private StrumArea strumArea;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.string_width_editor);
        
        // set the seek bar position and listener
        SeekBar widthAdjuster = (SeekBar)findViewById(R.id.width_adjuster);
        // The bar is inverted: progress = max - factor * 100. With a max of 50, a factor of 0.2
        // shows as 30, and moving the bar to 40 sets the factor to 0.1.
        final int max = widthAdjuster.getMax();
        strumArea = (StrumArea)findViewById(R.id.strumArea);
        strumArea.showBins = true;
        widthAdjuster.setProgress(max - (int)(100.0 * SettingsActivity.AppSettings.instance.stringDeadZoneFactor));
        widthAdjuster.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// The shared settings object is updated live, so the redraw uses the new factor
				// straight away.
				SettingsActivity.AppSettings.instance.stringDeadZoneFactor = (max - progress) / 100f;
				strumArea.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			}
    	});
	}
	
	@Override
	public void onAfterResume()
	{
		// Reloaded on every resume, so a key prefix or lefty setting changed elsewhere is
		// reflected.
		setStringImage(StringWidthEditorActivity.this, ChordPlayer.keyPrefix);
	}
	
	@Override
	public void onBeforePause()
	{
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Persisted only here, so a change is kept only if the activity pauses.
		editor.putFloat("StringDeadZoneFactor", SettingsActivity.AppSettings.instance.stringDeadZoneFactor);
    	editor.commit();
	}
	
	/** Sets the appropriate image onto the imageView based on the key prefix */
	public void setStringImage(Context context, char keyPrefix)
	{
		int id;
		// Unknown prefixes fall back to the acoustic image, the same as 't'.
		switch (keyPrefix)
		{
		case 't':
			id = R.drawable.acoustic;
			break;
		case 'f':
		case 'v':
			id = R.drawable.electric;
			break;
		case 'c':
			id = R.drawable.classical;
			break;
		case 'r':
			id = R.drawable.electric12;
			break;
		default:
			id = R.drawable.acoustic;
		};
		
		// Any failure, such as a drawable that is not a BitmapDrawable, is only logged, and the
		// old image stays.
		try
		{
			((BitmapDrawable)strumArea.getDrawable()).getBitmap().recycle(); // garbage collection hint
			Bitmap b = BitmapFactory.decodeResource(getResources(), id);
			if (SettingsActivity.AppSettings.instance.leftyMode)
			{
				Matrix matrixFlip = new Matrix();
				// A horizontal scale of -1 mirrors the image left to right; the unmirrored source
				// is recycled once the copy exists.
				matrixFlip.preScale(-1.0f, 1.0f);
				Bitmap mirrored = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrixFlip, false);
				b.recycle();
				b = mirrored;
			}
			strumArea.setImageBitmap(b);
		}
		catch(Exception e)
		{    		
			e.printStackTrace();
		}
	}
}
