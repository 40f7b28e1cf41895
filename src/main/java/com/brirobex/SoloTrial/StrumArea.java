/*
 * Maps touches on a guitar image to six strings and plucks each string as a finger enters its bin.
 * On first draw, the measured width is split into six bins. On every touch event, each pointer's
 * batched history and its current position go through handleTouch, which rejects points outside
 * the vertical range or inside a bin's dead zone. It plucks only when a pointer reaches a bin
 * different from the last one it hit. pluckString plays the sound, flashes an animated string view
 * and vibrates. The bins can also be drawn as coloured bands for the width editor.
 */
package com.brirobex.SoloTrial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/** Area which provides choice of strings to be strummed and segments
 * the touch area using the string bins.
 */
public class StrumArea extends ImageView implements View.OnTouchListener
{
	/**
	 * Effect names passed to the vibration manager, indexed by the sounding string index.
	 */
	private static final String[] STRING_NAMES = {"String6", "String5", "String4", "String3", "String2", "String1"};
	
	/** Dimensions of the view as whole (including padding) */
	float width;
	public boolean showBins = false;
	
	/** Dimensions of the view as whole (including padding) */
	float height;
    /**
     * Right edge of each of the six bins in view pixels, null until the first draw.
     */
    float binEdges[]; 
    View stringViews[];
    float topOffset;
    float bottomOffset;
    /**
     * Bottom margin in pixels subtracted from the variable-volume range.
     */
    private final float edgeMargin = DeviceUtils.dpToPx(50.0f);
    Paint stringPaints[];
    /**
     * Last bin hit by each pointer id 0 to 9, or -1; pointers with larger ids are ignored.
     */
    int pointerStrings[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private Vibrator vibrator;
    private VibrationManager vibrationManager;
    private float currentAlpha = 1.0f;
    
    interface TouchPointerAccessor
    {
    	public abstract float getX(MotionEvent event, int pointer, int historyIndex);
    	public abstract float getY(MotionEvent event, int pointer, int historyIndex);
    	public abstract int getPointerCount(MotionEvent event);
    	public abstract int getPointerId(MotionEvent event, int pointer);
    }
    
    /**
     * Reads each pointer's own history on multi-touch platforms.
     */
    @SuppressLint("NewApi")
    class HistoricalTouchAccessor implements TouchPointerAccessor
    {
    	@Override
		public float getX(MotionEvent event, int pointer, int historyIndex) 
		{
			return event.getHistoricalX(pointer, historyIndex);
		}
    	
    	@Override
		public float getY(MotionEvent event, int pointer, int historyIndex) 
    	{
			return event.getHistoricalY(pointer, historyIndex);
		}
    	
    	@Override
		public int getPointerCount(MotionEvent event) 
    	{
			return event.getPointerCount();
		}
    	
    	@Override
		public int getPointerId(MotionEvent event, int pointer) 
    	{
			return MotionEventCompat.getPointerId(event, pointer);
		}
    }
    
    /**
     * Single-touch fallback: one pointer with id 0, whose history is read without a pointer index.
     */
    class LegacyTouchAccessor implements TouchPointerAccessor
    {
		@Override
		public float getX(MotionEvent event, int pointer, int historyIndex) 
		{
			return event.getHistoricalX(historyIndex);
		}
		@Override
		public float getY(MotionEvent event, int pointer, int historyIndex) 
		{
			return event.getHistoricalY(historyIndex);
		}
		@Override
		public int getPointerCount(MotionEvent event) 
		{
			return 1;
		}
		@Override
		public int getPointerId(MotionEvent event, int pointer) 
		{
			return 0;
		}
    }
    
    /**
     * Chosen once per view from the platform level.
     */
    TouchPointerAccessor touchTracker = DeviceUtils.isApiAtLeast(Build.VERSION_CODES.ECLAIR) ? new HistoricalTouchAccessor() : new LegacyTouchAccessor();
    
	public StrumArea(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		if (!this.isInEditMode())
			vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public StrumArea(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		if (!this.isInEditMode())
			vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void setTopOffset(float offset)
	{
		topOffset = offset;
	}
	
	public void setBottomOffset(float offset)
	{
		// Converts a distance from the bottom into a y limit, using the current height.
		bottomOffset = this.getHeight() - offset;
	}
	
	public void setVibrationManager(VibrationManager vibrationManager)
	{
		this.vibrationManager = vibrationManager;
	}
	
	/** Computes areas corresponding to each string */
    public void initStringBins(Canvas canvas)
    {
		// Resets both vertical limits to the full height, so offsets set before the first draw are
		// overwritten.
		binEdges = new float[6];
		stringPaints = new Paint[6];
		topOffset = 0;
		bottomOffset = height;

		int binX = (int)width;
		// A 10 px margin on each side, then six equal bins. Example: width 620 gives a bin width
		// of 100 and edges at 110, 210, up to 610.
		float binWidth = (binX - 20.0f) / 6.0f;
		float curEdge = 10.0f + binWidth;
		for (int i = 0; i < 6; i++)
		{
			binEdges[i] = curEdge;
			curEdge += binWidth;
			Paint paint = new Paint();
			// The colour runs from green for bin 0 to blue-green for bin 5 (0,45,210), drawn at
			// alpha 100.
			paint.setColor(Color.rgb(0, 255 - i * 42, i * 42));
			paint.setAlpha(100);
			stringPaints[i] = paint;
		}
		
		// Touch handling starts only once the bins exist.
		setOnTouchListener(this);
		setupStringAnimations(binX);
    }
    
    float[] getBins()
    {
    	return binEdges;
    }

    void setupStringAnimations(float width)
    {
        // image proportions to image width
        float unalteredProportions[] = {0.1f, 0.2625f, 0.41875f, 0.575f, 0.7375f, 0.896875f};
        // Landscape mode uses a slightly shifted set of string positions.
        float alteredProportions[] = {0.10208333f, 0.2625f, 0.42083332f, 0.57708335f, 0.7395833f, 0.9f};
        float proportions[];
        if (SettingsActivity.AppSettings.instance.landscapeMode)
        	proportions = alteredProportions;
        else
        	proportions = unalteredProportions;

		int imageWidth = BitmapFactory.decodeResource(this.getResources(), R.drawable.s4).getWidth();
		float halfWidth = imageWidth / 2f;
        View[] views = new View[6];
		for (int j = 0; j < 6; j++)
		{
			ViewParent view = this.getParent();
			// Assumes the ids string1 to string1+5 are consecutive and live in the parent layout.
			View curView = ((View)view).findViewById(R.id.string1 + j);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)curView.getLayoutParams();
			float edge = proportions[j];
			// Centers each string image on its string. Example: width 640, proportion 0.1 and a 20
			// px image give a left margin of 54.
			int diff = (int)(edge * width - halfWidth);
			lp.setMargins(diff, 0, 0, 0);
			views[j] = curView;
		}
		
		stringViews = views;
		this.requestLayout();
    }
    
    void fadeTo(final float alpha)
    {
		// Starts from the last target alpha rather than the current on-screen value.
		Animation fade = new AlphaAnimation(currentAlpha, alpha);
		fade.setDuration(300);
		this.setAlpha((int)(255 * currentAlpha));
		this.setVisibility(View.VISIBLE);
		fade.setAnimationListener(new Animation.AnimationListener() 
		{
			public void onAnimationEnd(Animation animation) 
			{
				// The final alpha and visibility are applied when the animation ends; a target of
				// 0 hides the view.
				StrumArea.this.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
				StrumArea.this.setAlpha((int)(255 * alpha));
			}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationStart(Animation animation) {}
		});
		currentAlpha = alpha;
		this.startAnimation(fade);
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Stored for initStringBins, which runs on the next draw.
		width = this.getMeasuredWidth();
		height = this.getMeasuredHeight();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// Bins are built lazily here, because a measured width exists only by the first draw.
		if (binEdges == null)
			initStringBins(canvas);
		
		if (showBins)
		{
			float[] bins = this.binEdges;
			float height = this.height;
			// Each band spans a bin minus the dead zone on both sides, using the same bounds as
			// handleTouch.
			float prevEdge = 10.0f + (bins[1] - bins[0]) * SettingsActivity.AppSettings.instance.stringDeadZoneFactor;
			Paint[] paints = this.stringPaints;
			for (int i = 0; i < 6; i++) 
			{
				canvas.drawRect(prevEdge, 0, bins[i] - (bins[1] - bins[0]) * SettingsActivity.AppSettings.instance.stringDeadZoneFactor, height, paints[i]);
				prevEdge = bins[i] + (bins[1] - bins[0]) * SettingsActivity.AppSettings.instance.stringDeadZoneFactor;
			}
		}
	}

    public void pluckString(int index, float volume)
    {
		ChordPlayer chordPlayer = ChordPlayer.instance;
		// the sounding string is mirrored in lefty mode, the animated view is not
		int stringIndex = index;
		if (SettingsActivity.AppSettings.instance.leftyMode)
		{
			// Example: bin 0 sounds string 5 in lefty mode.
			stringIndex = 6 - index - 1;
		}
		if (chordPlayer.isStringMuted(stringIndex))
			return;
		
		chordPlayer.playString(stringIndex, volume);
		if (SettingsActivity.AppSettings.instance.animateStrings)
		{
			final View stringView = stringViews[index];
    		AnimationDrawable stringAnimation= (AnimationDrawable)stringView.getBackground();
    		stringView.setVisibility(View.VISIBLE);
			stringAnimation.setVisible(true, true);
			// Hides the flashed string view again after 350 ms.
			stringView.postDelayed(new Runnable() 
			{
				public void run() 
				{
					stringView.setVisibility(View.INVISIBLE);
				}
			}, 350);
		}

		if (!SettingsActivity.AppSettings.instance.enableVibration)
			return;
		
    	try
		{
    		// Haptic effects are used only if enabled both in settings and globally; otherwise a
    		// 25 ms vibration is used.
    		if (SettingsActivity.AppSettings.instance.hapticsEnabled && (vibrationManager != null) && VibrationManager.hapticsEnabled)
    			vibrationManager.playEffect(STRING_NAMES[stringIndex]);
    		else
    			vibrator.vibrate(25);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// After any vibration failure, vibration is turned off for the rest of the session.
			SettingsActivity.AppSettings.instance.enableVibration = false;
		}
    }

	@Override
    public boolean onTouch(View v, MotionEvent event)
    {
           // Masked action so that pointer-down and pointer-up events of any pointer fall into the
           // cases below.
           int action = MotionEventCompat.getActionMasked(event);
           // Strums are handled only while ChordPlayer.instance.ready is true.
           if (ChordPlayer.instance.ready)
           {
        	   TouchPointerAccessor tracker = touchTracker;
        	   switch (action)
    	       {
                   case MotionEvent.ACTION_DOWN:
                   case MotionEvent.ACTION_POINTER_DOWN:
                   case MotionEvent.ACTION_MOVE:
                   {
                       int historyIndex=0;
                       int pointerCount=0;
                       // Replays batched historical samples first, then the current position of
                       // each pointer.
                       for (int h = event.getHistorySize(); historyIndex < h;)
                       {
                            // Replaying history lets a fast swipe that crosses several bins within
                            // one batched event pluck each of those strings.
                            pointerCount = tracker.getPointerCount(event);
                            for (int i = 0; i < pointerCount; i++)
                            {
                            	int pointerId = tracker.getPointerId(event, i);
                            	float x = tracker.getX(event,i,historyIndex);
                            	float y = tracker.getY(event,i,historyIndex);
                  		        handleTouch(x, y, pointerId);
                            }
                            historyIndex++;
                       }
                       
                       pointerCount = tracker.getPointerCount(event);
                       for (int i = 0; i < pointerCount; i++)
                       {
                           int pointerId = tracker.getPointerId(event, i);
                           float x = MotionEventCompat.getX(event, i);
                           float y = MotionEventCompat.getY(event, i);
                           handleTouch(x, y, pointerId);
                       }
                       break;
                   }
                   case MotionEvent.ACTION_UP:
                   case MotionEvent.ACTION_POINTER_UP:
                   {
                	   int index = MotionEventCompat.getActionIndex(event);
                	   int pointerId = tracker.getPointerId(event, index);
                	   // Clearing the pointer's last bin lets the next touch by that id pluck the
                	   // same string again.
                	   if (pointerId < pointerStrings.length)
                		   pointerStrings[pointerId] = -1;
                	   break;
                   }
                   default: break;
           		}
           }
           // Events are always consumed, even while the player is not ready.
           return true;
    } 
   
	void handleTouch(float x, float y, int pointer)
	{
 	   if (pointer >= pointerStrings.length)
 		   return;
 	   
 	   float[] bins = binEdges;
 	   // Points above topOffset or below bottomOffset are ignored.
 	   if ((y < topOffset) || (y > bottomOffset))
 		   return;
 	   
 	   int index = -1;
 	   // Picks the first bin whose right edge is at or beyond x; x past the last edge leaves -1
 	   // and is ignored.
 	   for (int iter = 0; iter < 6; iter++)
 	   {
 		   if (x <= bins[iter])
 		   {
 			   index = iter;
 			   break;
 		   }
 	   }
 	   // Example: bin width 100 and factor 0.2 give delta 20, so bin 1 (edges 110 and 210) accepts
 	   // only 130 < x < 190.
 	   float delta = (bins[1] - bins[0]) * SettingsActivity.AppSettings.instance.stringDeadZoneFactor;
 	   float prevEdge;
 	   if (index != -1)
 	   {
 		   prevEdge = (index == 0) 
 		   	   ? 10.0f + delta
 			   : bins[index - 1] + delta;
		   float nextEdge = bins[index] - delta;
		   // Points on or within the dead zone are dropped without changing the pointer's last
		   // bin.
		   if (!((x > prevEdge) && (x < nextEdge)))
			   return;
 	   }
 	   
 	   // A pointer sliding within one bin plucks its string only once.
 	   if (!(index == -1) && !(index == pointerStrings[pointer]))
 	   {
 		   // Volume grows toward the bottom. Example: top 0, bottom 1000 and margin 150 make y =
 		   // 425 give 0.5; it passes 1 within the last margin before being scaled by the guitar
 		   // volume.
 		   float volume = (SettingsActivity.AppSettings.instance.variableVolume)
			   ? (y - topOffset) / (bottomOffset - edgeMargin - topOffset)
			   : 1f;
 		   volume *= SettingsActivity.AppSettings.instance.guitarVolume;
 		   pointerStrings[pointer] = index;
 		   pluckString(index, volume);
 	   }
	}
}
