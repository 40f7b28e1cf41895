package com.brirobex.SoloTrial;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * MultiTouchController is where all the multi-touch action is handled in the
 * strum area. It keeps a running average position for each finger, matches
 * touch positions to fingers, and defers pluck events to the StrumArea
 * instance. Touches outside the strum area are handed to registered views.
 */
public class MultiTouchController extends View implements View.OnTouchListener {
	/**
	 * Every per-pointer array below is indexed directly by pointer id or index and holds exactly
	 * this many entries, so the array literals must grow with this constant.
	 */
	final static int MAX_FINGERS = 12;
	int topOffset;
	int bottomLimit;
	StrumArea strumArea;
	float[] pointerX = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	float[] pointerY = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	int[] pointerBins = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	int[] pointerCounts = new int[MAX_FINGERS];
	/**
	 * An anchor of 0 means the finger has none: lifting a pointer resets it to 0, and
	 * recordPositions tests for non-zero before matching touches against it.
	 */
	float[] pointerAnchors = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * An anchored finger outside the strum area only plays when the nearest touch lies within this
	 * many pixels of its anchor.
	 */
	final float snapDistance = DeviceUtils.dpToPx(10.0F);
	/**
	 * ACTION_MOVE samples are dropped when an anchored finger is closer than this in x to the
	 * first pointer.
	 */
	final float touchSlop = DeviceUtils.dpToPx(3.0F);

	ArrayList<View> frontViews;
	ArrayList<View> backViews;

	public MultiTouchController(final Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}
	public MultiTouchController(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachStrumArea(StrumArea s) {
		strumArea = s;
		this.setOnTouchListener(this);
		this.topOffset=0;
		// Until setBottomOffset runs, no touch counts as below the strum area.
		this.bottomLimit=100000; //just a big number
	}

	public void clearViewLists(){
		if(frontViews!=null)frontViews.clear();
		if(backViews!=null)backViews.clear();		
	}

	public void addTargetView(boolean front, View v){

		if(front){
			if(frontViews==null)frontViews = new ArrayList<View>();
			frontViews.add(v);			
		}else{
			if(backViews==null) backViews = new ArrayList<View>();
			backViews.add(v);
		}
	}

	/** 
	 * Set the offset that enables handoff of a touch event to a subview.
	 * 
	 * @param offset The pixel Y coordinate above which touches are handed off
	 * to another view. Anything below this point belongs to the strum area.
	 */
	public void setTopOffset(int offset){
		topOffset=offset;
	}

	public void setBottomOffset(int offset){
		int height =  getResources().getDisplayMetrics().heightPixels; 
		// This is a raw screen coordinate measured up from the display bottom. For example, a 1920
		// px display and an offset of 200 give a limit of 1720.
		bottomLimit=height - offset;
	}

	/** 
	 * Update internal arrays with sampled touch coordinates. Process touches
	 * as they occur over historical values.
	 * 
	 * @param event MotionEvent with individual finger data.
	 * @param processHistory Whether the event is from the historical data.
	 * @param iHistIndex Index of data into the history.
	 */
	public void recordPositions(MotionEvent event, boolean processHistory, int iHistIndex) {
		int fingerCount = event.getPointerCount();
		float averages[] = pointerAnchors;
		float x[] = pointerX;
		float y[] = pointerY;

		//Store off all the pointer coordinates, either historical or current.
		for (int iPointer = 0; iPointer < fingerCount; iPointer++) {
			// The x and y arrays are filled by pointer index, while anchors, counts and bins are
			// looked up by pointer id.
			x[iPointer] = processHistory ? event.getHistoricalX(iPointer, iHistIndex) : event.getX(iPointer);
			y[iPointer] = processHistory ? event.getHistoricalY(iPointer, iHistIndex) : event.getY(iPointer);
		}

		//If an anchored finger is within the touch slop of the first finger, 
		//just bail out to avoid spurious movements from accidental touches.
		if(event.getAction() ==  MotionEvent.ACTION_MOVE){
			for(int i=1; i<fingerCount; i++){
				int id = event.getPointerId(i);
				if(averages[id]!=0){
					float xDeltaFirst2Fingers =Math.abs(x[0]-x[i]); 
					if(xDeltaFirst2Fingers<touchSlop) return;
				}
			}
		}

		if (fingerCount == 1) {
			//A single touch maps directly to its own position.
			int id = event.getPointerId(0);
			boolean processed = 
					handleStrumBin(event, event.getAction(), x[0], y[0], id);
			updateRunningAverage(x[0], y[0], id, averages, processed);
		}else{ 
			//Match multiple touch positions to fingers.
			boolean[] fingerMatched = new boolean[MAX_FINGERS];
			boolean[] posMatched = new boolean[MAX_FINGERS];

			//Step 1: Handle touches above or below the strum area. A finger that
			//already has an anchor takes the nearest touch position, and is only
			//processed if that position is within the snap distance.
			for(int i=0; i<fingerCount; i++ ){
				
				float newX = x[i];
				float newY = y[i];
				int id = event.getPointerId(i);
				
				if (newY<topOffset || newY > bottomLimit){
					//Find the touch position nearest to this finger's anchor.
					if(averages[id]!=0){
						float minDelta = Math.abs(newX - averages[id]);
						int finger = i;
						for(int f=0; f<fingerCount; f++){
							if(f!= i){
								float comparativeX = x[f];
								float comparativeDelta = Math.abs(comparativeX - averages[id]);
								if (comparativeDelta < minDelta){
									minDelta=comparativeDelta;
									newX = comparativeX;
									finger = f;
								}
							}
						}
						// Past the snap distance the finger does not play, but it and its position
						// are still marked matched, so step 2 never reassigns them.
						if(minDelta<snapDistance){
							boolean stringDetected = handleStrumBin(event, event.getAction(), newX, newY,id);
							updateRunningAverage(newX,newY, id,averages,stringDetected);
						}
						fingerMatched[id]=true;
						posMatched[finger]=true;					
					}else{
						boolean stringDetected = handleStrumBin(event, event.getAction(), newX, newY,id);
						updateRunningAverage(newX,newY, id,averages,stringDetected);
						fingerMatched[id]=true;
						posMatched[i]=true;
					}
				}
			}

			//Step 2: Each remaining finger takes the closest unused touch position.
			//Finger pointer swap is not handled.
			for(int i=0; i<fingerCount; i++ ){
				
				int id = event.getPointerId(i);
				if(!fingerMatched[id]){
					float newY = y[i];
					float newX=0; 
					// This starting value is larger than any on-screen distance. If every position
					// is already taken, newX stays 0 and finger stays i.
					float minDelta=1000*1000*1000;
					int finger = i;
					//Find the nearest unused touch position.
					for(int f=0; f<fingerCount; f++ ){
						if(!posMatched[f]){
							float comparativeX = x[f];
							float comparativeDelta = Math.abs(comparativeX - averages[id]);
							if (comparativeDelta < minDelta){
								minDelta=comparativeDelta;
								newX = comparativeX;
								finger = f;
							}
						}
					}
					boolean stringDetected = handleStrumBin(event, event.getAction(), newX, newY,id);
					updateRunningAverage(newX,newY, id,averages,stringDetected);
					fingerMatched[id]=true;
					posMatched[finger]=true;
				}
			}
		}
	}

	/**
	 * Keep track of finger travel using a cumulative running average of the
	 * x-coordinate. The sample count is reset when the finger goes down, and
	 * the anchor is cleared when it goes up.
	 * 
	 * @param newX Finger position's new x-coordinate.
	 * @param newY Finger position's new y-coordinate.
	 * @param index Index of the finger.
	 * @param averages Array of anchor points relative to finger index.
	 * @param stringDetected Whether string playing just occurred.
	 */
	public void updateRunningAverage(float newX, float newY, int index, 
			float [] averages, boolean stringDetected){
		//Incremental mean: avg += (sample - avg) / count
		pointerCounts[index]++;
		// Because onTouch resets the count on down, the first sample gives count 1 and moves the
		// anchor straight to x. For example, anchor 100 with count 1 and a sample of 130 gives
		// count 2 and anchor 115.
		float diff = newX - averages[index];
		averages[index] += diff / pointerCounts[index];
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{

		try{
		     
			if(ChordPlayer.instance.ready){
			// Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP reach their
			// cases.
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				//Reset the sample count for the newly added pointer.
			case MotionEvent.ACTION_MOVE:

				if(action != MotionEvent.ACTION_MOVE){
					// The bits above ACTION_POINTER_ID_SHIFT hold the index of the pointer that
					// changed, which is 0 for ACTION_DOWN and ACTION_UP.
					int iPointer = ((event.getAction() >>> MotionEvent.ACTION_POINTER_ID_SHIFT));
					pointerCounts[iPointer] = 0;
				}

				//Fall through and update positions.
				final int iHistorySize = event.getHistorySize();
				// Batched history samples are replayed oldest first, and only then the current
				// ones, so a fast swipe still crosses every bin in order.
				for (int iHistIndex = 0; iHistIndex < iHistorySize; iHistIndex++) {

					recordPositions(event,true,iHistIndex);
				}
				recordPositions(event, false, -1); //passes current coords

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				//step 1: clear out the bin of the lifted pointer
				int iPointer = event.getPointerId(event.getAction() >>> MotionEvent.ACTION_POINTER_ID_SHIFT);
				// With the bin cleared, the next touch in any bin plucks again, including the same
				// string.
				pointerBins[iPointer]=-1;
				//step 2: clear out the pointer anchor
				pointerAnchors[iPointer]=0;
				break;
			}
			}
			
		}catch(Exception ex){ /* touch errors are ignored */ }
		// Always consuming the event keeps the rest of the gesture coming to this listener.
		return true;
	}


	/**
	 * Call down to the strum area to play a particular string. If the touch
	 * is above or below the strum area, the event is handed off to the
	 * registered views instead. When variable volume is enabled, the volume
	 * of the pluck depends on the height of the touch within the strum area.
	 * 
	 * @param event MotionEvent from the current strum action.
	 * @param action Android type for the specific pointer action.
	 * @param x Pointer location's x value.
	 * @param y Pointer location's y value.
	 * @param id Finger id (pointer index) maintained by Android.
	 * @return true if string plucking occurred or a view took the touch, false otherwise.
	 */
	boolean handleStrumBin(MotionEvent event, int action, float x, float y, int id){
		boolean stringPlucked = false;
		
		StrumArea area = strumArea;
		float[] bins = area.getBins();
		if(bins==null) return false;
		
		// y is view-local and is compared with topOffset, while bottomLimit is compared with the
		// raw screen y it was computed from.
		if(y < topOffset || (int)event.getRawY() > bottomLimit){
			stringPlucked = dispatchTouch(event, (y < topOffset) ? true : false); //send toward frontViews if y above strumarea.
			return stringPlucked;
		}
		else{

			float height = area.height;

			int iString = -1;
			// Bins are right-hand edges in ascending x, and the first edge at or beyond x names
			// the string. An x past bins[5] leaves -1, and nothing plays.
			for(int i=0; i<6; i++) {
				if(x <=bins[i]){ 
					iString = i;
					break; 
				} 
			}
			//Bins represent the right-hand wall of a given string. The width calculation is to find
			//the space between any two strings, and the deadzone factor creates localized areas
			//where strings should never play per the calculated region.
			float width = bins[1]-bins[0];
			// For example, bins spaced 100 px apart with a factor of 0.1 give a 10 px dead zone,
			// so the string whose bin spans 100 to 200 plays only for 110 < x < 190.
			float deadzone = SettingsActivity.AppSettings.instance.stringDeadZoneFactor*width;

			//The first string has no bin to its left, so its left edge starts at 10.
			boolean deadZoned;  
			if(iString==-1){
				deadZoned = false;}
			else{
				float leftBinEdge = iString ==0 ? 10+deadzone : bins[iString-1]+deadzone; 
				float rightBinEdge = bins[iString]-deadzone;
				deadZoned = (x >= rightBinEdge || x <= leftBinEdge);
			}

			if(!deadZoned && iString!=-1){
				//A string is only plucked when the pointer moves into a different bin.
				if(iString!=pointerBins[id]){
					float pickHeightFactor = 1;
					// The factor runs from 0 at the view top to 1 at its bottom. For example, y
					// 300 in a 600 px area halves the volume.
					if(SettingsActivity.AppSettings.instance.variableVolume) pickHeightFactor = y / height;

					float strumVolume = pickHeightFactor * SettingsActivity.AppSettings.instance.guitarVolume;
					pointerBins[id]=iString;	

					area.pluckString(iString, strumVolume);
					stringPlucked = true;
				}
			}
		}
		
		return stringPlucked;
	}


	Rect hitRect=new Rect();
	View activeView;

	/**
	 * If the strum leaves the strum area, forward the event as a down event
	 * to the view under the touch. The last view touched is checked first.
	 * 
	 * @param event Standard MotionEvent object.
	 * @param bFront If the event is over front or background element.
	 * @return true if a view object was touched, false otherwise.
	 */
	boolean dispatchTouch(MotionEvent event, boolean bFront){
		boolean touchUsed = false;
		Rect r = hitRect;

		View av = activeView;

		boolean dispatchDown = (event.getAction()==MotionEvent.ACTION_DOWN) 
				|| (event.getAction()==MotionEvent.ACTION_POINTER_DOWN) ;
		// Each forwarded sample is recast as ACTION_DOWN, so target views see a fresh press every
		// time.
		MotionEvent downEvent = MotionEvent.obtainNoHistory(event); 
		downEvent.setAction(MotionEvent.ACTION_DOWN);

		// The touch counts as used whenever it stays inside the last view, even when nothing is
		// redispatched to it.
		if(av != null){
			av.getGlobalVisibleRect(r);
			if(r.contains((int)event.getRawX(), (int)event.getRawY())){
				if(av.getId()==R.id.now_playing) activeView.dispatchTouchEvent(downEvent);
				try{
					ChordBoxBtn cb = (ChordBoxBtn)activeView;
					// The cast throws for anything that isn't a ChordBoxBtn, and the exception is
					// swallowed. Only a down event on that one chordSignature is forwarded.
					if(dispatchDown && cb.chordSignature.equals(">>>>>>")) activeView.dispatchTouchEvent(downEvent);
				}catch(Exception ex){} 
				return true;
			}
		}

		ArrayList<View> list =  bFront ? frontViews : backViews;
		if(list==null){
			return touchUsed;
		}

		for(int iView=0, nViewCount = list.size(); iView<nViewCount ; iView++) {
			View v  = list.get(iView);
			v.getGlobalVisibleRect(r);
			if(r.contains((int)event.getRawX(), (int)event.getRawY())){
				v.dispatchTouchEvent(downEvent);
				touchUsed=true;
				// The hit view is remembered so the next sample tests it first.
				activeView = v;
				break;
			}
		}
		return touchUsed;
	}  

}
