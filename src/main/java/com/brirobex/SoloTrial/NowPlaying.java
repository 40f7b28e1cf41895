package com.brirobex.SoloTrial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

/**
 * The NowPlaying class controls the music playing mechanism of the app. There 
 * is a MediaController class that handles pause, fwd, rewind play functionality.
 * Various methods are provided here to link the MediaController to the UI widgets
 * and app Activities. This class is strategically between them.
 */
public class NowPlaying extends TextView {

	/**
	 * NowPlaying to MP3 player controller interface.
	 */
	private ControllablePlayer player;
	
	/**
	 * Reference to controllable player object to seek, pause, play, etc.
	 */
	private MediaController mediaController;
	
	/**
	 * Reference to currently running application.
	 */
	private Context appContext;

	/**
	 * Listener for settings events. Host this listener because the event handler
	 * needs to access host class variables. 
	 */
	VolumeChangeListener preferenceListener;
	
	public NowPlaying(Context context) {
		super(context);
	}

	public NowPlaying(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NowPlaying(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Instances can't be hooked up until an Activity context is available.
	 * This initialization glues together various classes for appropriate 
	 * functionality.
	 * 
	 * @param context Application context object.
	 */
	public void initController(Context context){

		// The application context outlives the Activity and is used to register and unregister the
		// preference listener.
		this.appContext = context.getApplicationContext();
		player = new ControllablePlayer();
		mediaController = new MediaController(context);
		mediaController.setAnchorView(this);
		mediaController.setMediaPlayer(player);

		/*
		 * Hide one of the media controller's navigation buttons by walking
		 * its view tree.
		 */
		try{
			// The child positions follow the platform MediaController layout. If it differs, a
			// cast or null throws, and the button simply stays visible.
			ViewGroup vg1 = (ViewGroup)mediaController.getChildAt(0);
			ViewGroup vg2 = (ViewGroup)vg1.getChildAt(1);
			View prev = vg2.getChildAt(5);
			if(prev!=null) prev.setVisibility(View.GONE);
		}catch(Exception ex){/* ignored if the layout differs */}
	
		//Handle of touch events on the music player.
		this.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the title shows the controls and is consumed.
				mediaController.show();
				return true;
			}
		});

	}
	
	/**
	 * Sets the view the media controller is anchored to.
	 */
	public void setAnchorView(View anchorView){	
		mediaController.setAnchorView(anchorView);
	}
	
	@Override
	public void finalize(){
		player.release();

		// The listener is registered on appContext, so it must be unregistered there too.
		if(appContext!=null)
			PreferenceManager.getDefaultSharedPreferences(appContext)
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	/**
	 * Pauses the music track if it is playing. No resources are
	 * deallocated here.
	 */
	public void pausePlayback(){
		if(player.isPlaying()){
			player.pause();
		}
	}

	/**
	 * MediaController.MediaPlayerControl to Android MediaPlayer interface
	 */
	private class ControllablePlayer  extends MediaPlayer implements MediaController.MediaPlayerControl {
		@Override
		public int getBufferPercentage() {
			// The media source is read whole from a URI, so buffering always reports complete.
			return 100;
		}
		@Override
		public boolean canPause() {
			return true;
		}
		@Override
		public boolean canSeekBackward() {
			return true;
		}
		@Override
		public boolean canSeekForward() {
			return true;
		}
	}

	/**
	 * @param uri URI object that points to a particular song
	 * @param context Activity context for creating songs from the currently running app.
	 */
	public void loadTrack(Uri uri, Activity context) {
		
		Cursor c= null;
		try {
			MediaPlayer mediaPlayer = player;

			//Set up a Volume control observer...
			if(preferenceListener==null){
				preferenceListener = new VolumeChangeListener();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(appContext);
				settings.registerOnSharedPreferenceChangeListener(preferenceListener);
			}
			// reset() lets the same player take a new data source. prepare() is synchronous and
			// blocks until the track is ready.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(context, uri);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(SettingsActivity.AppSettings.instance.musicVolume, SettingsActivity.AppSettings.instance.musicVolume);
			
			String title = context.getString(R.string.np_no_music_selected);
			c = context.getContentResolver().query(uri, null, null, null, null);
			// With no row, the view is hidden but still gets the placeholder title. A failed query
			// lands in the catch below.
			if(c.moveToFirst()){
				title = c.getString(c.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
				setVisibility(VISIBLE);
			}else{
				setVisibility(GONE);
			}
			setText(title);

		} catch (Exception e) {
			e.printStackTrace();
			// The previous track's title no longer applies.
			setText(R.string.np_no_music_selected);
		}
		// The cursor is closed after the try, so it is also released when loading fails.
		try{ if(c!=null) c.close(); }catch(Exception e2){}
	}

	/**
	 * VolumeChangeListener applies music volume preference changes
	 * to the player.
	 */
	class VolumeChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences s, String key) {

			if(key.equals("MusicVolume")){
				// The default of 0.75 applies when the key has been removed. The same level goes
				// to both channels.
				float volume = s.getFloat("MusicVolume", 0.75F);
				player.setVolume(volume,volume);
			}
		}
	}
}
